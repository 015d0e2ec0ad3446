package dk.allavan.pac;

import java.awt.Container;

/**
 * The dk.allavan.pac agent framework: one agent of the tree.
 * init() builds the agent: createPresentation, createChildren (composites), initConnections.
 * start() runs beforeStart, doStart, afterStart; stop() runs doStop; destroy() runs doDestroy and
 * afterDestroy. Subclasses override the do/before/after steps.
 */
public abstract class AbstractAgent implements Agent {

    private String name;

    private Agent parent;

    private boolean initialized;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Agent getParent() {
        return parent;
    }

    void setParent(Agent parent) {
        this.parent = parent;
    }

    public void init() {
        if (!initialized) {
            initialized = true;
            createPresentation();
            initChildren();
            initConnections();
        }
    }

    /**
     * Composites create and initialise their children here, between createPresentation and
     * initConnections.
     */
    void initChildren() {
    }

    public void start() {
        init();
        beforeStart();
        doStart();
        afterStart();
    }

    public void stop() {
        doStop();
    }

    public void destroy() {
        doDestroy();
        afterDestroy();
    }

    public Container getPresentation() {
        return null;
    }

    protected void createPresentation() {
    }

    protected void initConnections() {
    }

    protected void beforeStart() {
    }

    protected void doStart() {
    }

    protected void afterStart() {
    }

    protected void doStop() {
    }

    protected void doDestroy() {
    }

    protected void afterDestroy() {
    }
}
