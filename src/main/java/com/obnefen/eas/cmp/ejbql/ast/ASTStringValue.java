/*
 * String literal node, where decodeString turns quoted token text into the value.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTStringValue extends ASTValue
{

    String value;

    /**
     * Leaves value null, so toString then returns null.
     */
    public ASTStringValue()
    {
    }

    public ASTStringValue(String value)
    {
        this.value = value;
    }

    public String toString()
    {
        return value;
    }

    public static String decodeString(String val)
    {
        int len = val.length();
        StringBuffer buf = new StringBuffer();
        // Skips the first and last characters as the enclosing quotes; input shorter than two
        // characters yields an empty string.
        for (int i = 1; i < len - 1; i++) {
            char c = val.charAt(i);
            // A doubled quote collapses to one: for 'it''s' the loop appends i, t, one quote and
            // s, giving it's.
            if (c == '\'' && val.charAt(i + 1) == '\'') i++;
            buf.append(c);
        }
        return buf.toString();
    }

    public void acceptVisitor(ASTVisitor visitor)
        throws IllegalQueryException
    {
        visitor.visitASTStringValue(this);
    }
}
