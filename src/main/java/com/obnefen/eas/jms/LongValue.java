/*
 * Wraps a long for selector evaluation, parsing literals and doing comparison and arithmetic
 * against another LongValue.
 */
package com.obnefen.eas.jms;

final class LongValue extends Value {
    final long value;
    
    public String toString() {
        return String.valueOf(value);
    }

    LongValue(long value) {
        super(LONG);
        this.value = value;
    }

    boolean maybeNumber() {
        return true;
    }
    
    /**
     * A trailing l or L is dropped, 0x or 0X selects base 16, and any other leading 0 selects base
     * 8. Example: "0x1FL" gives 31, "017" gives 15, and "0" parses as octal 0.
     */
    LongValue(String text) {
        super(LONG);
        char end = text.charAt(text.length()-1);
        if((end == 'l') || (end == 'L')) { // remove trailing decorator
            text = text.substring(0, text.length()-1);
        }
        if(text.startsWith("0x") || text.startsWith("0X")) { // handle radix 16
            this.value = Long.parseLong(text.substring(2), 16); 
        }
        else if(text.startsWith("0")) { // handle radix 8
            this.value = Long.parseLong(text, 8); 
        }
        else { // radix 10 
            this.value = Long.parseLong(text, 10);
        }
    }
    
    /**
     * The operand must be a LongValue, or the cast throws ClassCastException; this holds for every
     * binary operation here.
     */
    boolean isEqual(Value other) {
        if(this.value == ((LongValue)other).value) return true; else return false;
    }

    boolean isLessThan(Value other) {
        if(this.value < ((LongValue)other).value) return true; else return false;
    }

    /**
     * Arithmetic follows Java long rules: overflow wraps, and divide throws ArithmeticException
     * for a zero divisor.
     */
    Value plus(Value other) {
        return new LongValue(this.value + ((LongValue)other).value);
    }

    Value minus(Value other) {
        return new LongValue(this.value - ((LongValue)other).value);
    }

    Value multiply(Value other) {
        return new LongValue(this.value * ((LongValue)other).value);
    }

    Value divide(Value other) {
        return new LongValue(this.value / ((LongValue)other).value);
    }

    Value doubleValue() {
        return new DoubleValue((double)this.value);
    }
}
