package com.obnefen.eas.jms;

import javax.jms.JMSException;
import javax.jms.TopicSession;

import org.apache.log4j.Category;

public class QueueConnectionImpl extends com.obnefen.eas.jms.ConnectionImpl
implements javax.jms.QueueConnection {
    QueueConnectionImpl() throws JMSException {
        super(false);
    }
    
    public javax.jms.QueueSession
        createQueueSession(boolean transacted, int acknowledgeMode)
        throws JMSException {
        SessionImpl sess = new SessionImpl();
        initSession(sess, transacted, acknowledgeMode);
        return sess;
    }

    /**
     * For implementation of TopicConnection 
     * We are actually creating a QueueSession ..
     * The abstract Connection and related classes
     * have been generalized to deal with both Queues and Topic. 
     * @param transacted
     * @param acknowledgeMode
     * @return A SessionImpl
     * @throws JMSException
     */
    public TopicSession 
        createTopicSession(boolean transacted, int acknowledgeMode)
        throws JMSException {
            return (SessionImpl)createSession(transacted, acknowledgeMode);
        }

    
    private static Category log;
    /*package*/ static Class cachedClass;

    static {
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.obnefen.eas.jms.QueueConnectionImpl");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        log = Category.getInstance(cachedClass.getName());
    }
    

}
