/*
 * A background thread that batches deliveries to clients. Callers of deliver keep only deliveries
 * whose client session exists and is active, queue them in the shared buffer and wake the thread.
 * The run loop drains the whole buffer, groups messages by client ID and registers each delivery
 * with its session. It then sends each client its batch in one remote call, closing that session
 * if the call fails. The buffer serves as both the lock and the wait monitor for the two sides.
 */
package com.obnefen.eas.jms;

import com.obnefen.util.PriorityQueue;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

class JMSDispatcher extends Thread
{
  JMSDispatcher(JMSProviderImpl provider)
  {
    super("JMS:Dispatcher");

    // Orders queued deliveries by the ascending ack ID of their wire messages; equal IDs compare
    // as 0.
    buffer = new PriorityQueue(new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        JMSDelivery del1 = (JMSDelivery)o1;
        JMSDelivery del2 = (JMSDelivery)o2;
        JMSWireMessage wm1 = del1.getJMSWireMessage();
        JMSWireMessage wm2 = del2.getJMSWireMessage();
        if (wm1.getAckID() < wm2.getAckID())
          return -1;
        else if (wm1.getAckID() == wm2.getAckID())
          return 0;
        else
          return 1;
      }
    });

    this.provider = provider;
    // The thread starts only after buffer and provider are assigned, because run reads both.
    start();
  }

  void deliver(ArrayList deliveries)
  {
    try
    {
      deliver0(deliveries);
    }
    catch (Throwable ex)
    {
      // Every failure, including runtime errors, is logged and swallowed, so the caller never sees
      // it.
      log.error("", ex);
    }
  } //-- deliver

  void deliver0(ArrayList deliveries)
  {
    log.debug("deliver count=" + deliveries.size());

    synchronized (buffer)
    {
      log.debug("got lock");

      for (int i=0; i<deliveries.size(); i++)
      {
        // Check if session is active

        JMSDelivery del = (JMSDelivery)deliveries.get(i);
        JMSSubscription sub = del.getSubscription();
        String clientID = sub.getClientID();
        JMSProviderSessionImpl session = provider.getSession(clientID);

        // Deliveries for absent or inactive sessions are dropped here and never queued.
        if (session == null || !session.isActive)
        {
          log.debug("IGNORING: " + del);
          continue;
        }

        log.debug("DELIVERY " + del);
        buffer.enqueue(del);
      }

      // Wakes a thread blocked in getDeliveries; this happens once per call, even if every
      // delivery was dropped.
      buffer.notify();
    }
  } //-- deliver0

  JMSDelivery[] getDeliveries()
  {
    synchronized (buffer)
    {
      // Waits in a loop so that spurious wakeups and ignored interrupts just resume waiting until
      // something is queued.
      while (buffer.size() == 0)
      {
        try
        {
          buffer.wait();
        }
        catch (InterruptedException ex)
        {
        }
      }

      log.debug("dispatcher receiving "+buffer.size()+" elements");

      JMSDelivery[] result = new JMSDelivery[buffer.size()];
      buffer.toArray(result);
      // Copying and clearing happen under the same lock, so a delivery enqueued meanwhile is
      // neither lost nor sent twice.
      buffer.clear();

      log.debug("buffersize is now "+buffer.size());
      return result;
    }
  } //-- getDeliveries

  @SuppressWarnings("unchecked")
  public void run()
  {
    while (true)
    {
      try
      {
        JMSDelivery[] deliveries = getDeliveries();

        /**
         * Create delivery buffer for each client session
         **/

        Map clients = new HashMap();

        for (int i=0; i<deliveries.length; i++)
        {
          // Get elements

          JMSDelivery d = deliveries[i];
          JMSSubscription sub = d.getSubscription();
          String clientID = sub.getClientID();
          ArrayList list = (ArrayList)clients.get(clientID);

          // Get buffer for client

          if (list == null)
          {
            list = new ArrayList();
            clients.put(clientID, list);
          }

          // Register delivery with session

          JMSProviderSessionImpl session = provider.getSession(clientID);

          // The session is looked up again because it may have closed since deliver0 checked it.
          if (session != null)
          {
            session.registerDeliverable(d);

            // Add to delivery list for this client

            list.add(d.getJMSWireMessage());
          }
          else
          {
            log.debug("no current session " + clientID + " for delivery " + d);
          }
        }

        /**
         * Deliver for each client session
         **/

        Iterator it = clients.keySet().iterator();
        while (it.hasNext())
        {
          String clientID = (String)it.next();
          ArrayList forClient = (ArrayList)clients.get(clientID);
          JMSWireMessage[] result = new JMSWireMessage[forClient.size()];
          forClient.toArray(result);
          JMSClient client = provider.getClient(clientID);

          if (client != null)
          {
            try
            {
              log.debug("sending to client " + clientID);
              client.deliver(result);
              log.debug("done " + clientID);
            }
            catch (RemoteException ex)
            {
              // A failed remote call closes this client's whole provider session; the other
              // clients in the batch are still served.
              log.error("failed to deliver messages to " + clientID + "; closing it's provider session", ex);
              JMSProviderSessionImpl sess = provider.getSession(clientID);
              if (sess != null)
                sess.close();
            }
          }
          else
          {
            log.debug("no such client: " + clientID);
          }
        }
      }
      catch (ThreadDeath td)
      {
        // ThreadDeath ends the thread, while any other Throwable is logged and the loop goes on to
        // the next batch.
        return;
      }
      catch (Throwable t)
      {
        log.error("JMS dispatcher", t);
      }
    }
  }

  Category log = Category.getInstance(JMSDispatcher.class);
  JMSProviderImpl provider;
  PriorityQueue buffer;
}
