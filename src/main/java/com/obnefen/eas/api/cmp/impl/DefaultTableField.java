/*
 * A plain model element for one table column: its name, a second mangled name, the Java class it
 * maps to, the SQL type text and an auto-increment flag, all set through setters without checks.
 * DefaultTableKey matches these objects by identity against the layout's field list, and its
 * toString prints both names.
 */
package com.obnefen.eas.api.cmp.impl;

import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.impl.AbstractModelElement;

public class DefaultTableField
    extends AbstractModelElement
    implements TableField
{
    /*-------------------------------------------------------------------------*\
    ** Instance Variables
    \*-------------------------------------------------------------------------*/

    protected String name;
    protected String mangledName;
    protected Class javaType;
    protected String sqlType;
    /**
     * Columns are not auto-increment unless this is set.
     */
    protected boolean autoIncrement = false;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setMangledName(String mangledName)
    {
        this.mangledName = mangledName;
    }

    public String getMangledName()
    {
        return this.mangledName;
    }

    public void setJavaType(Class javaType)
    {
        this.javaType = javaType;
    }

    public Class getJavaType()
    {
        return this.javaType;
    }

    public void setSQLType(String sqlType)
    {
        this.sqlType = sqlType;
    }

    public String getSQLType()
    {
        return this.sqlType;
    }

    public void setAutoIncrement(boolean autoIncrement)
    {
        this.autoIncrement = autoIncrement;
    }

    public boolean isAutoIncrement()
    {
        return this.autoIncrement;
    }

    public String toString()
    {
        // javaType has to be set before this is called, since its name is read here.
        return name + ":" + javaType.getName() + "(SQL: " + sqlType + ")";
    }

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
    }
}
