package dk.allavan.corba.core;

import org.omg.CORBA.Environment;

/**
 * Holds at most one exception. Null means none has been stored.
 */
class EnvironmentImpl extends Environment {

    Exception ex;

    /**
     * Retrieves the exception contained in this <code>Environment</code>
     * object.
     * 
     * @return the exception
     */
    public Exception exception() {
        return ex;
    }

    /**
     * Stores the given exception in this <code>Environment</code> object.
     * 
     * @param ex
     *            the exception to store
     */
    public void exception(Exception ex) {
        this.ex = ex;
    }

    /**
     * Clears the contained exception. This method is the same as setting the
     * exception to <code>null</code>.
     */
    public void clear() {
        ex = null;
    }
}
