package com.obnefen.jaxrpc.encoding.typedelegates;

/**
 * Java wrapper class for xsd:float type.
 * 
 */
public class WrapperFloatTypeDelegate extends SimpleTypeDelegateBase {

    /**
     * The single shared instance, created when the class loads. The constructor is private, so
     * getInstance() is the only way to get one.
     */
    protected static WrapperFloatTypeDelegate instance = new WrapperFloatTypeDelegate();

    /**
     * Constructor.
     * 
     */
    private WrapperFloatTypeDelegate() {
    }

    /** {@inheritDoc} */
    public String getValueOf(Object from) {
        // The argument must be a Float. Any other type throws ClassCastException, and null throws
        // NullPointerException. For example, 1.5f gives "1.5".
        Float value = (Float) from;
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
