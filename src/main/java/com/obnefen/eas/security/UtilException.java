/*
 * A checked exception that pairs its message and optional cause with an ExceptionReason, one of
 * the shared static reason constants below, so callers can tell failure kinds apart; toString
 * appends the reason's description.
 */
package com.obnefen.eas.security;

public class UtilException extends Exception
{

    protected ExceptionReason reason;

    public UtilException(ExceptionReason reason, String msg)
    {
        super(msg);
        this.reason = reason;
    }

    public UtilException(ExceptionReason reason, String msg, Throwable cause)
    {
        super(msg, cause);
        this.reason = reason;
    }

    protected static class ExceptionReason
    {
        private String description;

        public ExceptionReason(String descr)
        {
            description = descr;
        }

        public String toString()
        {
            // super.getClass() gives the runtime class, so the output reads like "class
            // ...UtilException$ExceptionReason [description]".
            return super.getClass().toString() + " [" + description + "]";
        }

        public String getDescription()
        {
            return description;
        }
    }

    public String toString()
    {
        // This reads reason directly, so a constructor given a null reason makes this throw
        // NullPointerException.
        return super.toString() + " - reason: [" + reason.getDescription() + "]";
    }


    public static final ExceptionReason REFLECTION_UNKNOWN_TYPE = new ExceptionReason("A class or method could not be found");

    public static final ExceptionReason REFLECTION_MISSING_CONSTRUCTOR = new ExceptionReason("A constructor could not be found via reflection");

    public static final ExceptionReason REFLECTION_INVOCATION_ERROR = new ExceptionReason("Unable to invoke a method or constructor");


}
