/*
 * Turns an EjbJar model into a DOM tree for an ejb-jar deployment descriptor. dump checks the
 * module type, calls createDocument and fills the inherited doc. handleEjbJar then writes the root
 * and calls the section writers in a fixed order: enterprise beans, relationships, assembly
 * descriptor and client jar. Each bean writer pulls its child model elements through
 * selectModelElements, using either a TypePredicate or an inline Predicate, and passes each one to
 * a small per-element writer that appends child elements. Class objects for the predicates are
 * looked up by name once and kept in static fields shared by every instance. Some writers also
 * store default values back into the model while they write.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.CMPField;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbEntityComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EjbStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.TypePredicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writer-class for EjbJar. */
public class EjbJarModelDumper extends ModelDumper 
{
    /**
     * Each of these static fields holds a Class that is loaded by name on first use and then
     * reused by every instance and every call. A failed lookup is rethrown as NoClassDefFoundError
     * instead of the checked ClassNotFoundException.
     */
    static Class ejbJarClassCache;
    static Class sessionComponentClassCache;
    static Class entityComponentClassCache;
    static Class messageDrivenComponentClassCache;
    static Class environmentEntryClassCache;
    static Class ejbReferenceClassCache;
    static Class resourceReferenceClassCache;
    static Class queryClassCache;
    static Class ejbRelationClassCache;
    static Class securityRoleClassCache;
    static Class ejbComponentClassCache;
    
    /**
     * Convert EjbJar model to deployment descriptor xml.
     * 
     * @param module Target model.
     * 
     * @return DOM representation of deployment descriptor.
     */
    public Document dump(J2EEModule module) 
    {
		// Only EjbJar modules are accepted. Any other module type throws IllegalArgumentException,
		// and its message names both the expected class and the class actually passed in.
		if (!(module instanceof EjbJar)) {
		    StringBuffer buffer = new StringBuffer("Argument must be of type ");
		    // The expected class name for the message comes from the shared static cache, which
		    // Class.forName fills on first use.
		    Class cls = ejbJarClassCache;
		    if (cls == null) {
			try {
			    cls = Class.forName("com.obnefen.eas.api.metamodel.EjbJar");
			} 
			catch (ClassNotFoundException e) {
			    throw new NoClassDefFoundError(e.getMessage());
			}
			ejbJarClassCache = cls;
		    }
		    throw new IllegalArgumentException(buffer.append(cls.getName()).append
						       (" (was ").append(module.getClass().getName()).append(")").toString());
		}
		// createDocument runs before handleEjbJar because every writer below appends into the
		// inherited doc field, and that same doc is what gets returned.
		createDocument();
		handleEjbJar(doc, (EjbJar)module);
		
		return doc;
    }
    
    /**
     * Writes the ejb-jar root and its sections. The descriptor format fixes the order of child
     * elements, so this call order sets the output order and should be kept: description,
     * display-name, enterprise beans, relationships, then assembly descriptor.
     */
    void handleEjbJar(Document doc, EjbJar ejbJar) 
    {
		Element ejbJarElement = doc.createElement("ejb-jar");
		doc.appendChild(ejbJarElement);
		
		appendPCDataOpt(ejbJarElement, "description", ejbJar.getDescription());
		// display-name takes the jar model's name, not a separate display name.
		appendPCDataOpt(ejbJarElement, "display-name", ejbJar.getName());
		
		handleEnterpriseBeans(ejbJarElement, ejbJar);
		handleRelationships(ejbJarElement, ejbJar);
		handleAssemblyDescriptor(ejbJarElement, ejbJar);
		handleEjbClientJar(ejbJarElement, ejbJar);
    }
    
    /**
     * Always writes an enterprise-beans element, even for a jar with no beans. It then emits all
     * session beans, then all entity beans, then all message-driven beans, so beans are grouped by
     * kind rather than kept in model order.
     */
    void handleEnterpriseBeans(Element ejbJarElement, EjbJar ejbJar) 
    {
		Element enterpriseBeansElement = newElement(ejbJarElement, "enterprise-beans");
		EjbSessionComponent sessionComponents[];
		EjbEntityComponent entityComponents[];
		EjbMessageDrivenComponent msgComponents[];
		Class cls = sessionComponentClassCache;
		
		if (cls == null) {
		    try {
				cls = Class.forName("com.obnefen.eas.api.metamodel.EjbSessionComponent");
		    }
		    catch (ClassNotFoundException e) {
		    	throw new NoClassDefFoundError(e.getMessage());
		    }
		    sessionComponentClassCache = cls;
		}
		// Session beans are chosen by a TypePredicate on the cached EjbSessionComponent class and
		// written in the order the model returns them.
		sessionComponents = (EjbSessionComponent[])ejbJar.selectModelElements(new TypePredicate(cls),
								      			new EjbSessionComponent[0]);
		for (int i = 0; i < sessionComponents.length; i++) {
		    handleSession(enterpriseBeansElement, sessionComponents[i]);
		}
		
		cls = entityComponentClassCache;
		if (cls == null) {
		    try {
		    	cls = Class.forName("com.obnefen.eas.api.metamodel.EjbEntityComponent");
		    }
		    catch (ClassNotFoundException e) {
		    	throw new NoClassDefFoundError(e.getMessage());
		    }
		    entityComponentClassCache = cls;
		}
		entityComponents = (EjbEntityComponent[])ejbJar.selectModelElements(new TypePredicate(cls),
								    new EjbEntityComponent[0]);
		for (int i = 0; i < entityComponents.length; i++) {
		    handleEntity(enterpriseBeansElement, entityComponents[i]);
		}
		
		cls = messageDrivenComponentClassCache;
		if (cls == null) {
		    try {
		    	cls = Class.forName("com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent");
		    }
		    catch (ClassNotFoundException e) {
		    	throw new NoClassDefFoundError(e.getMessage());
		    }	
		    messageDrivenComponentClassCache = cls;
		}
		msgComponents = (EjbMessageDrivenComponent[])ejbJar.selectModelElements(new TypePredicate(cls),
								      		 new EjbMessageDrivenComponent[0]);
		for (int i = 0; i < msgComponents.length; i++) {
		    handleMessageDriven(enterpriseBeansElement, msgComponents[i]);
		}
    }
    
    /**
     * Writes one session element. Identity and interface classes come first, then ejb-class,
     * session-type and transaction-type. After those come env entries, remote and then local EJB
     * references, security role refs, the security identity, resource refs and resource env refs.
     */
    void handleSession(Element enterpriseBeansElement, EjbSessionComponent  bean) 
    {

		Element sessionElm = newElement(enterpriseBeansElement, "session");
		// description is written only when it has non-whitespace text, so a null or blank
		// description adds nothing.
		if (bean.getDescription() != null && bean.getDescription().trim().length() > 0) {
		    appendPCDataOpt(sessionElm, "description", bean.getDescription());
		}
		appendPCDataOpt(sessionElm, "display-name", bean.getDisplayName());
		appendPCData(sessionElm, "ejb-name", bean.getName());
		appendPCDataOpt(sessionElm, "home", bean.getHomeInterfaceClass());
		appendPCDataOpt(sessionElm, "remote", bean.getRemoteInterfaceClass());
		appendPCDataOpt(sessionElm, "local-home", bean.getLocalHomeInterfaceClass());
		appendPCDataOpt(sessionElm, "local", bean.getLocalInterfaceClass());
		// service-endpoint applies only to stateless session beans, so it is checked by type here
		// and placed before ejb-class.
		if (bean instanceof EjbStatelessSessionComponent) {
		    EjbStatelessSessionComponent ssBean = (EjbStatelessSessionComponent)bean;
		    appendPCDataOpt(sessionElm, "service-endpoint", 
				    ssBean.getServiceEndpointClass());
		}
		appendPCData(sessionElm, "ejb-class", bean.getImplementationClass());
		appendPCData(sessionElm, "session-type", bean.getSessionType());
		appendPCData(sessionElm, "transaction-type", bean.getTransactionType());
		
		EnvironmentEntry[] envEntries;

		Class cls = environmentEntryClassCache;
		if (cls == null) {
		    try {
		    	cls = Class.forName("com.obnefen.eas.api.metamodel.EnvironmentEntry");
		    }
		    catch (ClassNotFoundException e) {
		    	throw new NoClassDefFoundError(e.getMessage());
		    }
		    environmentEntryClassCache = cls;
		}
		// This bean's environment entries are chosen by type through the cached EnvironmentEntry
		// class.
		envEntries = (EnvironmentEntry[])bean.selectModelElements(new TypePredicate(cls),
						      				new EnvironmentEntry[0]); 
		
		for (int i = 0; i < envEntries.length; i++) {
		    handleEnvEntry(sessionElm, envEntries[i]);
		}
		
		// Remote references are the EjbReference children whose isLocal is false, and they become
		// ejb-ref elements. baseType returns the cached EjbReference class and loads it by name on
		// its first call.
		EjbReference[] ejbRemoteRefs = (EjbReference[])bean.selectModelElements
		    (new Predicate() {
			    public boolean eval(Object arg)  {
				if (arg instanceof EjbReference) {
				    if (!((EjbReference)arg).isLocal()) {
					return true;
				    }
				}
				return false;
			    }
			    public Class baseType() {
				Class referenceClass = ejbReferenceClassCache;
				if (referenceClass == null) {
				    try {
				    	referenceClass = Class.forName("com.obnefen.eas.api.metamodel.EjbReference");
				    }
				    catch (ClassNotFoundException e) {
				    	throw new NoClassDefFoundError(e.getMessage());
				    }
				    ejbReferenceClassCache = referenceClass;
				}
				
				return referenceClass;
			    }
    	});
	
		for (int i = 0; i < ejbRemoteRefs.length; i++) {
		    handleEjbRef(sessionElm, ejbRemoteRefs[i]);
		}
	
		// This predicate is the complement and takes references whose isLocal is true. Each
		// EjbReference therefore goes to exactly one of ejb-ref or ejb-local-ref.
		EjbReference[] ejbLocalRefs = (EjbReference[])bean.selectModelElements
		    (new Predicate() {
			    public boolean eval(Object arg)  {
				if (arg instanceof EjbReference) {
				    if (((EjbReference)arg).isLocal()) {
					return true;
				    }
				}
				return false;
			    }
			    public Class baseType() {
				Class referenceClass = ejbReferenceClassCache;
				if (referenceClass == null) {
				    try {
				    	referenceClass = Class.forName("com.obnefen.eas.api.metamodel.EjbReference");
				    }
				    catch (ClassNotFoundException e) {
				    	throw new NoClassDefFoundError(e.getMessage());
				    }
				    ejbReferenceClassCache = referenceClass;
				}
			    
				return referenceClass;
			    }
    	});
    
		for (int i = 0; i < ejbLocalRefs.length; i++) {
		    handleEjbLocalRef(sessionElm, ejbLocalRefs[i]);
		}
		
		SecurityRole role, runAsIdentity;
		String roleName;
		// The security role map is keyed by role name. Each key becomes a security-role-ref whose
		// role-link is the name of the SecurityRole it maps to. Output order follows the key
		// iteration order of the map.
		Iterator itor = bean.getSecurityRoleMap().keySet().iterator();
		while (itor.hasNext()) {
		    roleName = (String)itor.next();
		    role = bean.getSecurityRoleMapping(roleName);
		    handleSecurityRoleMapping(sessionElm, roleName, role);
		}
		// security-identity is written only when a run-as role is set.
		if ((runAsIdentity = bean.getRunAsIdentity()) != null) {
		    handleRunAsIdentity(sessionElm, runAsIdentity);
		}
		
		// References with a non-null authorization are treated as resource references. A blank but
		// non-null authorization also lands here, and handleResourceRef gives it the container
		// default.
		ResourceReference[] resRefs = (ResourceReference[])bean.selectModelElements
		    (new Predicate() {
			    public boolean eval(Object arg)  {
				if (arg instanceof ResourceReference) {
				    if (((ResourceReference)arg).getAuthorization() != null) {
					return true;
				    }
				}
				return false;
			    }
			    public Class baseType() {
				Class referenceClass = resourceReferenceClassCache;
				if (referenceClass == null) {
				    try {
				    	referenceClass = Class.forName("com.obnefen.eas.api.metamodel.ResourceReference");
				    }
				    catch (ClassNotFoundException e) {
				    	throw new NoClassDefFoundError(e.getMessage());
				    }
				    resourceReferenceClassCache = referenceClass;
				}
			    
				return referenceClass;
			    }
    	});
    
		for (int i = 0; i < resRefs.length; i++) {
		    handleResourceRef(sessionElm, resRefs[i]);
		}
		
		// This predicate is the complement: only references whose authorization is exactly null
		// become resource-env-ref elements.
		ResourceReference[] resEnvRefs = (ResourceReference[])bean.selectModelElements
		    (new Predicate() {
			    public boolean eval(Object arg)  {
				if (arg instanceof ResourceReference) {
				    if ((((ResourceReference)arg).getAuthorization() == null)) {
					return true;}
				}
				return false;
			    }
			    public Class baseType() {
				Class referenceClass = resourceReferenceClassCache;
				if (referenceClass == null) {
				    try {
				    	referenceClass = Class.forName("com.obnefen.eas.api.metamodel.ResourceReference");
				    }
				    catch (ClassNotFoundException e) {
				    	throw new NoClassDefFoundError(e.getMessage());
				    }
				    resourceReferenceClassCache = referenceClass;
				}
			    
				return referenceClass;
			    }
    	});
		for (int i = 0; i < resEnvRefs.length; i++) {
		    handleResourceEnvRef(sessionElm, resEnvRefs[i]);
		}
    }

	/**
	 * Writes one entity element with the same layout as handleSession, but persistence data
	 * replaces session-type. That data is persistence-type, an optional prim-key-class, reentrant,
	 * and for CMP beans the version, the abstract schema name and the CMP fields. All of it comes
	 * before env entries, and queries come last.
	 */
	void handleEntity(Element enterpriseBeansElement, EjbEntityComponent  bean) 
	{
	    Element entityElm = newElement(enterpriseBeansElement, "entity");
	    if (bean.getDescription() != null && bean.getDescription().trim().length() > 0) {
		appendPCDataOpt(entityElm, "description", bean.getDescription());
	    }
	    appendPCDataOpt(entityElm, "display-name", bean.getDisplayName());
	    appendPCData(entityElm, "ejb-name", bean.getName());
	    appendPCDataOpt(entityElm, "home", bean.getHomeInterfaceClass());
	    appendPCDataOpt(entityElm, "remote", bean.getRemoteInterfaceClass());
	    appendPCDataOpt(entityElm, "local-home", bean.getLocalHomeInterfaceClass());
	    appendPCDataOpt(entityElm, "local", bean.getLocalInterfaceClass());
	    appendPCData(entityElm, "ejb-class", bean.getImplementationClass());
	    appendPCData(entityElm, "persistence-type", bean.getPersistenceType());
	    // prim-key-class is skipped when the model has no primary key class.
	    if (bean.getPrimarykeyClass() != null) {
		appendPCData(entityElm, "prim-key-class", bean.getPrimarykeyClass());
	    }
	    // reentrant is always written, as the text true or false.
	    appendPCData(entityElm, "reentrant", new Boolean(bean.isReentrant()).toString()); 
	    // CMP-specific children are written only for EjbCmpEntityComponent. handleCMP adds the
	    // cmp-field and primkey-field elements directly after abstract-schema-name.
	    if (bean instanceof EjbCmpEntityComponent) {
		EjbCmpEntityComponent cmpBean = (EjbCmpEntityComponent)bean;
		appendPCDataOpt(entityElm, "cmp-version", cmpBean.getCMPVersion());
		appendPCDataOpt(entityElm, "abstract-schema-name", 
				cmpBean.getAbstractSchemaName());
		handleCMP(cmpBean, entityElm);
	    }
	    EnvironmentEntry[] envEntries;
	    Class cls = environmentEntryClassCache;
	    if (cls == null) {
		try {
		    cls = Class.forName("com.obnefen.eas.api.metamodel.EnvironmentEntry");
		}	
		catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage());
		}
		
	    	environmentEntryClassCache = cls;
	    }
	    envEntries = (EnvironmentEntry[])bean.selectModelElements(new TypePredicate(cls),
								      new EnvironmentEntry[0]); 
	    for (int i = 0; i < envEntries.length; i++) {
		handleEnvEntry(entityElm, envEntries[i]);
	    }
	    
	    // Uses the same isLocal split between ejb-ref and ejb-local-ref as the session writer, and
	    // shares the same ejbReferenceClassCache field.
	    EjbReference[] ejbRemoteRefs = (EjbReference[])bean.selectModelElements
		(new Predicate() {
			public boolean eval(Object arg)  {
			    if (arg instanceof EjbReference) {
				if (!((EjbReference)arg).isLocal()) {
				    return true;
				}
			    }
			    return false;
			}
			public Class baseType() {
			    // Use a cache to hold the class, to avoid paying
			    // the cost of looking up the class every time...
			    Class referenceClass = ejbReferenceClassCache;
			    if (referenceClass == null) {
				try {
				    referenceClass = Class.forName("com.obnefen.eas.api.metamodel.EjbReference");
				}
				catch (ClassNotFoundException e) {
				    throw new NoClassDefFoundError(e.getMessage());
				}
				ejbReferenceClassCache = referenceClass;
			    }
			    
			    return referenceClass;
			}
		    });
	    
	    for (int i = 0; i < ejbRemoteRefs.length; i++) {
		handleEjbRef(entityElm, ejbRemoteRefs[i]);
	    }
	    
	    EjbReference[] ejbLocalRefs = (EjbReference[])bean.selectModelElements
	    (new Predicate() {
		    public boolean eval(Object arg)  {
			if (arg instanceof EjbReference) {
			    if (((EjbReference)arg).isLocal()) {
				return true;
			    }
			}
			return false;
		    }
		    public Class baseType() {
			Class referenceClass = ejbReferenceClassCache;
			if (referenceClass == null) {			    
			 	try {
			 		referenceClass = Class.forName("com.obnefen.eas.api.metamodel.EjbReference");
			    }
			    catch (ClassNotFoundException e) {
			    	throw new NoClassDefFoundError(e.getMessage());
			    }
				ejbReferenceClassCache = referenceClass;
			}
		    
			return referenceClass;
		    }
		});
	    
	    for (int i = 0; i < ejbLocalRefs.length; i++) {
		handleEjbLocalRef(entityElm, ejbLocalRefs[i]);
	    }

	    SecurityRole role, runAsIdentity;
	    String roleName;
	    // Role refs and the run-as identity follow the same rules as for session beans.
	    Iterator itor = bean.getSecurityRoleMap().keySet().iterator();
	    while (itor.hasNext()) {
		roleName = (String)itor.next();
		role = bean.getSecurityRoleMapping(roleName);
		handleSecurityRoleMapping(entityElm, roleName, role);
	    }
	    if ((runAsIdentity = bean.getRunAsIdentity()) != null) {
		handleRunAsIdentity(entityElm, runAsIdentity);
	    }


	    // Resource refs and resource env refs are split on a null authorization, just as for
	    // session beans.
	    ResourceReference[] resRefs = (ResourceReference[])bean.selectModelElements
		(new Predicate() {
			public boolean eval(Object arg)  {
			    if (arg instanceof ResourceReference) {
				if (((ResourceReference)arg).getAuthorization() != null) {
				    return true;
				}
			    }
			    return false;
			}
			public Class baseType() {
			    Class referenceClass = resourceReferenceClassCache;
			    if (referenceClass == null) {
				try {
					referenceClass = Class.forName("com.obnefen.eas.api.metamodel.ResourceReference");
			    }
			    catch (ClassNotFoundException e) {
			    	throw new NoClassDefFoundError(e.getMessage());
			    }
			    resourceReferenceClassCache = referenceClass;
			    }
			    
			    return referenceClass;
			}
		    });
	    
	    for (int i = 0; i < resRefs.length; i++) {
		handleResourceRef(entityElm, resRefs[i]);
	    }

	    
	    ResourceReference[] resEnvRefs = (ResourceReference[])bean.selectModelElements
		(new Predicate() {
			public boolean eval(Object arg)  {
			    if (arg instanceof ResourceReference) {
				if ((((ResourceReference)arg).getAuthorization() == null)) {
				    return true;}
			    }
			    return false;
			}
			public Class baseType() {
			    Class referenceClass = resourceReferenceClassCache;
			    if (referenceClass == null) {
				try {
				    referenceClass = Class.forName("com.obnefen.eas.api.metamodel.ResourceReference");
				}
				catch (ClassNotFoundException e) {
				    throw new NoClassDefFoundError(e.getMessage());
				}
				resourceReferenceClassCache = referenceClass;
			    }
			    
			    return referenceClass;
			}
		    });
	    for (int i = 0; i < resEnvRefs.length; i++) {
		handleResourceEnvRef(entityElm, resEnvRefs[i]);
	    }
	    // Queries are written after all references and roles, at the end of the entity element.
	    handleQueries(entityElm, bean);
	}
	
	/**
	 * Writes query elements for CMP entity beans only. If the CMP version is null or blank, the
	 * bean itself is first given CMP_VERSION_2, so this call changes the model as well as writing
	 * output.
	 */
	void handleQueries(Element entityElm, EjbEntityComponent bean) 
	{
	    if (!(bean instanceof EjbCmpEntityComponent)) {
		return;
	    }
	    EjbCmpEntityComponent cmp = (EjbCmpEntityComponent)bean;
	    if (cmp.getCMPVersion() == null || cmp.getCMPVersion().trim().length() == 0) { 
		cmp.setCMPVersion(EjbCmpEntityComponent.CMP_VERSION_2);
	    }
		// After that default is applied, only beans whose version equals CMP_VERSION_2 continue.
		// Any other version string returns here with no query elements.
		if (!cmp.getCMPVersion().equals(EjbCmpEntityComponent.CMP_VERSION_2)) {
		    return;
		}
		Query[] queries;
		Class cls = queryClassCache;
		if (cls == null) {
		    try {
		    	cls = Class.forName("com.obnefen.eas.api.metamodel.Query");
		    }
		    catch (ClassNotFoundException e) {
		    	throw new NoClassDefFoundError(e.getMessage());
		    }
		    
		    queryClassCache = cls;
		}
		queries = (Query[])cmp.selectModelElements(new TypePredicate(cls),
						   	   new Query[0]);
		// A query is skipped when its EJB QL text is null or blank, or when it has no query
		// method. For a method taking (String, int), the output holds method-name and two
		// method-param entries, java.lang.String and int, as given by Class.getName.
		for (int i = 0; i < queries.length; i++) {
		    Query que = queries[i];
		    String eql = que.getEJBQLExpression();
		    if (eql == null || eql.trim().length() == 0) { 
			continue;
		    }
		    if (queries[i].getQueryMethod() == null) {
			continue;
		    }
		    // Each query becomes a query element containing query-method, which holds method-name
		    // and method-params, followed by ejb-ql.
		    Element queryElement = newElement(entityElm, "query");
		    Element metElement = newElement(queryElement, "query-method");
		    appendPCData(metElement, "method-name", queries[i].getQueryMethod().getName());
		    Class[] params = queries[i].getQueryMethod().getParameterTypes();
		    // method-params is written even for a method with no parameters, unlike handleMethod,
		    // which leaves it out when the list is empty.
		    Element methodParam = newElement(metElement, "method-params");
		    for (int j = 0; j < params.length; j++) {
					appendPCDataOpt(methodParam, "method-param", params[j].getName());
		    }
		    appendPCDataOpt(queryElement, "ejb-ql", queries[i].getEJBQLExpression());
		}
    }
    
    /**
     * Writes one cmp-field per CMP field, in the order getCMPFields returns them, and then a
     * primkey-field when the primary key is simple.
     */
    void handleCMP(EjbCmpEntityComponent bean, Element entityElement) 
    {
	    CMPField[] cmpFields  = bean.getCMPFields();
	    for (int i = 0; i < cmpFields.length; i++) {
			Element cmpElement = newElement(entityElement, "cmp-field");
			appendPCDataOpt(cmpElement, "field-name", cmpFields[i].getName());
	    }
	    if (bean.getPrimaryKeyIsSimple()) {
			cmpFields = bean.getPrimaryKey();
			// A simple key must hold at least one field, and only its first field is read. A field
			// named AUTO_PK gets no primkey-field element.
			if (!cmpFields[0].getName().equals("AUTO_PK")) {
			    appendPCDataOpt(entityElement, "primkey-field", cmpFields[0].getName());
			}
	    }
    }
    
    /**
     * Writes one message-driven element. It holds identity, icons, ejb-class, transaction type,
     * message selector and acknowledge mode, then an optional destination block. After that come
     * the same reference and role sections as the other bean kinds, with no queries.
     */
    void handleMessageDriven(Element enterpriseBeansElement, EjbMessageDrivenComponent  bean) 
    {
	    Element beanElm = newElement(enterpriseBeansElement, "message-driven");
	    if (bean.getDescription() != null && bean.getDescription().trim().length() > 0) {
		appendPCDataOpt(beanElm, "description", bean.getDescription());
	    }
	    appendPCDataOpt(beanElm, "display-name", bean.getDisplayName());
	    appendPCDataOpt(beanElm, "small-icon", bean.getSmallIcon());
	    appendPCDataOpt(beanElm, "large-icon", bean.getLargeIcon());
	    appendPCData(beanElm, "ejb-name", bean.getName());
	    appendPCData(beanElm, "ejb-class", bean.getImplementationClass());
	    appendPCData(beanElm, "transaction-type", bean.getTransactionType());
	    appendPCDataOpt(beanElm, "message-selector", bean.getMessageSelector());
	    appendPCDataOpt(beanElm, "acknowledge-mode", bean.getAcknowledgeMode());
	    // The message-driven-destination block appears only when a destination type is set, and
	    // subscription durability goes inside it.
	    if (bean.getDestinationType() != null) {
		String destinationType = bean.getDestinationType();
		if (destinationType != null) {
		    Element destElm = newElement(beanElm, "message-driven-destination");
		    appendPCData(destElm, "destination-type", destinationType);
		    appendPCDataOpt(destElm, "subscription-durability", 
				    bean.getSubscriptionDurability()); 
		}
	   }
	    EnvironmentEntry[] envEntries;
	    Class cls = environmentEntryClassCache;
	    if (cls == null) {
		try {
		    cls = Class.forName("com.obnefen.eas.api.metamodel.EnvironmentEntry");
		}	
		catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage());
		}
		environmentEntryClassCache = cls;
	    }
	    envEntries = (EnvironmentEntry[])bean.selectModelElements(new TypePredicate(cls),
								      new EnvironmentEntry[0]); 
	    for (int i = 0; i < envEntries.length; i++) {
		handleEnvEntry(beanElm, envEntries[i]);
	    }
	    
	    // Message-driven beans use the same remote and local reference split, sharing
	    // ejbReferenceClassCache with the session and entity writers.
	    EjbReference[] ejbRemoteRefs = (EjbReference[])bean.selectModelElements
		(new Predicate() {
			public boolean eval(Object arg)  {
			    if (arg instanceof EjbReference) {
				if (!((EjbReference)arg).isLocal()) {
				    return true;
				}
			    }
			    return false;
			}
			public Class baseType() {
			    // Use a cache to hold the class, to avoid paying
			    // the cost of looking up the class every time...
			    Class referenceClass = ejbReferenceClassCache;
			    if (referenceClass == null) {
				try {
				    referenceClass = Class.forName("com.obnefen.eas.api.metamodel.EjbReference");
				}
				catch (ClassNotFoundException e) {
				    throw new NoClassDefFoundError(e.getMessage());
				}
				ejbReferenceClassCache = referenceClass;
			    }
			    
			    return referenceClass;
			}
		    });
	    
	    for (int i = 0; i < ejbRemoteRefs.length; i++) {
		handleEjbRef(beanElm, ejbRemoteRefs[i]);
	    }
	    
	    EjbReference[] ejbLocalRefs = (EjbReference[])bean.selectModelElements
	    (new Predicate() {
		    public boolean eval(Object arg)  {
			if (arg instanceof EjbReference) {
			    if (((EjbReference)arg).isLocal()) {
				return true;
			    }
			}
			return false;
		    }
		    public Class baseType() {
			Class referenceClass = ejbReferenceClassCache;
			if (referenceClass == null) {
			    try {
			    	referenceClass = Class.forName("com.obnefen.eas.api.metamodel.EjbReference");
			    }
			    catch (ClassNotFoundException e) {
			    	throw new NoClassDefFoundError(e.getMessage());
			    }
			    ejbReferenceClassCache = referenceClass;
			}
		    
			return referenceClass;
		    }
		});
	    
	    for (int i = 0; i < ejbLocalRefs.length; i++) {
		handleEjbLocalRef(beanElm, ejbLocalRefs[i]);
	    }
	    SecurityRole role, runAsIdentity;
	    String roleName;
	    Iterator itor = bean.getSecurityRoleMap().keySet().iterator();
	    while (itor.hasNext()) {
		roleName = (String)itor.next();
		role = bean.getSecurityRoleMapping(roleName);
		handleSecurityRoleMapping(beanElm, roleName, role);
	    }
	    if ((runAsIdentity = bean.getRunAsIdentity()) != null) {
		handleRunAsIdentity(beanElm, runAsIdentity);
	    }
	    // Resource refs and resource env refs are split on a null authorization here too, sharing
	    // resourceReferenceClassCache.
	    ResourceReference[] resRefs = (ResourceReference[])bean.selectModelElements
		(new Predicate() {
			public boolean eval(Object arg)  {
			    if (arg instanceof ResourceReference) {
				if (((ResourceReference)arg).getAuthorization() != null) {
				    return true;
				}
			    }
			    return false;
			}
			public Class baseType() {
			    // Use a cache to hold the class, to avoid paying
			    // the cost of looking up the class every time...
			    Class referenceClass = resourceReferenceClassCache;
			    if (referenceClass == null) {
				try {
				    referenceClass = Class.forName("com.obnefen.eas.api.metamodel.ResourceReference");
				}
				catch (ClassNotFoundException e) {
				    throw new NoClassDefFoundError(e.getMessage());
				}
				resourceReferenceClassCache = referenceClass;
			    }
			    
			    return referenceClass;
			}
		    });
	    
	    for (int i = 0; i < resRefs.length; i++) {
		handleResourceRef(beanElm, resRefs[i]);
	    }
	    ResourceReference[] resEnvRefs = (ResourceReference[])bean.selectModelElements
		(new Predicate() {
			public boolean eval(Object arg)  {
			    if (arg instanceof ResourceReference) {
				if ((((ResourceReference)arg).getAuthorization() == null)) {
				    return true;}
			    }
			    return false;
			}
			public Class baseType() {
			    // Use a cache to hold the class, to avoid paying
			    // the cost of looking up the class every time...
			    Class referenceClass = resourceReferenceClassCache;
			    if (referenceClass == null) {
				try {
				    referenceClass = Class.forName("com.obnefen.eas.api.metamodel.ResourceReference");
				}
				catch (ClassNotFoundException e) {
				    throw new NoClassDefFoundError(e.getMessage());
				}
				resourceReferenceClassCache = referenceClass;
			    }
			    
			    return referenceClass;
			}
		    });
	    for (int i = 0; i < resEnvRefs.length; i++) {
		handleResourceEnvRef(beanElm, resEnvRefs[i]);
	    }
    } 
    
    /**
     * Each environment entry becomes one env-entry element holding its name, type and value.
     */
    void handleEnvEntry(Element beanElm, EnvironmentEntry  entry) 
    {
	    Element envEntryElm = newElement(beanElm, "env-entry");
	    appendPCData(envEntryElm, "env-entry-name", entry.getName());
	    appendPCData(envEntryElm, "env-entry-type", entry.getType());
	    appendPCDataOpt(envEntryElm, "env-entry-value", entry.getValue());
    }

    void handleEjbRef(Element beanElm, EjbReference  ref) 
    {
	    Element ejbRefElm = newElement(beanElm, "ejb-ref");
	    appendPCData(ejbRefElm, "ejb-ref-name", ref.getName());
		appendPCData(ejbRefElm, "ejb-ref-type", ref.getType());
	    appendPCData(ejbRefElm, "home", ref.getHomeName());
	    appendPCData(ejbRefElm, "remote", ref.getRemoteName());
	    appendPCDataOpt(ejbRefElm, "ejb-link", ref.getEjbLinkName());
    }
    
    /**
     * Uses the same accessors as handleEjbRef: getHomeName fills local-home and getRemoteName
     * fills local.
     */
    void handleEjbLocalRef(Element beanElm, EjbReference  ref) 
    {
	    Element ejbRefElm = newElement(beanElm, "ejb-local-ref");
	    appendPCData(ejbRefElm, "ejb-ref-name", ref.getName());
	    appendPCData(ejbRefElm, "ejb-ref-type", ref.getType());
	    appendPCData(ejbRefElm, "local-home", ref.getHomeName());
	    appendPCData(ejbRefElm, "local", ref.getRemoteName());
	    appendPCDataOpt(ejbRefElm, "ejb-link", ref.getEjbLinkName());
    }
    
    /**
     * roleName is the key from the bean's role map, and role-link is the name of the SecurityRole
     * it maps to.
     */
    void handleSecurityRoleMapping(Element beanElm, String roleName, SecurityRole  role) 
    {
	    Element securityRoleRefElm = newElement(beanElm, "security-role-ref");
	    appendPCData(securityRoleRefElm, "role-name", roleName);
	    appendPCDataOpt(securityRoleRefElm, "role-link", role.getName());
    }
    
    void handleRunAsIdentity(Element sessionElm, SecurityRole runAsIdentity) 
    {
	    Element securityIdentityElm = newElement(sessionElm, "security-identity");
	    appendPCData(securityIdentityElm, "run-as", runAsIdentity.getName());
    }
    
    /**
     * Writes a resource-ref and stores defaults back into the reference. A null or blank
     * authorization becomes AUTHORIZATION_CONTAINER, and a null or blank sharing scope becomes
     * Shareable, so afterwards the model holds the values that were written.
     */
    void handleResourceRef(Element beanElm, ResourceReference  ref) 
    {
	    Element resRefElm = newElement(beanElm, "resource-ref");
	    appendPCData(resRefElm, "res-ref-name", ref.getName());
	    appendPCData(resRefElm, "res-type", ref.getType());
	    if (ref.getAuthorization() == null || ref.getAuthorization().trim().length() == 0) { 
		    ref.setAuthorization(ResourceReference.AUTHORIZATION_CONTAINER);
	    }
	    appendPCData(resRefElm, "res-auth", ref.getAuthorization());
	    if (ref.getSharingScope() == null || ref.getSharingScope().trim().length() == 0) {
		    ref.setSharingScope("Shareable");
	    }
	    appendPCData(resRefElm, "res-sharing-scope", ref.getSharingScope());
    }
    
    /**
     * Resource env refs carry only a name and a type; authorization and sharing scope are not
     * written.
     */
    void handleResourceEnvRef(Element beanElm, ResourceReference ref) 
    {
	    Element resRefElm = newElement(beanElm, "resource-env-ref");
	    appendPCData(resRefElm, "resource-env-ref-name", ref.getName());
	    appendPCData(resRefElm, "resource-env-ref-type", ref.getType());
    }
    
    /**
     * Writes a relationships element only when the jar has at least one EjbRelation, so a jar with
     * none gets no empty element.
     */
    void handleRelationships(Element ejbJarElm, EjbJar ejbJar) {
		EjbRelation[] relations;
		Class cls = ejbRelationClassCache;
		if (cls == null) {
		    try {
		    	cls = Class.forName("com.obnefen.eas.api.metamodel.EjbRelation");
		    }
		    catch (ClassNotFoundException e) {
		    	throw new NoClassDefFoundError(e.getMessage());
		    }
		    
		    ejbRelationClassCache = cls;
		}
		relations = (EjbRelation[])ejbJar.selectModelElements(new TypePredicate(cls),
								      new EjbRelation[0]); 
		Element relationshipsElm = null; 
		if (relations.length > 0) {
	    	relationshipsElm = newElement(ejbJarElm, "relationships");
		}
		// relationshipsElm stays null only when relations is empty, and in that case this loop
		// never runs.
		for (int i  = 0; i < relations.length; i++) {
		    handleEjbRelation(relationshipsElm, relations[i]); 
		}
    }
    
    /**
     * Each relation becomes an ejb-relation element holding its name and one ejb-relationship-role
     * per role, in the order getEjbRelationshipRoles returns them.
     */
    void handleEjbRelation(Element relationshipsElm, EjbRelation  relation)
    {
		Element relationElm = newElement(relationshipsElm, "ejb-relation");
		appendPCDataOpt(relationElm, "ejb-relation-name", relation.getName());
		EjbRelationshipRole[] roles = relation.getEjbRelationshipRoles();
			
		for (int i = 0; i < roles.length; i ++) {
		    handleEjbRelationshipRole(relationElm, roles[i]);
		}
    }
    
    /**
     * Writes a role with its multiplicity, an empty cascade-delete element when cascading is on,
     * and the source bean by ejb-name. A cmr-field is added only when the role names a field.
     */
    void handleEjbRelationshipRole(Element ejbRelationElm,
				   EjbRelationshipRole  role)
    {
		Element ejbRelationshipRoleElm = newElement(ejbRelationElm, "ejb-relationship-role");
		appendPCDataOpt(ejbRelationshipRoleElm, "ejb-relationship-role-name", role.getName());
		appendPCData(ejbRelationshipRoleElm, "multiplicity", role.getMultiplicity());
		if (role.getCascadeDelete()) {
		    appendEmptyChild(ejbRelationshipRoleElm, "cascade-delete");
		}
	  	handleRelationshipRoleSource(ejbRelationshipRoleElm, role.getRoleSource());
		if (role.getFieldName() != null) {
	   	 	handleCmrField(ejbRelationshipRoleElm, role);
		}
    }
    
    /**
     * The role source is a CMP entity bean, and it is referenced in the output by its ejb-name
     * only.
     */
    void handleRelationshipRoleSource(Element ejbRelationshipRoleElm,
			EjbCmpEntityComponent  roleSource)
    {
		Element relationshipRoleSourceElm = newElement(ejbRelationshipRoleElm, 
				"relationship-role-source");
		appendPCData(relationshipRoleSourceElm, "ejb-name", roleSource.getName());
    }
    
    /**
     * cmr-field-type is added only when the role has a field type.
     */
    void handleCmrField(Element ejbRelationshipRoleElm,
			EjbRelationshipRole  role)
    {
		Element cmrFieldElm = newElement(ejbRelationshipRoleElm, 
			"cmr-field");
		appendPCData(cmrFieldElm, "cmr-field-name", role.getFieldName());
		Class fieldType = role.getFieldType();
	    if (fieldType != null) {
			appendPCData(cmrFieldElm, "cmr-field-type", 
				role.getFieldType());
		}
    }
    
    /**
     * Writes the assembly-descriptor. First comes one security-role per SecurityRole in the jar.
     * Then come method permissions, container transactions and the exclude list, all built from
     * every bean's operations in a single pass.
     */
    void handleAssemblyDescriptor(Element ejbJarElement, EjbJar ejbJar) 
    {
		Element assemblyDescriptorElement = newElement(ejbJarElement, "assembly-descriptor");
	    SecurityRole[] securityRoles;
		Class cls = securityRoleClassCache;
		if (cls == null) {
		    try {
		    	cls = Class.forName("com.obnefen.eas.api.metamodel.SecurityRole");
		    }
		    catch (ClassNotFoundException e) {
		    	throw new NoClassDefFoundError(e.getMessage());
		    }
		    securityRoleClassCache = cls;
		}
		securityRoles = (SecurityRole[])ejbJar.selectModelElements(new TypePredicate(cls),
						   	   	new SecurityRole[0]);
		// Every SecurityRole in the jar is declared here by name, before any method-permission
		// refers to it.
		for (int i = 0; i < securityRoles.length; i++) {
		    Element securityRoleElement = newElement(assemblyDescriptorElement, "security-role");
		    appendPCData(securityRoleElement, "role-name", securityRoles[i].getName());
		    
			}
	    // Maps each security role name to the non-excluded operations that role may call. An
	    // operation with two roles is listed under both, and an operation with no roles appears in
	    // no permission.
	    Map methodPermission = new HashMap();
	    
	    EjbComponent[] beans;
	    // excludeList and notExcluded map each bean to its excluded and non-excluded operations.
	    // All three maps are HashMaps, so the output order of method-permission,
	    // container-transaction and exclude-list entries follows hashing, not model order.
	    Map excludeList = new HashMap();
	    Map notExcluded = new HashMap();
	    cls = ejbComponentClassCache;
	    if (cls == null) {
	    	try {
	    		cls = Class.forName("com.obnefen.eas.api.metamodel.EjbComponent");
	    	}
	    	catch (ClassNotFoundException e) {
	    		throw new NoClassDefFoundError(e.getMessage());
	    	}
	    	ejbComponentClassCache = cls;
	    }
		beans = (EjbComponent[])ejbJar.selectModelElements(new TypePredicate(cls),
							   	   new EjbComponent[0]); 
	    // Each operation is sorted once by isExcluded. Excluded operations go only to excludeList.
	    // The rest go to notExcluded and to methodPermission under each of their roles. A bean
	    // with a null or empty operations array adds nothing.
	    for (int i = 0; i < beans.length; i++) {
		EjbOperation[] ejbOps = beans[i].getOperations();
		if (ejbOps != null && ejbOps.length > 0) {
		    for (int j  = 0; j < ejbOps.length; j++) {
			    if (!ejbOps[j].isExcluded()) {

			        // A list is created the first time a key is seen and put back after each add;
			        // putting the same list again leaves the map unchanged.
			        ArrayList al = (ArrayList)notExcluded.get(beans[i]);
			        if (al == null) al = new ArrayList();
			        al.add(ejbOps[j]);
			        notExcluded.put(beans[i], al);
			        SecurityRole[] sr = ejbOps[j].getSecurityRoles();
			        for (int k = 0; k < sr.length; k++) {
			            SecurityRole s = sr[k];
			            ArrayList al1 = (ArrayList)methodPermission.get(s.getName());
			            if (al1 == null) al1 = new ArrayList();
			            al1.add(ejbOps[j]);
			            methodPermission.put(s.getName(),al1);
			        }
			    }
			    else {
			        ArrayList al = (ArrayList)excludeList.get(beans[i]);
			        if (al == null) al = new ArrayList();
			        al.add(ejbOps[j]);
			        excludeList.put(beans[i], al);
			    }
		    }
		}
	    }
	
	    // Writes one method-permission per role name, listing that role's operations. handleMethod
	    // writes nothing for an operation without a method, so such an operation adds nothing
	    // beyond its role-name.
	    if (!methodPermission.isEmpty()) {
		Iterator i = methodPermission.keySet().iterator();
		while(i.hasNext()) {
		    String srole = (String)i.next();
		    Element metPer = newElement(assemblyDescriptorElement, "method-permission");
		    ArrayList al = (ArrayList)methodPermission.get(srole);
		    appendPCDataOpt(metPer, "role-name", srole);
		    Iterator j = al.iterator();
		    while(j.hasNext()) {
		        EjbOperation eop = (EjbOperation)j.next();
			    handleMethod(metPer, eop);
			}
		}
	    }
	    if (!notExcluded.isEmpty()) {
			Iterator j = notExcluded.keySet().iterator();
			while (j.hasNext()) {
			    Element containerTransaction;
			    Iterator k;
			    // tmp collects the distinct non-blank transaction attributes across one bean's
			    // non-excluded operations.
			    Set tmp = new HashSet();
			    EjbComponent bean = (EjbComponent)j.next();
			    ArrayList al = (ArrayList)notExcluded.get(bean);
			    k = al.iterator();
			    while(k.hasNext()) {
			        EjbOperation eop = (EjbOperation)k.next();
					if (eop.getTransactionAttribute() != null &&
					        eop.getTransactionAttribute().trim().length() > 0) {
					    tmp.add(eop.getTransactionAttribute());
					}
			    }
			    // When every non-blank transaction attribute on a bean's operations is the same,
			    // one wildcard entry covers the whole bean. For example, attributes "Required",
			    // "Required" and blank give the set {"Required"}, so a single method-name "*"
			    // entry is written. Blank attributes do not count, so those operations fall under
			    // the wildcard too. Any other set size writes one entry per operation that has a
			    // non-blank attribute.
			    if (tmp.size() == 1) {
					containerTransaction = newElement(assemblyDescriptorElement, "container-transaction");
					Element metElement = newElement(containerTransaction, "method");
					appendPCDataOpt(metElement, "ejb-name", bean.getName());
					appendPCDataOpt(metElement, "method-name", "*");
					String s = (String)tmp.iterator().next();
					appendPCDataOpt(containerTransaction, "trans-attribute",s);
			    }
			    else {
					// With zero or several distinct attributes, the operations are visited again
					// and those with a blank attribute are skipped. A bean whose operations all
					// have blank attributes therefore writes no container-transaction.
					Iterator l = al.iterator();
					while(l.hasNext()) {
					    EjbOperation e = (EjbOperation)l.next();
					    if (e.getTransactionAttribute() == null ||
					            e.getTransactionAttribute().trim().length() == 0) {
					        continue;
					    }
					    // Writes one container-transaction per operation: its method element, then
					    // its own trans-attribute.
					    containerTransaction = newElement(assemblyDescriptorElement, "container-transaction");
					    handleMethod(containerTransaction, e);
					    appendPCData(containerTransaction, "trans-attribute", e.getTransactionAttribute());
					}
			    }
			}
	    } 	  
	    // A single exclude-list element holds the excluded operations of all beans, each written
	    // as a method element.
	    if (!excludeList.isEmpty()) {
	    	Element excludeListElement;
	    	excludeListElement = newElement(assemblyDescriptorElement, "exclude-list");
			Iterator j = excludeList.keySet().iterator();
			while (j.hasNext()) {
			    EjbComponent bean = (EjbComponent)j.next();
			    ArrayList al = (ArrayList)excludeList.get(bean);
			    Iterator k = al.iterator();
			    while(k.hasNext()) {
			        handleMethod(excludeListElement, (EjbOperation)k.next());
			    }
			}
	    }
    }
    
    /**
     * Writes a method element naming the bean, the interface and the method with its parameter
     * class names. An operation without a reflected method writes nothing.
     */
    void handleMethod(Element element, EjbOperation ejbOperation) 
    {
		if (ejbOperation.getMethod() == null) {
		    return;
		}
		String intf;
		Element method = newElement(element, "method");
		// ejb-name comes from the operation's owning component, as returned by getEjbComponent.
		appendPCData(method, "ejb-name", ejbOperation.getEjbComponent().getName());
		// The interface name comes from two flags. Home and remote gives Home, home alone gives
		// LocalHome, remote alone gives Remote, and neither gives the default Local. For example,
		// hom true with rem false is written as LocalHome.
		boolean hom = ejbOperation.isHomeOperation();
		boolean rem = ejbOperation.isRemoteOperation();
		intf = "Local";
	
		if (hom) {
	    	if (rem) {
	    		intf = "Home";
	    	}
	    	else {
	    		intf = "LocalHome";
	    	}
		}	
		else {
	    	if (rem) {
	    		intf = "Remote";
	    	}	    
		}
		appendPCData(method, "method-intf", intf);
		appendPCData(method, "method-name", ejbOperation.getMethod().getName());
		Class[] params = ejbOperation.getMethod().getParameterTypes();
		// method-params is left out for a method with no parameters. For a parameter of type int
		// array, the method-param text would be [I, the name Class.getName returns for that type.
		if (params.length > 0) {
			Element methodParam = newElement(method, "method-params");
			for (int i = 0; i < params.length; i++) {
				appendPCDataOpt(methodParam, "method-param", params[i].getName());
			}
		}
    }
    
    void handleEjbClientJar(Element ejbJarElement, EjbJar ejbJar) {
    }
}
