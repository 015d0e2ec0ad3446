package com.obnefen.jaxrpc.encoding.typedelegates;

/**
 * Java wrapper class for xsd:int type.
 * 
 */
public class WrapperIntTypeDelegate extends SimpleTypeDelegateBase {

    /**
     * The single shared instance, created when the class loads. The constructor is private, so
     * getInstance() is the only way to get one.
     */
    protected static WrapperIntTypeDelegate instance = new WrapperIntTypeDelegate();

    /**
     * Constructor.
     * 
     */
    private WrapperIntTypeDelegate() {
    }

    /** {@inheritDoc} */
    public String getValueOf(Object from) {
        // The argument must be an Integer. Any other type throws ClassCastException, and null
        // throws NullPointerException. For example, -42 gives "-42".
        Integer value = (Integer) from;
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
