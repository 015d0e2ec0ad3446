/*
 * Boots one server whose JMS kernlet serves four destinations declared in its preferences before
 * boot, adds the user j2ee to the default realm, and checks the provider from the client side.
 * Most tests look up a connection factory and a destination through InitialContext, send, start
 * the connection and receive. They cover order, acknowledgement, a stop and start of the JMS
 * kernlet, late listeners, selectors and browsers, topics, durable subscriptions, transacted
 * sessions and refused logins. Others read StreamMessageImpl directly, run the jms command-line
 * driver through eas, start JMSClientProcess in a second JVM, and register a recording bean
 * factory with a JMSSwitchKernlet. The tests share one server, so each test that sends to a queue
 * also takes its messages off again, leaving the queue empty for the next.
 */
package com.obnefen.eas.jms;

import static org.junit.jupiter.api.Assertions.*;

import com.obnefen.eas.api.comm.DefaultInvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.api.service.InboundMessagingTerminator;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.jmsswitch.JMSSwitchKernlet;
import com.obnefen.eas.security.EASRealmRegistry;
import com.obnefen.kernlet.DefaultKernel;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JMS kernlet of a booted server, with the factories "domain create" writes and destinations
 * in its resource node, over the embedded database (jdbc/SystemDB), the transaction manager and
 * the realm of the server.
 */
class JMSKernletTest {

    /**
     * One directory for the class, holding the domain that boot creates.
     */
    @TempDir
    static File baseDir;

    /**
     * Stays null if boot throws before ServerHarness.boot returns; stop checks for that.
     */
    static ServerHarness server;

    /**
     * Lets the system pick an unused port by binding port 0, then frees it for the server; the
     * client in the other JVM reads the same number back from obnefen.server.port.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @BeforeAll
    static void boot() throws Exception {
        // JVM-wide properties, set before the domain exists and the server boots.
        System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
        System.setProperty("obnefen.server.port", "" + freePort());
        System.setProperty("obnefen.local.host", "127.0.0.1");
        System.setProperty("obnefen.corba.portingClass", "com.obnefen.rmi.impl.PortingImpl");
        // the server's own RMI-IIOP delegates export the provider
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", "com.obnefen.rmi.impl.PortableRemoteObjectImpl");
        System.setProperty("javax.rmi.CORBA.UtilClass", "com.obnefen.rmi.impl.UtilImpl");
        System.setProperty("javax.rmi.CORBA.StubClass", "com.obnefen.rmi.impl.StubImpl");
        File domainDir = ServerHarness.createDomain(baseDir, "d1", "s1");
        ObnefenPreferences kernlets = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets");
        // The colon-separated initializer list is written before boot, like the other preferences
        // here.
        kernlets.node("ORB").put("orbInitializerClasses", "com.obnefen.eas.jts.JTSLoader:com.obnefen.eas.jta.CurrentImplRegistrar:com.obnefen.eas.naming.corba.Loader");
        kernlets.node("EmbeddedDB").put("address", "127.0.0.1");
        // The InternalDB pool URL uses the EmbeddedDB port from the preferences, 0 if none is
        // stored.
        kernlets.node("JDBCPool/poolDef/dataSources/InternalDB/dataSourceProperties").put("url",
            "jdbc:hsqldb:hsql://127.0.0.1:" + kernlets.node("EmbeddedDB").getInt("port", 0));
        ObnefenPreferences jms = kernlets.node("JMS");
        // Each child node declares one destination, its type and the JNDI name clients look it up
        // by; TestQueue is used by several tests, while SelectQueue and MdbQueue each serve one.
        ObnefenPreferences destinations = jms.node("resource/destinations");
        destinations.node("TestQueue").put("type", "javax.jms.Queue");
        destinations.node("TestQueue").put("jndiName", "jms/TestQueue");
        destinations.node("SelectQueue").put("type", "javax.jms.Queue");
        destinations.node("SelectQueue").put("jndiName", "jms/SelectQueue");
        destinations.node("MdbQueue").put("type", "javax.jms.Queue");
        destinations.node("MdbQueue").put("jndiName", "jms/MdbQueue");
        destinations.node("TestTopic").put("type", "javax.jms.Topic");
        destinations.node("TestTopic").put("jndiName", "jms/TestTopic");

        // Boots only the kernlets listed, ending with Security and JMS.
        server = ServerHarness.boot(domainDir, "d1", "s1",
            "ThreadPool", "ManagementKernlet", "ORB", "NamingKernlet", "EmbeddedDB", "JDBCPool", "RecoveryManager", "JTS", "JTA",
            "Security", "JMS");
        // The user is created after boot in the realm named default; the queue factory made by the
        // jms command logs in as j2ee/j2ee, and wrongPasswordIsRefused relies on that password.
        EASRealmRegistry.getRealm("default").createUser("j2ee", "j2ee");
    }

    /**
     * Walks the kernel's kernlets and returns the first JMSKernlet, or null if none was booted;
     * each call walks the kernel again.
     */
    static JMSKernlet jmsKernlet() {
        for (Iterator it = server.kernel().iterator(); it.hasNext();) {
            Object k = it.next();
            if (k instanceof JMSKernlet)
                return (JMSKernlet) k;
        }
        return null;
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null)
            server.stop();
    }

    @Test
    void queueMessagesAreReceivedOnceInOrder() throws Exception {
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory");
        Queue queue = (Queue) new InitialContext().lookup("jms/TestQueue");
        QueueConnection conn = factory.createQueueConnection();
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = session.createSender(queue);
            // All three are sent before any receiver exists, so they must be stored and delivered
            // later.
            for (int i = 0; i < 3; i++) {
                sender.send(session.createTextMessage("m" + i));
            }
            QueueReceiver receiver = session.createReceiver(queue);
            // Receivers get nothing until the connection is started.
            conn.start();
            for (int i = 0; i < 3; i++) {
                TextMessage m = (TextMessage) receiver.receive(5000);
                assertNotNull(m, "message " + i);
                assertEquals("m" + i, m.getText());
                // These are first deliveries, so none is marked redelivered.
                assertFalse(m.getJMSRedelivered());
            }
            // Nothing beyond the three is waiting.
            assertNull(receiver.receive(500));
            receiver.close();
            // acknowledged: a new receiver gets nothing
            QueueReceiver again = session.createReceiver(queue);
            assertNull(again.receive(500));
        } finally {
            conn.close();
        }
    }

    /** A text body of more than 65535 bytes is sent and received whole. */
    @Test
    void aLongTextMessageIsSentAndReceived() throws Exception {
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory");
        Queue queue = (Queue) new InitialContext().lookup("jms/TestQueue");
        StringBuffer text = new StringBuffer();
        // Appends tags until the text reaches 70000 characters; all are ASCII, so it takes as many
        // bytes, above 65535.
        while (text.length() < 70000) {
            text.append("<item>").append(text.length()).append("</item>");
        }
        QueueConnection conn = factory.createQueueConnection();
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createSender(queue).send(session.createTextMessage(text.toString()));
            QueueReceiver receiver = session.createReceiver(queue);
            conn.start();
            assertEquals(text.toString(), ((TextMessage) receiver.receive(5000)).getText());
        } finally {
            conn.close();
        }
    }

    @Test
    void aQueueMessageOutlivesARestartOfTheProvider() throws Exception {
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory");
        Queue queue = (Queue) new InitialContext().lookup("jms/TestQueue");
        QueueConnection conn = factory.createQueueConnection();
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Sent with the default delivery mode, which in JMS is persistent, and the connection
            // is closed before the restart.
            session.createSender(queue).send(session.createTextMessage("kept"));
        } finally {
            conn.close();
        }

        // Only the JMS kernlet is stopped and started; the factory looked up before still serves
        // afterwards.
        jmsKernlet().stop();
        jmsKernlet().start();

        conn = factory.createQueueConnection();
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = session.createReceiver(queue);
            conn.start();
            // The stored message comes back after the restart, and only once.
            assertEquals("kept", ((TextMessage) receiver.receive(5000)).getText());
            assertNull(receiver.receive(500));
        } finally {
            conn.close();
        }
    }

    @Test
    void aListenerSetLateGetsWhatArrivedBefore() throws Exception {
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory");
        Queue queue = (Queue) new InitialContext().lookup("jms/TestQueue");
        QueueConnection conn = factory.createQueueConnection();
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createSender(queue).send(session.createTextMessage("early"));
            // Starting the connection before creating the receiver lets delivery begin as soon as
            // the consumer exists.
            conn.start();
            QueueReceiver receiver = session.createReceiver(queue);
            // the stored message reaches the consumer before it has a listener
            Thread.sleep(500);
            // Hands messages from the thread that runs onMessage to the test thread, which waits
            // up to 5 s.
            final LinkedBlockingQueue received = new LinkedBlockingQueue();
            receiver.setMessageListener(new MessageListener() {
                public void onMessage(Message m) {
                    received.add(m);
                }
            });
            assertEquals("early", ((TextMessage) received.poll(5, TimeUnit.SECONDS)).getText());
        } finally {
            conn.close();
        }
    }

    /**
     * Starts from java.class.path and adds the URLs of each URLClassLoader in the test class's
     * loader chain, so the child JVM also finds classes a test runner loaded from elsewhere;
     * repeated entries do no harm.
     */
    static String classPath() {
        StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
        for (ClassLoader l = JMSKernletTest.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) l).getURLs();
                for (int i = 0; i < urls.length; i++)
                    cp.append(File.pathSeparator).append(urls[i].getPath());
            }
        }
        return cp.toString();
    }

    @Test
    void aClientInAnotherJvmSendsAndReceivesInOrder() throws Exception {
        // Builds the child's command line: the java binary of this JVM, the class path, the -D
        // properties, the main class, then the queue's JNDI name and the texts to send.
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(classPath());
        // The child gets the ORB and RMI-IIOP classes and a naming provider URL pointing at the
        // server port that boot chose.
        String[] props = {
            "org.omg.CORBA.ORBClass=dk.allavan.corba.core.ORB",
            "org.omg.CORBA.ORBSingletonClass=dk.allavan.corba.core.SingletonORB",
            "javax.rmi.CORBA.UtilClass=com.obnefen.rmi.impl.UtilImpl",
            "javax.rmi.CORBA.StubClass=com.obnefen.rmi.impl.StubImpl",
            "javax.rmi.CORBA.PortableRemoteObjectClass=com.obnefen.rmi.impl.PortableRemoteObjectImpl",
            "obnefen.corba.portingClass=com.obnefen.rmi.impl.PortingImpl",
            "obnefen.local.host=127.0.0.1",
            "obnefen.install.dir=" + System.getProperty("obnefen.install.dir"),
            "java.naming.factory.initial=com.obnefen.eas.naming.DefaultInitialContextFactory",
            "java.naming.provider.url=eas:iiop//127.0.0.1:" + System.getProperty("obnefen.server.port") + "#namingManager" };
        for (int i = 0; i < props.length; i++)
            cmd.add("-D" + props[i]);
        cmd.add(JMSClientProcess.class.getName());
        cmd.add("jms/TestQueue");
        cmd.add("first");
        cmd.add("second");
        // The child's error output appears in this JVM's own; its standard output is read after it
        // exits, one line per received message in receive order.
        Process client = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // Fails if the child has not exited within 60 s.
            assertTrue(client.waitFor(60, TimeUnit.SECONDS));
            BufferedReader out = new BufferedReader(new InputStreamReader(client.getInputStream()));
            assertEquals("first", out.readLine());
            assertEquals("second", out.readLine());
        } finally {
            // Ends the child if it is still running after a failed assertion.
            client.destroy();
        }
    }

    @Test
    void aSelectorChoosesMessagesByPropertyAndTheBrowserSeesTheRest() throws Exception {
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory");
        Queue queue = (Queue) new InitialContext().lookup("jms/SelectQueue");
        QueueConnection conn = factory.createQueueConnection();
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = session.createSender(queue);
            // With kinds a, b, a the selector kind = 'b' matches only m1.
            String[] kinds = { "a", "b", "a" };
            for (int i = 0; i < kinds.length; i++) {
                TextMessage m = session.createTextMessage("m" + i);
                m.setStringProperty("kind", kinds[i]);
                sender.send(m);
            }
            conn.start();
            QueueReceiver receiver = session.createReceiver(queue, "kind = 'b'");
            TextMessage m = (TextMessage) receiver.receive(5000);
            assertEquals("m1", m.getText());
            assertNull(receiver.receive(500));
            receiver.close();

            // With m1 consumed, the browser sees m0 and m2 in order, and a browser with the same
            // selector finds nothing; browsing consumes nothing.
            Enumeration e = session.createBrowser(queue).getEnumeration();
            assertEquals("m0", ((TextMessage) e.nextElement()).getText());
            assertEquals("m2", ((TextMessage) e.nextElement()).getText());
            assertFalse(e.hasMoreElements());
            assertFalse(session.createBrowser(queue, "kind = 'b'").getEnumeration().hasMoreElements());

            // A receiver without a selector drains m0 and m2, leaving SelectQueue empty.
            receiver = session.createReceiver(queue);
            assertNotNull(receiver.receive(5000));
            assertNotNull(receiver.receive(5000));
        } finally {
            conn.close();
        }
    }

    @Test
    void aStreamMessageReadsBackWhatItsWriteMethodsPutAndNoOtherClass() throws Exception {
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory");
        Queue queue = (Queue) new InitialContext().lookup("jms/TestQueue");
        QueueConnection conn = factory.createQueueConnection();
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            StreamMessage sent = session.createStreamMessage();
            // Four fields in order: an int, a string, a byte array and a Double given as an
            // object.
            sent.writeInt(7);
            sent.writeString("seven");
            sent.writeBytes(new byte[] { 7 });
            sent.writeObject(Double.valueOf(7.5));
            session.createSender(queue).send(sent);
            QueueReceiver receiver = session.createReceiver(queue);
            conn.start();
            StreamMessage m = (StreamMessage) receiver.receive(5000);
            assertEquals(7, m.readInt());
            assertEquals("seven", m.readString());
            // readObject returns the bytes field as a byte array, and readDouble reads the field
            // that writeObject put from a Double.
            assertArrayEquals(new byte[] { 7 }, (byte[]) m.readObject());
            assertEquals(7.5, m.readDouble());
        } finally {
            conn.close();
        }

        // a body from elsewhere holding another class: reading it fails
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(body);
        out.writeObject(new java.util.Date(0));
        out.close();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(wire);
        data.writeInt(body.size());
        body.writeTo(data);
        StreamMessageImpl m = new StreamMessageImpl();
        // decodeBody does not throw; readObject, meeting the Date, throws JMSException.
        m.decodeBody(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
        assertThrows(JMSException.class, m::readObject);
    }

    @Test
    void aStreamMessageReadsABytesFieldToItsEndAndAResetStartsAfresh() throws Exception {
        // Two bytes fields, [1, 2] and [3], then the int 4; reset turns the message to reading
        // from the start.
        StreamMessageImpl m = new StreamMessageImpl();
        m.writeBytes(new byte[] { 1, 2 });
        m.writeBytes(new byte[] { 3 });
        m.writeInt(4);
        m.reset();
        byte[] buf = new byte[2];
        // The 2-byte buffer takes [1, 2] whole and returns 2; the next call returns -1 to end that
        // field, and the call after reads the 1 byte of [3].
        assertEquals(2, m.readBytes(buf));
        assertEquals(-1, m.readBytes(buf));
        assertEquals(1, m.readBytes(buf));
        assertEquals(3, buf[0]);

        // a failed typed read and a partial readBytes leave nothing behind a reset
        assertThrows(JMSException.class, m::readBoolean);
        // The readBoolean above met the int 4, which does not read as a boolean; after reset a
        // 1-byte buffer reads only part of [1, 2].
        m.reset();
        assertEquals(1, m.readBytes(buf = new byte[1]));
        // A second reset must drop that partial read, so the bytes field starts again at 1.
        m.reset();
        assertEquals(1, m.readBytes(buf));
        assertEquals(1, buf[0]);
    }

    @Test
    void aTopicMessageReachesEverySubscriber() throws Exception {
        // Both subscribers exist and the connection is started before publishing, as a non-durable
        // subscriber gets only what is published while it exists.
        TopicConnectionFactory factory = (TopicConnectionFactory) new InitialContext().lookup("jms/DefaultTopicConnectionFactory");
        Topic topic = (Topic) new InitialContext().lookup("jms/TestTopic");
        TopicConnection conn = factory.createTopicConnection();
        try {
            TopicSession s1 = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSession s2 = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber a = s1.createSubscriber(topic);
            TopicSubscriber b = s2.createSubscriber(topic);
            conn.start();
            s1.createPublisher(topic).publish(s1.createTextMessage("news"));
            assertEquals("news", ((TextMessage) a.receive(5000)).getText());
            assertEquals("news", ((TextMessage) b.receive(5000)).getText());
            // Each subscriber got the message exactly once.
            assertNull(a.receive(300));
            assertNull(b.receive(300));
        } finally {
            conn.close();
        }
    }

    @Test
    void aDurableSubscriptionKeepsWhatWasPublishedWhileItWasAway() throws Exception {
        TopicConnectionFactory factory = (TopicConnectionFactory) new InitialContext().lookup("jms/DefaultTopicConnectionFactory");
        Topic topic = (Topic) new InitialContext().lookup("jms/TestTopic");
        TopicConnection conn = factory.createTopicConnection();
        // The client ID is set before the connection is otherwise used, and together with the name
        // sub it identifies the durable subscription.
        conn.setClientID("durable1");
        TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Creating and closing the durable subscriber registers sub; closing the connection leaves
        // it with no active subscriber while the message is published.
        session.createDurableSubscriber(topic, "sub").close();
        conn.close();

        TopicConnection publisher = factory.createTopicConnection();
        try {
            TopicSession ps = publisher.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            ps.createPublisher(topic).publish(ps.createTextMessage("while away"));
        } finally {
            publisher.close();
        }

        conn = factory.createTopicConnection();
        try {
            // The same client ID and subscription name reattach to the stored subscription.
            conn.setClientID("durable1");
            session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber sub = session.createDurableSubscriber(topic, "sub");
            conn.start();
            assertEquals("while away", ((TextMessage) sub.receive(5000)).getText());
            sub.close();
            // Unsubscribing after the subscriber is closed removes the subscription, so it does
            // not outlast the test.
            session.unsubscribe("sub");
        } finally {
            conn.close();
        }
    }

    @Test
    void aTransactedSessionSendsAtCommitAndRedeliversAfterRollback() throws Exception {
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory");
        Queue queue = (Queue) new InitialContext().lookup("jms/TestQueue");
        QueueConnection conn = factory.createQueueConnection();
        try {
            // In a transacted session, sends and receives take effect only at commit and are
            // undone by rollback.
            QueueSession session = conn.createQueueSession(true, Session.SESSION_TRANSACTED);
            QueueSender sender = session.createSender(queue);
            QueueReceiver receiver = session.createReceiver(queue);
            conn.start();
            sender.send(session.createTextMessage("dropped"));
            // The rolled-back send never reaches the queue.
            session.rollback();
            assertNull(receiver.receive(500));

            sender.send(session.createTextMessage("t"));
            session.commit();
            TextMessage m = (TextMessage) receiver.receive(5000);
            assertEquals("t", m.getText());
            assertFalse(m.getJMSRedelivered());
            // Rolling back the receive puts t back; it is delivered a second time, marked
            // redelivered with a delivery count of 2.
            session.rollback();
            m = (TextMessage) receiver.receive(5000);
            assertEquals("t", m.getText());
            assertTrue(m.getJMSRedelivered());
            assertEquals(2, m.getIntProperty("JMSXDeliveryCount"));
            session.commit();
            receiver.close();
            // the commit acknowledged it: a new receiver finds nothing stored
            assertNull(session.createReceiver(queue).receive(500));
        } finally {
            conn.close();
        }
    }

    /**
     * Standard and error output of the latest eas call, used as the message of the assertions on
     * its result.
     */
    static String out;

    /**
     * Runs one jms command line in-process against the MBean server of the management service,
     * fetched from the kernel on behalf of the JMS kernlet; both output streams go to one writer,
     * and the exit code is returned.
     */
    static int eas(String... args) throws Exception {
        JMSKernlet kernlet = jmsKernlet();
        J2EEManagementService management = (J2EEManagementService) server.kernel().getService(
            kernlet, kernlet, J2EEManagementService.class, null, kernlet);
        StringWriter stdOut = new StringWriter();
        int result = Main.execute(args, management.getMBeanServer(), new PrintWriter(stdOut, true),
            new PrintWriter(stdOut, true));
        out = stdOut.toString();
        return result;
    }

    @Test
    void jmsCommandsAddFactoriesAndDestinationsThatClientsUse() throws Exception {
        // -name gives the queue the name CliQueue and -maxretransmit 3 is stored with it; the
        // factory made next logs in as j2ee with password j2ee.
        assertEquals(0, eas("jms", "createqueue", "-name", "CliQueue", "-maxretransmit", "3", "jms/CliQueue"), out);
        assertEquals(0, eas("jms", "createtopic", "jms/CliTopic"), out);
        assertEquals(0, eas("jms", "createqueuefactory", "-factoryusername", "j2ee", "-factorypassword", "j2ee",
            "jms/CliQueueFactory"), out);
        assertEquals(0, eas("jms", "createtopicfactory", "jms/CliTopicFactory"), out);

        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/CliQueueFactory");
        Queue queue = (Queue) new InitialContext().lookup("jms/CliQueue");
        // The queue's name is the -name value, not its JNDI name.
        assertEquals("CliQueue", queue.getQueueName());
        QueueConnection conn = factory.createQueueConnection();
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createSender(queue).send(session.createTextMessage("cli"));
            QueueReceiver receiver = session.createReceiver(queue);
            conn.start();
            assertEquals("cli", ((TextMessage) receiver.receive(5000)).getText());
        } finally {
            conn.close();
        }
        assertTrue(new InitialContext().lookup("jms/CliTopic") instanceof Topic);
        assertTrue(new InitialContext().lookup("jms/CliTopicFactory") instanceof TopicConnectionFactory);
        // kept in the server's configuration for the next start
        ObnefenPreferences resource = ObnefenPreferencesManager.systemRoot().node(
            "com.obnefen.eas/domains/d1/servers/s1/kernlets/JMS/resource");
        // The queue given -name is stored under CliQueue; the others are stored under their JNDI
        // name with the slash made an underscore, so jms/CliTopic becomes jms_CliTopic.
        assertEquals("3", resource.node("destinations/CliQueue").get("maxRetransmit", null));
        assertEquals("javax.jms.Topic", resource.node("destinations/jms_CliTopic").get("type", null));
        assertEquals("jms/CliQueueFactory", resource.node("connectionFactories/jms_CliQueueFactory").get("jndiName", null));
    }

    /**
     * What the EJB container's message-driven bean would be called with: onMessage's argument.
     */
    static class BeanFactory implements InvocationBlockFactory {
        /**
         * Filled by the invocation blocks with the first argument of each call, the message, and
         * polled by the test.
         */
        final LinkedBlockingQueue received = new LinkedBlockingQueue();

        public ClassLoader getClassLoader() {
            return getClass().getClassLoader();
        }

        /**
         * Selects by method name alone, whatever the type.
         */
        public Object getSelector(Class type, Method method) {
            return method.getName();
        }

        public InvocationBlock createInvocationBlock(ObjectID id, Object selector) {
            // Each block records its first argument and returns null, with no component
            // transaction manager.
            return new DefaultInvocationBlock(id) {
                protected Object handleInvocation(Object key, Object[] args) {
                    received.add(args[0]);
                    return null;
                }

                protected ComponentTransactionManager getComponentTransactionManager() {
                    return null;
                }
            };
        }

        /**
         * Every call is reported as needing a transaction.
         */
        public boolean requiresTransaction(ObjectID id, Object selector) {
            return true;
        }

        /**
         * Returns the ID unchanged.
         */
        public ObjectID preinvoke(ObjectID id) {
            return id;
        }
    }

    @Test
    void theJmsSwitchDeliversQueueMessagesToAMessageDrivenBean() throws Exception {
        // A JMSSwitchKernlet is added to the running kernel for this test only; the finally block
        // revokes the registration and removes the kernlet again, so later tests run without it.
        DefaultKernel container = server.kernel();
        JMSSwitchKernlet jmsSwitch = new JMSSwitchKernlet();
        container.add(jmsSwitch);
        BeanFactory bean = new BeanFactory();
        Map config = new HashMap();
        config.put("destinationType", "javax.jms.Queue");
        // A fixed one-byte ID for the bean.
        ObjectID id = new ObjectID() {
            public byte[] toByteArray() {
                return new byte[] { 1 };
            }
        };
        // Registers the bean on jms/MdbQueue, with destinationType javax.jms.Queue in its
        // configuration.
        InboundMessagingTerminator registration = jmsSwitch.registerMessageDrivenBean(id, bean, true,
            "jms/MdbQueue", null, null, config);
        try {
            QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory");
            QueueConnection conn = factory.createQueueConnection();
            try {
                QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createSender((Queue) new InitialContext().lookup("jms/MdbQueue")).send(session.createTextMessage("to the bean"));
            } finally {
                conn.close();
            }
            // The bean gets the sent message within 5 s and nothing more within another 500 ms, so
            // it was delivered once.
            TextMessage m = (TextMessage) bean.received.poll(5, TimeUnit.SECONDS);
            assertEquals("to the bean", m.getText());
            assertNull(bean.received.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            registration.revokeRegistration();
            container.remove(jmsSwitch);
        }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory");
        // The user j2ee exists with password j2ee, so the wrong password must be refused with
        // JMSSecurityException rather than any other JMSException.
        assertThrows(JMSSecurityException.class, () -> factory.createQueueConnection("j2ee", "wrong"));
    }
}
