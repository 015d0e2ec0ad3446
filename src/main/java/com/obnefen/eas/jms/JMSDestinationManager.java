package com.obnefen.eas.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.log4j.Category;

/**
 * Registry that maps each name to one queue or one topic; a name cannot be both.
 */
class JMSDestinationManager
{
  JMSDestinationManager(JMSProviderImpl provider)
  {
    destinations = new HashMap();
    this.provider = provider;
  }

  /**
   * Returns the existing topic or creates and registers one. Throws when the name is already a
   * queue.
   */
  TopicImpl getTopic(String name)
    throws JMSException
  {
    DestinationImpl dest = getDestination(name);

    // We have a destination (queue or topic)

    if (dest != null)
    {
      // It's a topic, return it

      if (dest.isTopic())
        return (TopicImpl) dest;

      // Mismatch type of destination

      throw new JMSException("mismatch topic type " + name);
    }

    // Create new topic

    dest = new TopicImpl(name);
    // The map is unsynchronized, so concurrent lookups and creations need outside locking.
    destinations.put(name, dest);

    return (TopicImpl) dest;
  } //-- getTopic

  QueueImpl getQueue(String name)
    throws JMSException
  {
    DestinationImpl dest = getDestination(name);

    // We have a destination (queue or topic)

    if (dest != null)
    {
      // It's a queue, return it

      if (dest.isQueue())
        return (QueueImpl) dest;

      // Mismatch type of destination

      throw new JMSException("mismatch queue type " + name);
    }

    // Create new queue

    dest = new QueueImpl(name);
    destinations.put(name, dest);

    return (QueueImpl) dest;
  }

  DestinationImpl getDestination(String name)
  {
    // Null when no queue or topic has this name.
    return (DestinationImpl) destinations.get(name);
  }

  Map destinations; // Name is key, destination is value

  JMSProviderImpl provider;
  Category log = Category.getInstance(JMSDestinationManager.class);
}
