/*
 * Models one Java-to-XML type mapping: a Java type name, a QName scope, a root type QName and its
 * variable mappings. Variable mappings and the root QName are both added as child elements through
 * addModelElement. The Java type and the scope are plain fields. Visiting reaches this mapping
 * first and then its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.VariableMapping;

public class DefaultJavaXMLTypeMapping
    extends AbstractXMLNamespaceAwareNamespace
    implements JavaXMLTypeMapping
{
    public void accept(MetaModelVisitor visitor){
	visitor.visit(this);
	visitChildren(visitor);
    }


    public void addVariableMapping(VariableMapping variableMapping){
        addModelElement(variableMapping);
    }
    
    private String javaType;
    private String qnameScope;
    private QNameWrapper rootTypeQName;

    public String getJavaType(){
	return this.javaType;
    }

    public String getQNameScope(){
	return this.qnameScope;
    }

    public QNameWrapper getRootTypeQName(){
	return this.rootTypeQName;
    }

    static Class variableMappingClass;
    /**
     * Filters the children by the VariableMapping type, loading and caching that class on the
     * first call.
     */
    public VariableMapping[] getVariableMappings(){
        if (variableMappingClass == null) {
            try {
                variableMappingClass = Class.forName("com.obnefen.eas.api.metamodel.VariableMapping");        
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
        
        
        return (VariableMapping[])
            selectModelElements(new TypePredicate(variableMappingClass), new VariableMapping[0]);
    }
    

    public void setJavaType(String javaType){
	this.javaType = javaType;
    }

    public void setQNameScope(String qnameScope){
	this.qnameScope = qnameScope;
    }

    /**
     * Swaps the child as well as the field, removing the old QName from the children before adding
     * the new one. This keeps only the current root QName as a child. Null drops the old one and
     * leaves the field null, and passing the current object removes it and adds it again.
     */
    public void setRootTypeQName(QNameWrapper rootTypeQName){
	if(this.rootTypeQName != null)
	    removeModelElement(this.rootTypeQName);
	if(rootTypeQName != null)
	    addModelElement(rootTypeQName);
	this.rootTypeQName = rootTypeQName;
    }

}
