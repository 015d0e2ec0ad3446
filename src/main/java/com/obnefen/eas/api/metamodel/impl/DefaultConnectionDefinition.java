/*
 * Describes one connection definition. The classes for the managed connection factory, the
 * connection factory and the connection (each as an interface and an implementation class) are
 * kept in plain fields, along with a JNDI name. Configuration properties are not held in fields;
 * they are children of this namespace, found by type or by name and type through the selection
 * methods.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ConfigProperty;
import com.obnefen.eas.api.metamodel.ConnectionDefinition;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.TypePredicate;

public class DefaultConnectionDefinition extends AbstractNamespace implements ConnectionDefinition {
    protected Class managedConnectionFactoryClass;
    protected Class connectionFactoryInterface;
    protected Class connectionFactoryImplClass;
    protected Class connectionInterface;
    protected Class connectionImplClass;
    protected String jndiName;
            
    public DefaultConnectionDefinition() {
    }

    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
        // Children are visited after the definition itself, so a visitor meets the definition
        // before its config properties.
        visitChildren(visitor);
    }

    public void setManagedConnectionFactoryClass(Class managedConnectionFactoryClass) {
        this.managedConnectionFactoryClass = managedConnectionFactoryClass;
    }

    public Class getManagedConnectionFactoryClass() {
        return managedConnectionFactoryClass;
    }

    public void setConnectionFactoryInterface(Class connectionFactory) {
        this.connectionFactoryInterface = connectionFactory;
    }

    public Class getConnectionFactoryInterface() {
        return connectionFactoryInterface;
    }

    public void setConnectionFactoryImplClass(Class connectionFactoryImplClass) {
        this.connectionFactoryImplClass = connectionFactoryImplClass;
    }

    public Class getConnectionFactoryImplClass() {
        return connectionFactoryImplClass;
    }

    public void setConnectionInterface(Class connection) {
        this.connectionInterface = connection;
    }

    public Class getConnectionInterface() {
        return connectionInterface;
    }

    public void setConnectionImplClass(Class connectionImplClass) {
        this.connectionImplClass = connectionImplClass;
    }

    public Class getConnectionImplClass() {
        return connectionImplClass;
    }

    /**
     * Returns every child that is a ConfigProperty; the empty prototype array gives the result its
     * ConfigProperty[] runtime type, which the cast relies on.
     */
    public ConfigProperty[] getConfigProperties() {
        return (ConfigProperty[])selectModelElements(
            new TypePredicate(
                ConfigProperty.class
            ),new ConfigProperty[0]
        );
    }

    /**
     * Matches on both name and type, so a child of another type that has the same name is not
     * returned.
     */
    public ConfigProperty getConfigProperty(String name) {
        return (ConfigProperty)selectModelElement(
            new NameTypePredicate(
                name,ConfigProperty.class
            )
        );
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }
    
    public String getJndiName() {
        return jndiName;
    }
}
