package com.obnefen.eas.api.kernlet;

import com.obnefen.kernlet.KernletEvent;

/**
 * An event triggered by the JNDI kernlet when the java:comp NamingContext has
 * been created. The purpose is to allow other server components, such as JMS
 * and JMX, to add there object here, so that it may be looked up using
 * java:comp/ prefix.
 *
 */
public class JavaCompEnvCreatedEvent extends KernletEvent {
  /**
   * The source is handed to KernletEvent unchanged, and this event adds no state of its own.
   */
  public JavaCompEnvCreatedEvent(Object source) {
    super(source);
  }
}
