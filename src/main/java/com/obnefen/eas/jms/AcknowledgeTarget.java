/*
 * Contract for an object that acknowledges a consumed message and exposes an
 * InternalMessageConsumer.
 */
package com.obnefen.eas.jms;

import javax.jms.JMSException;

interface AcknowledgeTarget {

    void acknowledge(MessageImpl message) throws JMSException;

    InternalMessageConsumer getConsumer();
}
