package com.obnefen.eas.jms;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

/**
 * A JMS client in a JVM of its own (JMSKernletTest starts it): sends the given texts to the given
 * queue through jms/DefaultQueueConnectionFactory, receives as many messages and prints their
 * texts, or the exception.
 */
public class JMSClientProcess {
    public static void main(String[] args) throws Exception {
        try {
            InitialContext ctx = new InitialContext();
            QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup("jms/DefaultQueueConnectionFactory");
            Queue queue = (Queue) ctx.lookup(args[0]);
            QueueConnection conn = factory.createQueueConnection();
            try {
                QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                for (int i = 1; i < args.length; i++)
                    session.createSender(queue).send(session.createTextMessage(args[i]));
                QueueReceiver receiver = session.createReceiver(queue);
                conn.start();
                for (int i = 1; i < args.length; i++) {
                    TextMessage m = (TextMessage) receiver.receive(10000);
                    System.out.println(m == null ? null : m.getText());
                }
            } finally {
                conn.close();
            }
        } catch (Throwable t) {
            System.out.println(t);
            t.printStackTrace();
        }
        System.exit(0);
    }
}
