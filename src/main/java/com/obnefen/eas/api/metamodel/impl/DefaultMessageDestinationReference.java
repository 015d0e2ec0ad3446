/*
 * Models a reference to a message destination and resolves its link text to the destination
 * element it names. Resolution goes up from the reference's owner to its module and enclosing
 * archive. It then picks the candidate modules and searches each for a MessageDestination with the
 * wanted name. The needed classes are loaded by name once and cached in static fields.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MessageDestination;
import com.obnefen.eas.api.metamodel.MessageDestinationReference;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;

public class DefaultMessageDestinationReference
    extends AbstractModelElement
    implements MessageDestinationReference
{
    String destinationLink;

    public String getDestinationLink(){
        return this.destinationLink;
    }

    public void setDestinationLink(String destinationLink){
        this.destinationLink = destinationLink;
    }


    Class destinationType;
    
    public Class getDestinationType(){
        return this.destinationType;
    }
    
    public void setDestinationType(Class type){
        this.destinationType = type;
    }

    String destinationUsage;

    public String getDestinationUsage(){
        return this.destinationUsage;
    }

    public void setDestinationUsage(String destinationUsage){
        this.destinationUsage = destinationUsage;
    }


    public void accept(MetaModelVisitor visitor){
        visitor.visit(this);
    }

    static Class j2EEModuleClass;
    static Class messageDestinationClass;

    // in format filepath#name
    public MessageDestination getDestinationLinkValue(){
	if(this.destinationLink == null)
	    return null;

	String jarFile;
	String destinationName;
	// Splits at the first '#'. For "ejb.jar#Queue1" the module URI is "ejb.jar" and the name is
	// "Queue1". For a plain "Queue1" no module is named, and every module is searched.
	int idx = this.destinationLink.indexOf('#');
	
	if(idx == -1){
	    jarFile = null;
	    destinationName = this.destinationLink;
	}
	else {
	    jarFile = this.destinationLink.substring(0, idx);
	    destinationName = this.destinationLink.substring(idx+1);
	}
	

	// Resolve the module that declares this reference
	Namespace parent = getOwner();
	J2EEModule parentModule;
	// A reference held by an EJB or web component sits one level below its module, so the module
	// is the owner's owner. Otherwise the owner itself is taken as the module.
	if (parent instanceof EjbComponent) {
	    parentModule = (J2EEModule)owner.getOwner();
	} else if (parent instanceof WebApplication) {
	    parentModule = (J2EEModule)owner.getOwner();
	} else {
	    parentModule = (J2EEModule)owner;
	}

	// If the module has no owner, ear is null and the search falls back to the module itself
	// below.
	EnterpriseArchive ear = (EnterpriseArchive)parentModule.getOwner();
	
	Predicate findModule;
	if(jarFile == null){
	    Class c = j2EEModuleClass;
	    if (c == null) {
		try {
		    j2EEModuleClass = c = Class.forName("com.obnefen.eas.api.metamodel.J2EEModule");
		} catch (ClassNotFoundException ex) {
		    throw new NoClassDefFoundError(ex.getMessage());
		}
	    }

	    findModule = new TypePredicate(c);
	}
	else {
	    // Accepts only modules whose URI equals the module part of the link exactly. baseType
	    // reports J2EEModule from the same shared cache.
	    findModule = new Predicate(){
		    public boolean eval(Object arg){
			if(!(arg instanceof J2EEModule))
			    return false;
			if(((J2EEModule)arg).getURI().equals(jarFile))
			    return true;
			return false;
		    }
		    
		    public Class baseType(){
			Class c = j2EEModuleClass;
			if (c == null) {
			    try {
				j2EEModuleClass = c = Class.forName("com.obnefen.eas.api.metamodel.J2EEModule");
			    } catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			    }
			}
			
			return c;
		    }
		};
	}

	J2EEModule[] modules;
	if(ear != null)
	    modules = (J2EEModule[]) (ear.selectModelElements(findModule, new J2EEModule[0]));
	else if(!(parentModule instanceof EnterpriseArchive)){
	    if(findModule.eval(parentModule))
		modules = new J2EEModule[] {parentModule};
	    else
		modules = new J2EEModule[0];
	}
	else
	    modules = new J2EEModule[0];

	// Modules are tried in the order returned, and the first one holding a match wins. A name
	// found in two modules therefore resolves to the earlier one.
	for (int i = 0 ; i < modules.length ; i++) {
	    Namespace namespace = modules[i];

	    String s = destinationName;

	    Class c = messageDestinationClass;
	    if (c == null) {
		try {
		    messageDestinationClass = c = Class.forName("com.obnefen.eas.api.metamodel.MessageDestination");
		} catch (ClassNotFoundException ex) {
		    throw new NoClassDefFoundError(ex.getMessage());
		}
	    }
	    MessageDestination bean = (MessageDestination) namespace.selectModelElement(new NameTypePredicate(s, c));
	    if (bean != null) {
		return bean;
	    }
	}

	return null;

	    }
}
