package com.obnefen.jaxrpc.encoding.typedelegates;

/**
 * Java wrapper class for xsd:short type.
 * 
 */
public class WrapperShortTypeDelegate extends SimpleTypeDelegateBase {

    /**
     * The single shared instance, created when the class loads. The constructor is private, so
     * getInstance() is the only way to get one.
     */
    protected static WrapperShortTypeDelegate instance = new WrapperShortTypeDelegate();

    private WrapperShortTypeDelegate() {
    }

    /** {@inheritDoc} */
    public String getValueOf(Object from) {
        // The argument must be a Short. Any other type throws ClassCastException, and null throws
        // NullPointerException. For example, (short) 7 gives "7".
        Short value = (Short) from;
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
