package com.obnefen.jaxrpc.encoding.typedelegates;

/**
 * Java wrapper class for xsd:long type.
 * 
 */
public class WrapperLongTypeDelegate extends SimpleTypeDelegateBase {

    /**
     * The single shared instance, created when the class loads. The constructor is private, so
     * getInstance() is the only way to get one.
     */
    protected static WrapperLongTypeDelegate instance = new WrapperLongTypeDelegate();

    /**
     * Constructor.
     * 
     */
    private WrapperLongTypeDelegate() {
    }

    /** {@inheritDoc} */
    public String getValueOf(Object from) {
        // The argument must be a Long. Any other type throws ClassCastException, and null throws
        // NullPointerException. For example, 10000000000L gives "10000000000".
        Long value = (Long) from;
        return value.toString();
    }

    /**
     * Get instance of class.
     * 
     * @return instance of class
     */
    public static SimpleTypeDelegate getInstance() {
        return instance;
    }
}
