/*
 * Converts exceptions from the transaction layer into JMS exceptions and keeps the original as
 * both the linked exception and the cause.
 */
package com.obnefen.eas.jms;

import javax.jms.JMSException;
import javax.jms.TransactionRolledBackException;
import javax.transaction.RollbackException;

class Util
{
    static JMSException translate(Exception ex)
    {
        return translate(ex.getMessage(), ex);
    }


    static JMSException translate(String message, Exception ex)
    {
        if (message == null)
            message = "";

        String exm = ex.getMessage();

        // Appends the original text when it differs: translate("commit failed", ex) where ex's
        // message is "timeout" gives "commit failed(timeout)". If ex has no message, translate(ex)
        // yields "(null)", because "" differs from null.
        if (message != exm && !message.equals(exm))
        {
            message = message + "(" + exm + ")";
        }

        JMSException e;

        if (ex instanceof RollbackException)
        {
            e = new TransactionRolledBackException(message);
        }
        else
        if (ex instanceof IllegalStateException)
        {
            // Must come before the RuntimeException branch, which would otherwise rethrow
            // java.lang.IllegalStateException untranslated.
            e = new javax.jms.IllegalStateException(message);
        }
        else
        if (ex instanceof RuntimeException)
        {
            throw (RuntimeException) ex;
        }
        else
           e = new JMSException(message);

        e.setLinkedException(ex);

        try {
            e.initCause(ex);
        }
        catch (IllegalStateException ise) {
            // cause already set
        }

        return e;
    }
}
