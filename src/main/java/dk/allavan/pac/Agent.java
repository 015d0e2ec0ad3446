package dk.allavan.pac;

import java.awt.Container;

/**
 * The dk.allavan.pac agent framework (presentation-abstraction-control agents for Swing GUIs),
 * with what the domain wizard (com.obnefen.eas.domainmanager.createtool) uses. An agent has a name, a Swing presentation and
 * a life cycle of start and stop.
 */
public interface Agent {

    public String getName();

    public Container getPresentation();

    public void start();

    public void stop();
}
