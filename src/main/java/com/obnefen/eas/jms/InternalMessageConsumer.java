/*
 * Abstract contract for a consumer: it enqueues wire messages, consumes them, starts or stops
 * consumption, and exposes its name and destination.
 */
package com.obnefen.eas.jms;

import javax.jms.JMSException;

public abstract class InternalMessageConsumer
{
  abstract void enqueueMessage(JMSWireMessage msg);
  abstract void consumeMessages()
    throws JMSException;
  abstract void stopConsumption();
  abstract void startConsumption();
  abstract String getName();
  abstract void setName(String name);
  abstract DestinationImpl getDestination();
}
