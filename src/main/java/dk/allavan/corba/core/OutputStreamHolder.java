package dk.allavan.corba.core;

/**
 * Holder for output stream.
 *
 */
public class OutputStreamHolder {
    /**
     * The output stream.
     */
    OutputStream value;

    /**
     * Create new holder for output stream.
     */
    public OutputStreamHolder() {
        // Value stays null until a user of the holder assigns it.
        super();
    }
}
