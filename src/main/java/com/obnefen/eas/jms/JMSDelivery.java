/*
 * Pairs a wire message with its subscription and ack ID, and stamps the consumer name and ack ID
 * onto the message. The subscription is transient, so it is null after deserialization.
 */
package com.obnefen.eas.jms;

import java.io.Serializable;

class JMSDelivery implements Serializable
{
  JMSDelivery(JMSSubscription sub, JMSWireMessage wm, long ackID)
  {
    this.sub = sub;
    this.wm = wm;
    this.ackID = ackID;

    wm.setConsumerName(sub.getName());
    wm.setAckID(ackID);
  }

  JMSWireMessage getJMSWireMessage()
  {
    return wm;
  }

  JMSSubscription getSubscription()
  {
    return sub;
  }
  
  long getAckID()
  {
    return ackID;
  }
  
  final JMSWireMessage wm;
  final transient JMSSubscription sub;
  final long ackID;
}
