/*
 * Base of the constant values that selectors evaluate to. Each value carries a bit-flag type,
 * evaluates to itself and reports that same type from typeCheck. Every comparison result is built
 * from two primitives, isEqual and isLessThan. Arithmetic and logic default to throwing
 * SelectorComparisonException, so an operator works only for types that override it. forObject
 * maps message property objects onto these values.
 */
package com.obnefen.eas.jms;

abstract class Value extends Expression
{

    /**
     * Each kind is a separate bit, so sets of types can be combined and tested with &; ANY and
     * NUMBER are unions, e.g. NUMBER is 12.
     */
    public static final int
    UNKNOWN = 0,
    STRING = 1,
    BOOLEAN = 2,
    LONG = 4,
    DOUBLE = 8,
    NULL = 16,

    ANY = STRING | BOOLEAN | LONG | DOUBLE | NULL,
    NUMBER = LONG | DOUBLE;


    final Value eval(JMSWireMessage msg)
    {
        return this;
    }


    protected final int type;

    protected Value(int type)
    {
        this.type = type;
    }

    public final int getType()
    {
        return type;
    }


    int typeCheck()
    {
        return getType();
    }


    /**
     * Byte, Short, Integer and Long all widen to a LongValue, and Float and Double to a
     * DoubleValue. null becomes the shared NullValue, and a Boolean becomes the shared TRUE or
     * FALSE constant. Any other type, such as Character, throws.
     */
    static final Value forObject(Object v) throws SelectorException
    {
        if (v == null)
            return NullValue.VALUE;

        Class c = v.getClass();
        if (c == stringClass)
            return new StringValue((String) v);

        else

        if (v instanceof Boolean)
        {
            Boolean b = (Boolean) v;

            if (b.booleanValue())
                return BooleanValue.TRUE;

            return BooleanValue.FALSE;
        }
        else
        if (v instanceof Byte ||
            v instanceof Short ||
            v instanceof Integer ||
            v instanceof Long)
        {
            return new LongValue(( (Number) v).longValue());
        }
        else
        if ( v instanceof Float || v instanceof Double)
            return new DoubleValue( ( (Number) v).doubleValue());

        throw new SelectorException("illegal property value");

    }



    Value doubleValue() throws SelectorException
    {
        return NullValue.VALUE;
    }


    /**
     * Identity only, which suffices for the shared NullValue and BooleanValue constants; other
     * types need an override to compare by content.
     */
    boolean isEqual(Value other) throws SelectorException{
        if(this == other){
            return true;
        }
        return false;
    }

    final Value equal(Value other) throws SelectorException{

        return BooleanValue.forValue(isEqual(other));
    }

    final Value notEqual(Value other) throws SelectorException{

        return BooleanValue.forValue(!isEqual(other));
    }

    final Value lessThan(Value other) throws SelectorException{

        return BooleanValue.forValue(isLessThan(other));
    }

    final Value lessThanEqual(Value other) throws SelectorException{

        return BooleanValue.forValue(isLessThan(other) || isEqual(other));
    }

    /**
     * Derived from the two primitives: greater-than means neither less nor equal, and
     * greater-or-equal means simply not less.
     */
    final Value greaterThan(Value other) throws SelectorException{

        return BooleanValue.forValue(!isLessThan(other) && !isEqual(other));
    }

    final Value greaterThanEqual(Value other) throws SelectorException{

        return BooleanValue.forValue(!isLessThan(other));
    }

    /**
     * Types with no ordering throw here, so every ordered comparison and BETWEEN on them fails
     * too.
     */
    boolean isLessThan(Value other) throws SelectorException{
        throw new SelectorComparisonException("<", this, other);
    }


    /**
     * Both bounds are inclusive: 5 between 1 and 5 is true, because 5 is not less than 5 but
     * equals it.
     */
    boolean isBetween(Value min, Value max) throws SelectorException
    {
        return
          (min.isLessThan(this) || min.isEqual(this)) &&
          (isLessThan(max) || isEqual(max));
    }


    Value between(Value min, Value max) throws SelectorException{

        return BooleanValue.forValue(isBetween(min, max));
    }

    Value and(Value other) throws SelectorException{
        throw new SelectorComparisonException("AND", this, other);
    }

    Value or(Value other) throws SelectorException{
        throw new SelectorComparisonException("OR", this, other);
    }

    Value plus(Value other) throws SelectorException{
        throw new SelectorComparisonException("+", this, other);
    }

    Value minus(Value other) throws SelectorException{
        throw new SelectorComparisonException("-", this, other);
    }

    Value multiply(Value other) throws SelectorException{
        throw new SelectorComparisonException("*", this, other);
    }

    Value divide(Value other) throws SelectorException{
        throw new SelectorComparisonException("/", this, other);
    }


    public abstract String toString();




    /**
     * Holds the String class so forObject can test the exact class with ==; the static block loads
     * it by name and turns a lookup failure into NoClassDefFoundError.
     */
    static Class stringClass;
    static{
         Class cl = stringClass;
                if (cl == null) {
                    try {
                        cl = Class.forName("java.lang.String");
                    } catch (java.lang.ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                    stringClass = cl;

        }
    }


}
