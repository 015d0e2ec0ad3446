/*
 * Dotted path built one identifier at a time through appendIdent, with the identifiers kept in
 * order in a list. toString joins them with dots, and getLastId walks the list to return its final
 * element.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

import java.util.ArrayList;
import java.util.Iterator;

public class ASTPathExpression extends ASTExpression
{
    ArrayList identList = new ArrayList();
    boolean isRemoteRef = false;

    public ASTPathExpression()
    {
    }

    public void appendIdent(String ident)
    {
        identList.add(ident);
    }

    void setIsRemoteRef(boolean val)
    {
        isRemoteRef = val;
    }

    public Iterator getIdents()
    {
        return identList.iterator();
    }

    public void acceptVisitor(ASTVisitor visitor)
        throws IllegalQueryException
    {
        visitor.visitASTPathExpression(this);
    }

    /**
     * Returns null when no identifier has been appended; for the path a.b.c it returns c.
     */
    String getLastId()
    {
        Iterator itor = this.getIdents();
        String lastId = null;
        while (itor.hasNext())
            lastId = (String) itor.next();
        return lastId;
    }

    public String toString()
    {
        Iterator itor = this.getIdents();
        // Needs at least one identifier, because an empty path makes itor.next() throw
        // NoSuchElementException. For the identifiers a, b and c the loop yields a.b.c.
        StringBuffer result = new StringBuffer(itor.next().toString());
        while (itor.hasNext()) {
            result.append(".");
            result.append(itor.next());
        }
        return result.toString();
    }
}
