package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.TagVariable;

/**
 * Default implementation of the <code>TagVariable</code> interface.
 * 
 * @see TagVariable
 */
public class DefaultTagVariable
    extends AbstractModelElement
    implements TagVariable
{
    /**
     * The name from attribute.
     */
    protected String nameFromAttribute;
    
    /**
     * The variable class.
     */
    protected Class variableClass;
    
    /**
     * The declare flag.
     */
    protected boolean declare;

    /**
     * The scope.
     */
    protected int scope;

    /**
     * The alias.
     */
    protected String alias;
    
    /**
     * Sets the name of the attribute giving the variable name.
     */
    public void setNameFromAttribute(String attrName) {
        // Until set, nameFromAttribute, variableClass and alias are null.
        this.nameFromAttribute = attrName;
    }

    /**
     * Returns the name of the attribute giving the variable name.
     */
    public String getNameFromAttribute() {
        return this.nameFromAttribute;
    }

    /**
     * Sets the variable class.
     */
    public void setVariableClass(Class cls) {
        this.variableClass = cls;
    }

    /**
     * Returns the variable class.
     */
    public Class getVariableClass() {
        return this.variableClass;
    }

    /**
     * Sets the declare flag.
     */
    public void setDeclare(boolean flag) {
        // Defaults to false until set.
        this.declare = flag;
    }

    /**
     * Returns the declare flag.
     */
    public boolean getDeclare() {
        return this.declare;
    }

    /**
     * Sets the scope.
     */
    public void setScope(int scope) {
        // Stored unchecked. It is 0 until set.
        this.scope = scope;
    }

    /**
     * Returns the scope.
     */
    public int getScope() {
        return this.scope;
    }

    /**
     * Sets the alias.
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    /**
     * Returns the alias.
     */
    public String getAlias() {
        return this.alias;
    }
    
    /**
     * Only this variable is visited. visitChildren is not called.
     */
    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
    }
}
