package dk.allavan.corba.core;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/**
 * A system exception that ended an invocation in the client, together with how far the request
 * got; COMPLETED_NO lets the caller retry it on another profile or connection.
 */
public class InvocationFailureException extends Exception
{
    public final CompletionStatus completed;
    private final SystemException linked;

    public InvocationFailureException(SystemException ex, CompletionStatus completed)
    {
        super(ex.getMessage(), ex);
        this.linked = ex;
        this.completed = completed;
    }

    public SystemException getLinkedException()
    {
        return linked;
    }
}
