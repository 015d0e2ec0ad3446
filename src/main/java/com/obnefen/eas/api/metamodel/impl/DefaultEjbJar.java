/*
 * Models an ejb-jar module. checkElement limits its content to EJB components, relations, security
 * roles, security realms and web services, and the getters select children by type.
 * getComponentForAbstractSchemaName builds a lazily filled map from abstract schema name to CMP
 * entity across every ejb-jar of the owning archive, or over this jar alone when there is no
 * owner. findWebService looks up a web service by name. accept visits the jar before its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.SecurityRealm;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebService;

import java.util.HashMap;

import org.apache.log4j.Category;

public class DefaultEjbJar extends AbstractJ2EEModule implements EjbJar {
    private static final Category log = Category.getInstance(DefaultEjbJar.class);
    protected String      ejbClientJar;
    protected HashMap     abstractSchemaNameMap;
    protected boolean     isWebserviceEjbJar = false;

    public DefaultEjbJar() {
    }

    /**
     * Accepts any instance of the five listed types. Null fails every instanceof test and so
     * reaches the null check, which gives it its own message; any other element is rejected with
     * its class name.
     */
    protected void checkElement(ModelElement element) {
        if (element instanceof EjbComponent
                || element instanceof EjbRelation
                || element instanceof SecurityRole
                || element instanceof SecurityRealm
                || element instanceof WebService) {
            return;
        }
        if(element==null)
            throw new IllegalArgumentException(this.getClass().getName()+" null element inserted");
        throw new IllegalArgumentException(
            this.getClass().getName()+" can't contain model elements of type: "+element.getClass().getName()
        );
    }

    public void setEjbClientJar(String name) {
        ejbClientJar = name;
    }

    public String getEjbClientJar() {
        return ejbClientJar;
    }

    /**
     * The map is built only while the field is null, so entities added later in any jar are not
     * found. When there is an owner, it must be an EnterpriseArchive, or the cast fails. When two
     * entities share a schema name, the one put last wins: with two jars each holding an entity
     * named Order, the second jar's entity is returned. An unknown name gets null from the map.
     */
    public EjbCmpEntityComponent getComponentForAbstractSchemaName(String abstractSchemaName) {
        if (abstractSchemaNameMap == null) {
            abstractSchemaNameMap = new HashMap();
            EjbJar[] ejbJars;
            if (getOwner() != null) { // find all ejb-jars in owning EAR, if any
                ejbJars = (EjbJar[])((EnterpriseArchive)getOwner()).selectModelElements(
                    new TypePredicate(
                        EjbJar.class
                    ),new EjbJar[0]);
            } else { // Use self as the only ejb-jar
                ejbJars = new EjbJar[] {
                    this
                };
            }
            for (int i = 0; i < ejbJars.length; i++) {
                EjbCmpEntityComponent[] ejbBeans = (EjbCmpEntityComponent[])ejbJars[i].selectModelElements(
                    new TypePredicate(EjbCmpEntityComponent.class),
                    new EjbCmpEntityComponent[0]);
                for (int j=0;j<ejbBeans.length;j++) {
                    abstractSchemaNameMap.put(ejbBeans[j].getAbstractSchemaName(),ejbBeans[j]);
                }
            }
        }
        return (EjbCmpEntityComponent)abstractSchemaNameMap.get(abstractSchemaName);
    }

    public String getArchivePostfix() {
        return ".jar";
    }

    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
        visitChildren(visitor);
    }
    public EjbSessionComponent[] getEjbSessionComponents() {
        return (EjbSessionComponent[])selectModelElements(
            new TypePredicate(EjbSessionComponent.class),
            new EjbSessionComponent[0]);
    }

    public EjbComponent[] getEjbComponents() {
        return (EjbComponent[])selectModelElements(
            new TypePredicate(EjbComponent.class),
            new EjbComponent[0]);
    }

    public WebService[] getWebServices() {
        return (WebService[])selectModelElements(
            new TypePredicate(WebService.class),
            new WebService[0]);
    }

    public boolean getIsWebserviceEjbJar() {
        return isWebserviceEjbJar;
    }

    public void setIsWebserviceEjbJar(boolean isWebserviceEjbJar) {
        this.isWebserviceEjbJar = isWebserviceEjbJar;
    }

    public WebService findWebService(String webServiceName) {
        // Only a single match counts as found
        WebService[] webServices = (WebService[])selectModelElements(
            new NameTypePredicate(
                webServiceName,
                WebService.class),
        new WebService[0]);
        // Zero matches and two or more matches both give null, so a duplicated name looks the same
        // as a missing one.
        if (webServices.length==1)
            return webServices[0];
        else
            return null;
    }

}
