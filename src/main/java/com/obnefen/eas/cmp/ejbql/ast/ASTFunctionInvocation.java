/*
 * Represents a named function call, with its argument expressions copied into an array and an int
 * kind tag. Visiting hands only this node to the visitor, which reads the arguments through
 * getArguments.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

import java.util.List;

public class ASTFunctionInvocation extends ASTExpression
{
    /**
     * Kind tags for the type field; the two-argument constructor defaults to STRING_FUNCTION.
     */
    static final int STRING_FUNCTION = 0;
    static final int NUMERIC_FUNCTION = 1;

    String name;
    ASTExpression[] args;

    int type;


    public ASTFunctionInvocation(String name, List args)
    {
        this(name,args,STRING_FUNCTION);
    }

    public ASTFunctionInvocation(String name, List args, int type)
    {
        this.name = name;
        // The array is sized from the list so toArray fills it in place; any list element that is
        // not an ASTExpression makes toArray throw ArrayStoreException.
        this.args = new ASTExpression[args.size()];
        args.toArray(this.args);
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public ASTExpression[] getArguments()
    {
        return args;
    }

    public void acceptVisitor(ASTVisitor visitor)
        throws IllegalQueryException
    {
        visitor.visitASTFunctionInvocation(this);
    }
}
