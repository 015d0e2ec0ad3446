/*
 * Bean holding a boolean, a long, a double, a BigDecimal, a Calendar and a String, each exposed
 * through a getter and setter pair as one property.
 */
package com.obnefen.jaxrpc.sample;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * A bean with one property of each simple type the serializers map from a Java interface.
 */
public class Values {
    private boolean flag;
    private long count;
    private double ratio;
    /**
     * The object-typed fields start null until set, while the primitive ones start at false, 0 and
     * 0.0.
     */
    private BigDecimal amount;
    private Calendar when;
    private String text;

    /**
     * The boolean property uses the is prefix, which bean introspection accepts for a boolean, so
     * the property is still named flag.
     */
    public boolean isFlag() { return flag; }
    public void setFlag(boolean flag) { this.flag = flag; }
    public long getCount() { return count; }
    public void setCount(long count) { this.count = count; }
    public double getRatio() { return ratio; }
    public void setRatio(double ratio) { this.ratio = ratio; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public Calendar getWhen() { return when; }
    public void setWhen(Calendar when) { this.when = when; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
