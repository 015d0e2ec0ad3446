/*
 * Builds an EJB metamodel from a parsed ejb-jar deployment descriptor, with one visit method for
 * each kind of descriptor element. Each visit method reads child text through the inherited DOM
 * helpers and creates model objects through the factory. It attaches them either to the EjbJar
 * taken from the builder's top element or to a bean found by its ejb-name through
 * modelBuilder.modelLookup. The calls must come in order: visitEjbJar first, then the beans and
 * security roles, and only after those the elements that look them up by name (queries,
 * references, permissions, container transactions, relations). handleBean turns every interface
 * method into an EjbOperation, and resolveMethod later selects those operations when it applies
 * permissions, exclusions and transaction attributes. The three verifiers are injected through
 * setters and shared by all visit methods.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.cmp.ForeignKeyRelationRep;
import com.obnefen.eas.api.cmp.JXTableRelationRep;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.ActivationConfigProperty;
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
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.modelbuilder.ModelBuilder;
import com.obnefen.eas.modelbuilder.newverifier.BeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.EntityBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.MessageDrivenBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.SessionBeanVerifier;
import com.obnefen.util.MethodUtil;
import com.obnefen.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

/**
 * Keeps state for the length of a descriptor walk: the current EjbJar and two identity maps that
 * link relation DOM elements to the model objects created for them. Nothing clears the maps, so
 * entries build up when one instance is reused.
 */
public class EJBVisitMethods extends AbstractVisitMethods {
	/**
	 * Assigned in the static initializer at the end of the class, which runs after the lazily
	 * loaded class fields it relies on have been declared.
	 */
	private static final Category log;

	/**
	 * Set only by visitEjbJar; every other visit method adds to it or loads classes through it, so
	 * calling them before visitEjbJar leaves them working on null.
	 */
	protected EjbJar ejbJar;
	/**
	 * The verifiers start out null and are filled only by the setters below;
	 * visitContainerTransaction calls all three for every matched operation, so all must be set
	 * even for a jar without that bean kind.
	 */
	protected SessionBeanVerifier sessionBeanVerifier;
	protected EntityBeanVerifier entityBeanVerifier;
	protected MessageDrivenBeanVerifier messageDrivenBeanVerifier;

	/**
	 * Only passes the factory and builder up; the EjbJar and the verifiers are set later, by
	 * visitEjbJar and the setters.
	 */
	public EJBVisitMethods(MetaModelFactory factory, ModelBuilder modelBuilder) {
		super(factory, modelBuilder);
	}

	/**
	 * Returns null until visitEjbJar has run; the visit methods use it as the class loader for
	 * every class named in the descriptor.
	 */
	public EjbJar getEjbJar() {
		return ejbJar;
	}

	// --------------------------------------------------------------------------------
	// ********** handler methods ****************
	// --------------------------------------------------------------------------------

	// ------------------------------------------------------------
	// Ejb-Jar
	// ------------------------------------------------------------
	public void visitEjbJar(Element elm) {
		// The builder's top element has to be an EjbJar, otherwise this cast throws
		// ClassCastException.
		ejbJar = (EjbJar)getTop();
		ejbJar.setDescription(getTextChild(elm, "description"));
		ejbJar.setName(getTextChild(elm, "display-name"));
		ejbJar.setSmallIcon(getTextChild(elm, "small-icon"));
		ejbJar.setLargeIcon(getTextChild(elm, "large-icon"));
		ejbJar.setEjbClientJar(getTextChild(elm, "ejb-client-jar"));

		// Find specification version from DOCTYPE declaration: for "-//Example//DTD Beans 2.0//EN"
		// it is "2.0". "2.1" is used when the descriptor has no DOCTYPE.
		String version = getSpecVersion(elm, "2.1");
		ejbJar.setSpecVersion(version);
		if(log.isDebugEnabled())
			log.debug("Spec. version: \"" + version +"\"");

	}

	// --------------------------------------------------------------------------------
	// ********* end of ejb-jar visitor methods ****************
	// --------------------------------------------------------------------------------
	// ------------------------------------------------------------
	// Session beans
	// ------------------------------------------------------------
	public void visitSession(Element elm) {
		EjbSessionComponent session;

		// The constant is the receiver of equals, so a missing session-type falls through to the
		// error branch instead of throwing.
		if(EjbSessionComponent.SESSION_TYPE_STATEFUL.equals(getTextChild(elm, "session-type"))) {
			session = factory.createEjbStatefulSessionComponent();
		}
		else if(EjbSessionComponent.SESSION_TYPE_STATELESS.equals(getTextChild(elm, "session-type"))) {
			session = factory.createEjbStatelessSessionComponent();
			// Only stateless beans look at service-endpoint; handleBean later turns the endpoint's
			// methods into remote business operations.
			String sei = getTextChildTrim(elm, "service-endpoint");

			if(sei != null) {
				((EjbStatelessSessionComponent)session).setServiceEndpointClass(getEjbJar().loadClass(sei));
			}
		}
		else {
			log.error("Bean \"" + getTextChild(elm, "ejb-name")
					+ "\": <session-type> not recognized. Must be either \""
					+ EjbSessionComponent.SESSION_TYPE_STATEFUL + "\" or \""
					+ EjbSessionComponent.SESSION_TYPE_STATELESS + "\"");
			// An unrecognised bean is never added to the model, so later lookups by its ejb-name
			// (references, permissions, transactions) will not find it.
			return;
		}

		// Add bean to meta model
		ejbJar.addModelElement(session);

		// Basic data
		session.setName(getTextChild(elm, "ejb-name"));
		// The bean was already added to the jar, just before this point, so the name set here is
		// what getEjbComponentByName matches on.
		session.setDisplayName(getTextChild(elm, "display-name"));
		session.setDescription(getTextChild(elm, "description"));

		// Transaction
		session.setTransactionType(getTextChild(elm, "transaction-type"));
		String tScope = getTextChild(elm, "transaction-scope");

		// A missing or empty transaction-scope defaults to distributed; the entity and
		// message-driven visitors follow the same rule.
		if((tScope == null) || tScope.equals("")) {
			tScope = EjbComponent.TX_SCOPE_DISTRIBUTED;
		}
		session.setTransactionScope(tScope);

		// Load Class definitions
		String ejbClassName = getTextChild(elm, "ejb-class");

		// The implementation class is required: handleEjbTimeoutOperation throws
		// IllegalStateException when it is null.
		session.setImplementationClass(getEjbJar().loadClass(ejbClassName));

		// Interfaces
		String remote = getTextChild(elm, "remote");

		// Each interface is optional and loaded only when named; handleBean treats a null
		// interface as having no methods.
		if(remote != null) {
			session.setRemoteInterfaceClass(getEjbJar().loadClass(remote));
		}

		String home = getTextChild(elm, "home");

		if(home != null) {
			session.setHomeInterfaceClass(getEjbJar().loadClass(home));
		}

		String local = getTextChild(elm, "local");

		if(local != null) {
			session.setLocalInterfaceClass(getEjbJar().loadClass(local));
		}

		String localHome = getTextChild(elm, "local-home");

		if(localHome != null) {
			session.setLocalHomeInterfaceClass(getEjbJar().loadClass(localHome));
		}

		// Verify general stuff
		sessionBeanVerifier.verifyGeneralSettings(session);
		// Verification runs only after all classes are set, because it checks the loaded interface
		// and implementation classes.
		sessionBeanVerifier.verifyTransactionTypeSettings(session);

		// Must come after setImplementationClass; it adds an ejbTimeout operation only when the
		// bean class implements javax.ejb.TimedObject.
		handleEjbTimeoutOperation(session, sessionBeanVerifier);

		// Builds the operations from the interfaces set above, which is why it runs after every
		// interface class is loaded.
		handleBean(session);
	}

	/**
	 * Creates a bean-managed or container-managed entity. For CMP beans it also works out the CMP
	 * version, the CMP fields and the primary key, and it builds a table layout whose primary key
	 * references those fields.
	 */
	public void visitEntity(Element elm) {
		String name;

		name = getTextChild(elm, "ejb-name");
		if(log.isDebugEnabled())
			log.debug("Visiting " + name);

		EjbEntityComponent entity;
		// A missing or unrecognised persistence-type gives a bean-managed entity, after a warning.
		if(EjbEntityComponent.PERSISTENCE_TYPE_BEAN.equals(getTextChild(elm, "persistence-type"))) {
			entity = factory.createEjbBmpEntityComponent();
		}
		else if(EjbEntityComponent.PERSISTENCE_TYPE_CONTAINER.equals(getTextChild(elm, "persistence-type"))) {
			EjbCmpEntityComponent e = factory.createEjbCmpEntityComponent();

			entity = e;

			String asn = getTextChild(elm, "abstract-schema-name");

			if(asn == null) {
				// The default abstract schema name is the text after the last dot of the ejb-name:
				// "shop.Order" gives "Order". With no dot, lastIndexOf returns -1, so substring(0)
				// keeps the whole name.
				asn = name.substring(name.lastIndexOf(".") + 1);
			}
			e.setAbstractSchemaName(asn);
		}
		else {
			log.warn("Unexpected persistence type: \"" + getTextChild(elm, "persistence-type")
					+ "\", defaulting to bean managed");
			entity = factory.createEjbBmpEntityComponent();
		}

		// Add bean to meta model
		ejbJar.addModelElement(entity);
		if(log.isDebugEnabled())
			log.debug("Component name: " + name);
		entity.setName(name);
		entity.setDisplayName(getTextChild(elm, "display-name"));
		entity.setDescription(getTextChild(elm, "description"));
		String tScope = getTextChild(elm, "transaction-scope");

		if((tScope == null) || tScope.equals("")) {
			tScope = EjbComponent.TX_SCOPE_DISTRIBUTED;
		}
		entity.setTransactionScope(tScope);

		String reentrantAttr = getTextChild(elm, "reentrant");

		// Only the text "true", in any case, makes the bean reentrant; a missing element or values
		// such as "yes" leave it non-reentrant.
		entity.setReentrant((reentrantAttr != null) && reentrantAttr.equalsIgnoreCase("true"));

		// Load Class definitions
		String ejbClassName = getTextChild(elm, "ejb-class");

		entity.setImplementationClass(getEjbJar().loadClass(ejbClassName));

		// Interfaces
		String remote = getTextChild(elm, "remote");

		if(remote != null) {
			entity.setRemoteInterfaceClass(getEjbJar().loadClass(remote));
		}

		String home = getTextChild(elm, "home");

		if(home != null) {
			entity.setHomeInterfaceClass(getEjbJar().loadClass(home));
		}

		String local = getTextChild(elm, "local");

		if(local != null) {
			entity.setLocalInterfaceClass(getEjbJar().loadClass(local));
		}

		String localHome = getTextChild(elm, "local-home");

		if(localHome != null) {
			entity.setLocalHomeInterfaceClass(getEjbJar().loadClass(localHome));
		}

		// Primary key class
		Class primaryKeyClass = getEjbJar().loadClass(getTextChild(elm, "prim-key-class"));

		entity.setPrimarykeyClass(primaryKeyClass);

		// Verify general properties
		entityBeanVerifier.verifyGeneralSettings(entity);
		// Persistence settings are checked after the primary key class is set, because they depend
		// on it.
		entityBeanVerifier.verifyPersistenceSettings(entity);

		handleEjbTimeoutOperation(entity, entityBeanVerifier);

		// The operations come from the interfaces alone; the CMP processing below does not depend
		// on them.
		handleBean(entity);

		// CMP entity beans: work on their CMP field definitions
		if(entity instanceof EjbCmpEntityComponent) {
			EjbCmpEntityComponent cmpEntity = (EjbCmpEntityComponent)entity;
			String cmpVersion;

			// A cmp-version element, when present, decides the version outright and is interned
			// below.
			cmpVersion = getTextChild(elm, "cmp-version");

			// With a non-empty version attribute on the root element, cmpVersion stays null, and
			// handleCmpField treats null like any version other than 1.x. Without that attribute
			// the DOCTYPE public id, or lacking one its system id, decides: containing "2." or "2_" gives version 2, anything
			// else version 1. This path expects a DOCTYPE to be present.
			if(cmpVersion == null) {
				Element ejbJarElm = elm.getOwnerDocument().getDocumentElement();
				// DOM getAttribute returns an empty string for an absent attribute, so the length
				// test covers both a missing and an empty version.
				String version = ejbJarElm.getAttribute("version");

				if((version == null) || (version.length() == 0)) {
					// Find specification version from DOCTYPE declaration

					DocumentType docType = elm.getOwnerDocument().getDoctype();
					// The public id wins over the system id. For example, a public id ending in
					// "Beans 2.0//EN" contains "2." and gives CMP_VERSION_2; one mentioning only
					// "1.1" gives CMP_VERSION_1.
					version = docType.getPublicId() != null ? docType.getPublicId() : docType.getSystemId();
					if((version.indexOf("2.") == -1) && (version.indexOf("2_") == -1)) {
						cmpVersion = EjbCmpEntityComponent.CMP_VERSION_1;
					}
					else {
						cmpVersion = EjbCmpEntityComponent.CMP_VERSION_2;
					}
				}
			}
			else {
				// Interning makes the value the same instance as any equal string constant;
				// handleCmpField compares it with equals.
				cmpVersion = cmpVersion.intern();
			}

			if(log.isDebugEnabled())
				log.debug("CMP version: " + cmpVersion);

			cmpEntity.setCMPVersion(cmpVersion);

			// Turns false only when a declared key field is missing or has the wrong type; then no
			// table layout is built for the bean.
			boolean primkeyOk = true;

			// Collect CMP Fields for use in setting up primary key
			boolean autoPK = false;

			// handleCmpField adds every field to the entity; this map only indexes them by name
			// for the key lookups, and a repeated field name replaces the earlier map entry.
			Element[] cmpFieldElms = getChildren(elm, "cmp-field");
			HashMap cmpFields = new HashMap();

			for(int i = 0; i < cmpFieldElms.length; i++) {
				CMPField field = handleCmpField(cmpFieldElms[i], cmpVersion);

				cmpFields.put(field.getName(), field);
			}

			String primkeyFieldName = getTextChild(elm, "primkey-field");

			if(log.isDebugEnabled())
				log.debug("primkey-field: " + primkeyFieldName);
			// A non-empty primkey-field means a simple key made of one named CMP field.
			if((primkeyFieldName != null) && (primkeyFieldName.length() > 0)) {
				if(log.isDebugEnabled()) {
					log.debug("Simple primary key, field \"" + primkeyFieldName + "\"");
				}
				CMPField[] pkey = new CMPField[1];

				// An unknown field name records an error but still stores the null entry;
				// primkeyOk is now false, so the table-building step is skipped.
				pkey[0] = (CMPField)cmpFields.get(primkeyFieldName);
				if(pkey[0] == null) {
					entityBeanVerifier.addError("No CMP field matching primkey-field \""
							+ primkeyFieldName + "\"", cmpEntity);
					primkeyOk = false;
				}
				else if(!primaryKeyClass.equals(pkey[0].getType())) {
					entityBeanVerifier.addError(
							"Type of PK field does not match declared type (" + primaryKeyClass + "/"
									+ pkey[0].getType() + ")", cmpEntity);
					primkeyOk = false;
				}
				// The key is stored even when it failed a check, so the entity always carries the
				// key that was declared.
				cmpEntity.setPrimaryKey(pkey);
				cmpEntity.setPrimaryKeyIsSimple(true);
			}
			else if(primaryKeyClass != null) {
				// java.lang.Object as the primary key class means no declared key field; any other
				// class is treated as a compound key described by its fields.
				if(primaryKeyClass != (objectClass != null ? objectClass : (objectClass = _load("java.lang.Object")))) {
					// Complex primary key specifed via primary key class

					Field[] pkFields = primaryKeyClass.getFields();
					CMPField[] pkey = new CMPField[pkFields.length];

					for(int i = 0; i < pkFields.length; i++) {
						if(log.isDebugEnabled())
							log.debug("Complex primary key, field " + i + "/" + pkFields.length + " : "
									+ pkFields[i].getName());
						pkey[i]= (CMPField)cmpFields.get(pkFields[i].getName());

						if(pkey[i] == null) {
							entityBeanVerifier.addError("No CMP field matching primary key class field \""
									+ pkFields[i].getName() + "\"", cmpEntity);
							primkeyOk = false;

							pkey[i] = factory.createCMPField();
							pkey[i].setName(pkFields[i].getName());
							pkey[i].setType(pkFields[i].getType());
						}
						else if(!pkFields[i].getType().equals(pkey[i].getType())) {
							entityBeanVerifier.addError(
									"Type of PK field does not match declared type (" + pkFields[i].getType()
											+ "/" + pkey[i].getType() + ")", cmpEntity);
							primkeyOk = false;
						}
					}
					cmpEntity.setPrimaryKey(pkey);
					cmpEntity.setPrimaryKeyIsSimple(false);
				}
				else {
					// The entity's PK does not correspond to a declared CMPField:
					// an auto generated PK field is used instead
					if(log.isDebugEnabled()) {
						log.debug("Postponed specification of primary key");
					}

					// Tells the table step below to mark the key column auto-increment.
					autoPK = true;

					CMPField autoPkField = factory.createCMPField();

					// Added to the entity so that getCMPFields includes it and it gets its own
					// table column like the declared fields.
					cmpEntity.addModelElement(autoPkField);

					String name2 = "AUTO_PK";

					autoPkField.setName(name2);
					autoPkField.setDescription("Auto generated PK field");
					// The generated key is a primitive int named AUTO_PK, and the entity's key
					// array is set to hold just this one field.
					autoPkField.setType(int.class);
					autoPK = true;

					CMPField[] pkey = new CMPField[1];

					pkey[0] = autoPkField;
					cmpEntity.setPrimaryKey(pkey);
					cmpEntity.setPrimaryKeyIsSimple(true);
				}
			}
			else {
				entityBeanVerifier.addError(
						"Primary key field or type not specified for "
								+ entity.getName(), entity);
			}

			// Builds one table per CMP bean, named after its abstract schema name, with one column
			// per CMP field and a primary key made of the key fields' columns.
			if(primkeyOk) {
				TableLayout table = factory.createTableLayout();

				cmpEntity.addModelElement(table);

				table.setAbstractSchemaName(cmpEntity.getAbstractSchemaName());
				table.setName(cmpEntity.getAbstractSchemaName());

				// Every CMP field also exists as a table column
				CMPField[] cmpFieldList = cmpEntity.getCMPFields();
				Map tableFields = new HashMap();

				for(int i = 0; i < cmpFieldList.length; i++) { // For every CMP field, there exists a
					// corresponding,
					// automatically mapped, table field
					TableField tableField;

					tableField = factory.createTableField();
					tableField.setName(cmpFieldList[i].getName());
					// The mangled name starts out equal to the field name; only the entity's own
					// columns are linked back to their CMP fields here.
					tableField.setMangledName(cmpFieldList[i].getName());
					tableField.setJavaType(cmpFieldList[i].getType());

					table.addModelElement(tableField);
					tableFields.put(tableField.getName(), tableField);
					cmpFieldList[i].addTableField(tableField); // Link the CMP field and this table field
				}

				// Add primary key
				// Fields referenced by name
				TableKey pKey = factory.createTableKey();

				pKey.setTargetTable(table);
				table.setPrimaryKey(pKey);

				// Every key field has a column, because all CMP fields, the key fields among them,
				// got one in the loop above.
				CMPField[] pkey = cmpEntity.getPrimaryKey();

				if(pkey != null) {
					for(int i = 0; i < pkey.length; i++) {
						if(pkey[i] != null) {
							TableField tf = (TableField)tableFields.get(pkey[i].getName());

							if(autoPK) {
								// Only the AUTO_PK column can be marked here, because autoPK is
								// set only on the java.lang.Object path.
								tf.setAutoIncrement(true);
							}
							pKey.addField(tf);
						}
					}
				}

				// Add class instances to the table description
				if(cmpEntity.getPrimaryKeyIsSimple()) {
					// For an auto key the simple key class is java.lang.Object, the declared
					// prim-key-class.
					pKey.setSimplePrimaryKeyClass(primaryKeyClass);
				}
				else {
					pKey.setCompoundPrimaryKeyClass(primaryKeyClass);
				}
			}
		}
	}

	/**
	 * Creates a message-driven bean. Its messaging interface methods become operations, and the
	 * destination type, message selector, acknowledge mode and every activation-config-property
	 * become ActivationConfigProperty elements.
	 */
	public void visitMessageDriven(Element elm) {
		EjbMessageDrivenComponent messageDriven = factory.createEjbMessageDrivenComponent();

		// Add bean to meta model
		ejbJar.addModelElement(messageDriven);

		// Basic data
		messageDriven.setName(getTextChild(elm, "ejb-name"));
		messageDriven.setDisplayName(getTextChild(elm, "display-name"));
		messageDriven.setDescription(getTextChild(elm, "description"));
		messageDriven.setTransactionType(getTextChild(elm, "transaction-type"));

		String tScope = getTextChild(elm, "transaction-scope");

		if(tScope == null || tScope.equals("")) {
			tScope = EjbComponent.TX_SCOPE_DISTRIBUTED;
		}
		messageDriven.setTransactionScope(tScope);

		// messaging type

		String messagingType = getTextChildTrim(elm, "messaging-type");

		// With no messaging-type the interface defaults to javax.jms.MessageListener, loaded once
		// and cached in a static field.
		if(messagingType != null) {
			messageDriven.setMessagingType(getEjbJar().loadClass(messagingType));
		}
		else {
			// Defaults to javax.jms.MessageListener
			messageDriven.setMessagingType(messageListenerClass != null ? messageListenerClass
					: (messageListenerClass = _load("javax.jms.MessageListener"))
					);
		}

		// messageDestinationType or destinationType
		String messageDestinationType = getTextChildTrim(elm, "message-destination-type");

		// Stored as activation property "destinationType"; visitMessageDrivenDestination adds a
		// property with the same name for the older destination element.
		if(messageDestinationType != null && messageDestinationType.length() > 0) {
			ActivationConfigProperty config = factory.createActivationConfigProperty();

			config.setName("destinationType");
			config.setValue(messageDestinationType);
			messageDriven.addModelElement(config);
		}

		// messageDestinationLink
		String messageDestinationLink = getTextChildTrim(elm, "message-destination-link");

		if(messageDestinationLink != null && messageDestinationLink.length() > 0) {
			messageDriven.setMessageDestinationLink(messageDestinationLink);
		}

		// Load Class definitions
		String ejbClassName = getTextChild(elm, "ejb-class");
		// Loaded before the operations are built, because handleEjbTimeoutOperation below needs
		// it.
		Class implClass = getEjbJar().loadClass(ejbClassName);

		messageDriven.setImplementationClass(implClass);

		// messageSelector
		String messageSelector = getTextChild(elm, "message-selector");

		// Only absence is tested here, and the text is not trimmed, so an empty selector element
		// still creates a property.
		if(messageSelector != null) {
			ActivationConfigProperty config = factory.createActivationConfigProperty();

			config.setName("messageSelector");
			config.setValue(messageSelector);
			messageDriven.addModelElement(config);
		}

		// Handle implemented messaging inteface's methods
		Method[] messages = messageDriven.getMessagingType().getMethods();

		for(int j = 0; j < messages.length; j++) {
			EjbOperation op = factory.createEjbOperation();

			op.setName(messages[j].getName());
			// The selector is the same kind of string that resolveMethod compares against
			// method-name and method-params from the descriptor.
			op.setSelector(MethodUtil.createMethodSelector(messages[j]));
			op.setEjbComponent(messageDriven);
			op.setMethod(messages[j]); // Remember method for partial resolution
			messageDriven.addModelElement(op);
		}

		// The timeout operation is added after the messaging operations and is subject to the same
		// TimedObject test as for other beans.
		handleEjbTimeoutOperation(messageDriven, messageDrivenBeanVerifier);

		// acknowledgeMode
		String ackMode = getTextChildTrim(elm, "acknowledge-mode");

		if(ackMode != null) {
			ActivationConfigProperty config = factory.createActivationConfigProperty();

			config.setName("acknowledgeMode");
			config.setValue(ackMode);
			messageDriven.addModelElement(config);
		}

		// activation-config
		Element activationConfig = getChild(elm, "activation-config");

		// Generic activation properties are added in document order after the properties derived
		// from dedicated elements, with names and values trimmed.
		if(activationConfig != null) {
			Element[] configElms = getChildren(activationConfig, "activation-config-property");

			for(int i = 0; i < configElms.length; i++) {
				Element configEleElm = configElms[i];
				ActivationConfigProperty config = factory.createActivationConfigProperty();

				config.setName(getTextChildTrim(configEleElm, "activation-config-property-name"));
				config.setValue(getTextChildTrim(configEleElm, "activation-config-property-value"));
				messageDriven.addModelElement(config);
			}
		}

		// Verify general properties
		messageDrivenBeanVerifier.verifyGeneralSettings(messageDriven);
		// Verification runs last, after every operation and property has been attached.
		messageDrivenBeanVerifier.verifyTransactionTypeSettings(messageDriven);
	}

	/**
	 * This method handles definition of security-identity, which is done later in the file so a lookup is necessary
	 */
	public void visitSecurityIdentity(Element elm) {
		// The parent of security-identity is the bean element, and its ejb-name finds the bean,
		// which must already have been visited. Only a run-as child has any effect.
		String parentName = getTextChild(getParent(elm), "ejb-name");
		EjbComponent ejbComp = getEjbComponentByName(parentName);
		Element runAsSpecifiedId = getChild(elm, "run-as");

		if(runAsSpecifiedId != null) {
			String runAsId = getTextChild(runAsSpecifiedId, "role-name");
			// Security roles must already be in the model; an unknown role is logged and the bean
			// keeps no run-as identity.
			SecurityRole runAsIdentity = getSecurityRoleByName(runAsId);

			if(runAsIdentity == null) {
				log.error("No security-role matching role-name \"" + runAsId
						+ "\" used in security-identity");
			}
			else {
				ejbComp.setRunAsIdentity(runAsIdentity);
			}
		}
	}

	/**
	 * Adds a query to the CMP entity named by the parent element, which must already be in the
	 * model, and ties the query to its finder or select method.
	 */
	public void visitQuery(Element elm) {
		Query query = factory.createQuery();
		Element parent = getParent(elm);
		EjbCmpEntityComponent entity = getEjbCmpEntityComponentByName(getTextChild(parent, "ejb-name"));

		entity.addModelElement(query);
		query.setDescription(getTextChild(elm, "description"));
		query.setEJBQLExpression(getTextChild(elm, "ejb-ql"));

		String resultType = getTextChild(elm, "result-type-mapping");

		// Only "Remote", in any case, gives a remote result type; a missing element or any other
		// value means local.
		if(resultType != null && resultType.equalsIgnoreCase("Remote")) {
			query.setResultTypeLocal(false);
		}
		else {
			query.setResultTypeLocal(true);
		}

		// Extract the signature needed to tag, by some means, the right field
		Element method = getChild(elm, "query-method");
		String name = getTextChild(method, "method-name");
		Element methodParams = getChild(method, "method-params");
		String[] argNames = getTextChildren(methodParams, "method-param");
		// The selector serves as both signature and name, in the same form that resolveMethod
		// compares against operation selectors.
		String signature = MethodUtil.createMethodSelector(name, argNames);

		query.setSignature(signature);
		query.setName(signature);

		// Locate Method descriptor
		if(name.startsWith("find")) {
			// Finders are looked up on the remote home first and then on the local home; if
			// neither resolves, a warning is logged and the query method is null.
			Class home = entity.getHomeInterfaceClass();
			Class localHome = entity.getLocalHomeInterfaceClass();
			Method m = null;

			if(home != null) {
				m = ejbJar.resolveMethod(home.getName(), name, argNames);
			}

			if(m == null) {
				if(localHome != null) {
					m = ejbJar.resolveMethod(localHome.getName(), name, argNames);
				}
			}

			if(m == null) {
				log.warn("Could not locate method " + signature + " on " + (home != null ? home.getName() : null) + "/"
						+ (localHome != null ? localHome.getName() : null));
			}
			query.setQueryMethod(m);
		}
		else if(name.startsWith("ejbSelect")) {
			// Select methods live on the implementation class rather than a home interface.
			Method m = ejbJar.resolveMethod(entity.getImplementationClass().getName(), name, argNames);

			query.setQueryMethod(m);
		}
		else {
			// A name with neither prefix leaves the query with no method, after this error.
			log.error("method-name in query-method definition must start with \"find\" or \"ejbSelect\", was: \""
					+ name + "\"");
		}
	}

	/**
	 * An unchecked permission flags every matched operation as unchecked. Otherwise each declared
	 * role is looked up and added to every operation matched by each method element; unknown roles
	 * are logged and skipped.
	 */
	public void visitMethodPermission(Element elm) {
		Element[] methodElm = getChildren(elm, "method");
		boolean allMethodsUnchecked = getChild(elm, "unchecked") != null;

		if(allMethodsUnchecked) {
			for(int i = 0; i < methodElm.length; i++) {
				EjbOperation[] ops = resolveMethod(methodElm[i], null);

				if(ops != null) {
					for(int j = 0; j < ops.length; j++) {
						ops[j].setUnchecked(true);
					}
				}
			}
		}
		else {
			String[] roleName = getTextChildren(elm, "role-name");

			for(int i = 0; i < roleName.length; i++) {
				SecurityRole role = getSecurityRoleByName(roleName[i]);

				if(role != null) {
					for(int j = 0; j < methodElm.length; j++) {
						// Resolution is repeated for each role: two roles and three method
						// elements give six resolveMethod calls over the same operations.
						EjbOperation[] ops = resolveMethod(methodElm[j], null);

						if(ops != null) {
							for(int k = 0; k < ops.length; k++) {
								ops[k].addSecurityRole(role);
							}
						}
					}
				}
				else {
					log.error("No security-role matching role-name \"" + roleName[i]
							+ "\" used in method-permission");
				}
			}
		}
	}

	/**
	 * Every operation matched by a method element is flagged excluded; an unknown bean gives null
	 * and that element is skipped.
	 */
	public void visitExcludeList(Element elm) {
		Element[] methodElm = getChildren(elm, "method");

		for(int i = 0; i < methodElm.length; i++) {
			EjbOperation[] ops = resolveMethod(methodElm[i], null);

			if(ops != null) {
				for(int j = 0; j < ops.length; j++) {
					ops[j].setExcluded(true);
				}
			}
		}
	}

	/**
	 * Sets the trans-attribute on every operation matched by each method element, passes each
	 * operation to all verifiers, and warns when an element matches nothing.
	 */
	public void visitContainerTransaction(Element elm) {
		String transAttr = getTextChild(elm, "trans-attribute");
		Element[] methodElm = getChildren(elm, "method");

		for(int i = 0; i < methodElm.length; i++) {
			// True when a concrete name is given; it only controls whether a skipped create
			// operation causes a warning.
			final boolean explicitMethod = !"*".equals(getTextChild(methodElm[i], "method-name"));
			// For session beans, create and remove operations never receive a transaction
			// attribute; with method-name "*" they are skipped silently, and only a create named
			// explicitly causes a warning.
			EjbOperation[] ops = resolveMethod(methodElm[i], new Predicate() {
				public boolean eval(Object arg) {
					EjbOperation op = (EjbOperation)arg;

					if(op.getEjbComponent() instanceof EjbSessionComponent) {
						// Don't allow create/remove nuking for session beans
						if(op.isCreateOperation() || op.isRemoveOperation()) {
							if(op.isCreateOperation() && explicitMethod) {
								log.warn("Ignoring operation \"" + op.getName() + "\" in "
										+ "container-transaction element " + "for session component \""
										+ op.getEjbComponent().getName() + "\"");
							}
							return false;
						}
					}
					return true;
				}

				public Class baseType() {
					return ejbOperationClass != null ? ejbOperationClass
							: (ejbOperationClass = _load("com.obnefen.eas.api.metamodel.EjbOperation"));
				}
			});

			// Null means the bean is unknown. This method element is skipped and the remaining
			// method elements of this container-transaction are still processed.
			if(ops == null)
				continue;
			// An empty result, rather than null, means the bean exists but no operation matched
			// name, parameters and interface.
			if(ops.length == 0) {
				log.warn("no matching method(s) for container-transaction "
						+ getTextChild(methodElm[i], "method-name") + " on "
						+ getTextChild(methodElm[i], "ejb-name") + " interface "
						+ getTextChild(methodElm[i], "method-intf"));
			}

			for(int j = 0; j < ops.length; j++) {
				ops[j].setTransactionAttribute(transAttr);

				// Every operation goes to all three verifiers whatever its bean kind.
				sessionBeanVerifier.verifyContainerTransaction(ops[j]);
				entityBeanVerifier.verifyContainerTransaction(ops[j]);
				messageDrivenBeanVerifier.verifyContainerTransaction(ops[j]);
			}
		}
	}

	/**
	 * Maps each ejb-relation DOM element to its EjbRelation; createEjbRelationshipRole finds its
	 * relation through the role element's parent, so the entry must exist before roles are
	 * created.
	 */
	HashMap element2ejbRelation = new HashMap();

	public void visitEjbRelation(Element elm) {
		EjbRelation ejbRelation = factory.createEjbRelation();

		ejbJar.addModelElement(ejbRelation);
		ejbRelation.setName(getTextChild(elm, "ejb-relation-name"));
		ejbRelation.setDescription(getTextChild(elm, "description"));

		element2ejbRelation.put(elm, ejbRelation);
		// Both roles go into the relation before either is visited, so that each finds its opposite.
		Element[] roles = getChildren(elm, "ejb-relationship-role");
		for(int i = 0; i < roles.length; i++)
			element2ejbRelationshipRole.put(roles[i], createEjbRelationshipRole(roles[i]));
	}

	/** Maps each ejb-relationship-role DOM element to the role visitEjbRelation made of it. */
	HashMap element2ejbRelationshipRole = new HashMap();

	/**
	 * Builds one role inside the relation that belongs to the parent element and registers it on
	 * the source bean; the named source must be a CMP entity that is already in the model.
	 */
	protected EjbRelationshipRole createEjbRelationshipRole(Element elm) {
		EjbRelation rel = (EjbRelation)element2ejbRelation.get(getParent(elm));
		if(log.isDebugEnabled())
			log.debug("Parent ejbRelation: " + rel);
		EjbRelationshipRole role = factory.createEjbRelationshipRole();

		rel.addModelElement(role);

		role.setName(getTextChild(elm, "ejb-relationship-role-name"));
		role.setDescription(getTextChild(elm, "description"));
		// Cascade delete depends only on whether the element is present, not on its content.
		role.setCascadeDelete(getPresenseChild(elm, "cascade-delete"));
		role.setMultiplicity(getTextChild(elm, "multiplicity"));

		// A role without cmr-field has no navigable field; a field type is loaded only when the
		// text is non-empty.
		Element cmrField = getChild(elm, "cmr-field");

		if(cmrField != null) {
			role.setFieldName(getTextChild(cmrField, "cmr-field-name"));

			String fieldType = getTextChild(cmrField, "cmr-field-type");

			if(fieldType != null && fieldType.length() > 0) {
				role.setFieldType(getEjbJar().loadClass(fieldType));
			}
		}

		Element srcSpec = getChild(elm, "relationship-role-source");
		String ejbName = getTextChild(srcSpec, "ejb-name");
		EjbCmpEntityComponent cmpBean = getEjbCmpEntityComponentByName(ejbName);

		// Links both ways, so the bean lists its roles and the role knows its source table through
		// getRoleSource.
		cmpBean.addEjbRelationshipRole(role);
		role.setRoleSource(cmpBean);
		return role;
	}

	/**
	 * Picks how a relation is stored and adds the matching table keys. The role must have been
	 * created by visitEjbRelation, since it comes from the element map.
	 */
	public void visitEjbRelationshipRole(Element elm) {
		final EjbRelationshipRole role = (EjbRelationshipRole)element2ejbRelationshipRole.get(elm);
		EjbRelation rel = (EjbRelation)role.getOwner();

		// If this is the second bean in a relation, set representation
		// (relation value objects exist at the sides of the relation)
		EjbRelationshipRole other = role.getOppositeRole();
		if(other == null) {
			// The fallback accepts any other role in the same relation, which is the opposite role
			// when the relation has exactly two roles.
			other = (EjbRelationshipRole)modelBuilder.modelLookup(new Predicate() {
				public boolean eval(Object arg) {
					if(arg instanceof EjbRelationshipRole && arg != role) {
						return true;
					}
					return false;
				}

				public Class baseType() {
					return ejbRelationshipRoleClass != null ? ejbRelationshipRoleClass
							: (ejbRelationshipRoleClass = _load("com.obnefen.eas.api.metamodel.EjbRelationshipRole"));
				}
			}, rel);
			if(other == null) {
				log.error("\"other\" role not defined!");
				return;
			}
		}
		// The first role visited sets the representation for both; the second sees it already set
		// and only adds keys. For Order "One" and LineItem "Many", Order gets "none" and LineItem
		// "foreignKey", so LineItem's table gets columns for Order's key.
		if(role.getRepresentation() == null) {
			// The first role visited sets both representations, as both multiplicities are known.
			// Multiplicities are compared ignoring case; any other combination leaves both unset.
			if(log.isDebugEnabled()) {
				log.debug("Initializing second role,  " + role.getMultiplicity() + " to " + other.getMultiplicity());
			}

			// High multiplicities at each end: many-to-many, use a junction
			// table.
			if(role.getMultiplicity().equalsIgnoreCase(EjbRelationshipRole.MULTIPLICITY_MANY)
					&& other.getMultiplicity().equalsIgnoreCase(EjbRelationshipRole.MULTIPLICITY_MANY)) {
				role.setRepresentation("junctionTable");
				other.setRepresentation("junctionTable");
			}
			else if(role.getMultiplicity().equalsIgnoreCase(EjbRelationshipRole.MULTIPLICITY_ONE)
					&& other.getMultiplicity().equalsIgnoreCase(EjbRelationshipRole.MULTIPLICITY_MANY)) {
				role.setRepresentation("none");
				other.setRepresentation("foreignKey");
			}
			else if(role.getMultiplicity().equalsIgnoreCase(EjbRelationshipRole.MULTIPLICITY_MANY)
					&& other.getMultiplicity().equalsIgnoreCase(EjbRelationshipRole.MULTIPLICITY_ONE)) {
				role.setRepresentation("foreignKey");
				other.setRepresentation("none");
			}
			else if(role.getMultiplicity().equalsIgnoreCase(EjbRelationshipRole.MULTIPLICITY_ONE)
					&& other.getMultiplicity().equalsIgnoreCase(EjbRelationshipRole.MULTIPLICITY_ONE)) {
				role.setRepresentation("foreignKey"); // Arbitrarily, source is
				// responsible for
				// establishing the
				// relation
				other.setRepresentation("none");
			}
		}

		// Describe how this relation is persisted. This may incur the addition of
		// a foreign key if the relation is a many-to-... or a ...-to-many

		EjbCmpEntityComponent source = role.getRoleSource();
		EjbCmpEntityComponent destination = other.getRoleSource();

		// The opposite role's source is needed because its key is copied into the foreign key or
		// the junction table.
		if(destination == null) {
			log.error("Unknown relation destination for " + source.getName() + ", role " + role.getName());
			return;
		}

		if(log.isDebugEnabled())
			log.debug("Role " + role.getName() + " (" + source.getName() + ") has multiplicity '"+ role.getMultiplicity()
				+ "', destination role " + other.getName() + " (" + destination.getName() + ") has multiplicity '"
				+ other.getMultiplicity() + "', role rep.: "+ role.getRepresentation());

		// Only the role marked foreignKey adds columns, to its own source table, referencing the
		// destination's primary key; the "none" side adds nothing.
		if(role.getRepresentation() == "foreignKey") {
			// Adding a ForeignKeyRelationRep
			ForeignKeyRelationRep representation = factory.createForeignKeyRelationRep();

			rel.addModelElement(representation);
			TableKey key = createForeignKey(source.getTableLayout(), destination);

			representation.setTableKey(key);
		}
		else if(role.getRepresentation() == "junctionTable" && rel.getRepresentation() == null) {
			JXTableRelationRep representation = factory.createJXTableRelationRep();

			rel.addModelElement(representation);

			// Add new table
			TableLayout jxTable = factory.createTableLayout();

			// Tables ORDER and PRODUCT with fields products and orders give
			// "ORDER_products_orders_PRODUCT".
			jxTable.setName(source.getTableLayout().getName() + "_" + role.getFieldName() + "_" + other.getFieldName() + "_" + destination.getTableLayout().getName());
			representation.addModelElement(jxTable);

			// Each key copies its target's primary key columns into the junction table, source
			// first, then destination.
			TableKey key1 = createForeignKey(jxTable, source); // Fields are added to table
			TableKey key2 = createForeignKey(jxTable, destination); // Fields are added to table

			representation.setTableKeys(new TableKey[]
			{ key1, key2 });
		}
	}

	/**
	 * Copies each primary key field of the target as a new column of the given table, groups the
	 * copies into a key that references the target's table, and copies the target's key class
	 * references. The target needs a table layout, which visitEntity builds only when its key
	 * checked out.
	 */
	protected TableKey createForeignKey(final TableLayout table, EjbCmpEntityComponent target) {
		// Establish table key
		CMPField[] srcPKey = target.getPrimaryKey();

		// An empty key is only logged; the returned key then has no fields.
		if(srcPKey.length == 0) {
			log.error("No primary key for CMP entity component \"" + target.getName() + "\"");
		}

		TableKey key = factory.createTableKey();

		// The key belongs to the referencing table, while its target table is the referenced
		// entity's layout.
		table.addModelElement(key);
		key.setTargetTable(target.getTableLayout());

		for(int i = 0; i < srcPKey.length; i++) {
			if(log.isDebugEnabled())
				log.debug("Adding field " + srcPKey[i].getName() + ": " + srcPKey[i].getType().getName() + " to "
					+ table.getName());

			TableField tableField = factory.createTableField();

			tableField.setName(srcPKey[i].getName());
			tableField.setJavaType(srcPKey[i].getType());
			table.addModelElement(tableField);
			key.addField(tableField);
		}

		// Add class instances to the table description
		TableKey tPKey = target.getTableLayout().getPrimaryKey();

		key.setSimplePrimaryKeyClass(tPKey.getSimplePrimaryKeyClass());
		key.setCompoundPrimaryKeyClass(tPKey.getCompoundPrimaryKeyClass());

		return key;
	}

	// Application components _look up_ component references.
	// ejb-refs: links EJB references, javax.ejb.EJBHome or javax.ejb.EJBObject
	// during JNDI lookup.
	// The link is named; home type, remote type & link is specified
	// res-refs: Resource references. links resource manager connection factory
	// references within the context of an environment.
	// Uses a JNDI name.
	// Also specified is default authentication & sharing scope
	// ...says nothing about the manager being used!

	public void visitResourceRef(Element elm) {
		// Attaches a resource reference to the bean named by the parent element, which must
		// already be in the model.
		ResourceReference resource = factory.createResourceReference();

		String parentsEjbName = getTextChild(getParent(elm), "ejb-name");

		getEjbComponentByName(parentsEjbName.intern()).addModelElement(resource);

		// Name, type, authorization and sharing scope are trimmed; the description is kept as
		// written.
		resource.setName(getTextChildTrim(elm, "res-ref-name"));
		resource.setDescription(getTextChild(elm, "description"));
		resource.setType(getTextChildTrim(elm, "res-type"));
		resource.setAuthorization(getTextChildTrim(elm, "res-auth"));
		resource.setSharingScope(getTextChildTrim(elm, "res-sharing-scope"));
	}

	/**
	 * Roles must be visited before permissions, run-as and role references, because those find
	 * roles by name through the model.
	 */
	public void visitSecurityRole(Element elm) {
		SecurityRole role = factory.createSecurityRole();

		ejbJar.addModelElement(role);
		role.setName(getTextChild(elm, "role-name"));
		if(log.isDebugEnabled())
			log.debug("Added SecurityRole " + role.getName());
		role.setDescription(getTextChild(elm, "description"));
	}

	/**
	 * Maps the role name used in the bean's code to the declared role named by role-link; an
	 * undeclared role-link is logged and no mapping is added.
	 */
	public void visitSecurityRoleRef(Element elm) {
		String parentName = getTextChild(getParent(elm), "ejb-name");
		EjbComponent ejbComp = getEjbComponentByName(parentName);
		SecurityRole roleLink = getSecurityRoleByName(getTextChild(elm, "role-link"));

		if(roleLink == null) {
			log.error("Undeclared security role \"" + getTextChild(elm, "role-link") + "\" used in security-role-ref");
		}
		else {
			ejbComp.addSecurityRoleMapping(getTextChild(elm, "role-name"), roleLink);
		}
	}

	/**
	 * Handles the older message-driven-destination element by turning its values into the same
	 * activation properties that visitMessageDriven creates; the parent bean must be
	 * message-driven, or the cast fails.
	 */
	public void visitMessageDrivenDestination(Element elm) {
		String parentName = getTextChild(getParent(elm), "ejb-name");
		EjbMessageDrivenComponent comp = (EjbMessageDrivenComponent)getEjbComponentByName(parentName);
		String destType = getTextChildTrim(elm, "destination-type");

		if(destType != null) {
			ActivationConfigProperty config = factory.createActivationConfigProperty();

			config.setName("destinationType");
			config.setValue(destType);
			comp.addModelElement(config);
		}

		// Don't know whether a <subscription-durability> is ever used...
		String duration = getTextChildTrim(elm, "subscription-durability");

		if(duration != null) {
			ActivationConfigProperty config = factory.createActivationConfigProperty();

			config.setName("subscriptionDurability");
			config.setValue(duration);
			comp.addModelElement(config);
		}
	}

	/**
	 * A resource environment reference is stored as a ResourceReference with only name, type and
	 * description set.
	 */
	public void visitResourceEnvRef(Element elm) {
		ResourceReference resource = factory.createResourceReference();

		String parentName = getTextChild(getParent(elm), "ejb-name");

		getEjbComponentByName(parentName).addModelElement(resource);
		resource.setDescription(getTextChild(elm, "description"));
		resource.setName(getTextChildTrim(elm, "resource-env-ref-name").intern());
		resource.setType(getTextChildTrim(elm, "resource-env-ref-type"));
	}

	/**
	 * The entry's type and value are kept as descriptor text and not converted.
	 */
	public void visitEnvEntry(Element elm) {
		EnvironmentEntry entry = factory.createEnvironmentEntry();
		String parentName = getTextChild(getParent(elm), "ejb-name");

		getEjbComponentByName(parentName).addModelElement(entry);
		entry.setName(getTextChild(elm, "env-entry-name"));
		entry.setDescription(getTextChild(elm, "description"));
		entry.setType(getTextChild(elm, "env-entry-type"));
		entry.setValue(getTextChild(elm, "env-entry-value"));
	}

	/**
	 * Remote references record home and remote interface names, not classes; setLocal(false) tells
	 * them apart from ejb-local-ref.
	 */
	public void visitEjbRef(Element elm) {
		EjbReference ref = factory.createEjbReference();
		String parentName = getTextChild(getParent(elm), "ejb-name");

		getEjbComponentByName(parentName).addModelElement(ref);
		ref.setLocal(false);
		ref.setName(getTextChild(elm, "ejb-ref-name"));
		ref.setDescription(getTextChild(elm, "description"));
		ref.setType(getTextChild(elm, "ejb-ref-type"));
		ref.setHomeName(getTextChild(elm, "home"));
		ref.setRemoteName(getTextChild(elm, "remote"));
		ref.setEjbLinkName(getTextChild(elm, "ejb-link"));
	}

	/**
	 * Same as visitEjbRef but records local-home and local names and marks the reference local.
	 */
	public void visitEjbLocalRef(Element elm) {
		EjbReference ref = factory.createEjbReference();
		String parentName = getTextChild(getParent(elm), "ejb-name");

		getEjbComponentByName(parentName).addModelElement(ref);
		ref.setLocal(true);
		ref.setName(getTextChild(elm, "ejb-ref-name"));
		ref.setDescription(getTextChild(elm, "description"));
		ref.setType(getTextChild(elm, "ejb-ref-type"));
		ref.setLocalHomeName(getTextChild(elm, "local-home"));
		ref.setLocalName(getTextChild(elm, "local"));
		ref.setEjbLinkName(getTextChild(elm, "ejb-link"));
	}

	// --------------------------------------------------------------------------------
	// helper visitor methods follow
	// --------------------------------------------------------------------------------
	public CMPField handleCmpField(Element cmpFieldElm, String cmpVersion) {
		CMPField field = factory.createCMPField();
		Element parent = getParent(cmpFieldElm);
		EjbCmpEntityComponent entity = getEjbCmpEntityComponentByName(getTextChild(parent, "ejb-name"));

		entity.addModelElement(field);

		String fieldName = getTextChild(cmpFieldElm, "field-name");

		field.setName(fieldName);
		field.setDescription(getTextChild(cmpFieldElm, "description"));
		if(EjbCmpEntityComponent.CMP_VERSION_1.equals(cmpVersion)) {
			try {
				Field classField = entity.getImplementationClass().getField(fieldName);

				field.setType(classField.getType());
			}
			catch(NoSuchFieldException e) {
				log.error("Could not find field " + fieldName + " on CMP-1.x bean class "
						+ entity.getImplementationClass().getName());
			}
			catch(NullPointerException e) {
				// Ignore this...
			}
		}
		else {
			try {
				Class implClazz = entity.getImplementationClass();

				if(implClazz == null) {
					log.error("component " + entity.getName() + " has no implementation class");
				}
				else {
					// Looks for a public getter with no parameters; getMethod also finds inherited
					// public methods.
					Method m = implClazz.getMethod("get" + StringUtil.capitalize(fieldName));

					field.setType(m.getReturnType());
				}
			}
			catch(NoSuchMethodException e) {
				log.error("Could not find method get" + StringUtil.capitalize(fieldName) + " on "
						+ entity.getImplementationClass());
			}
			catch(Exception e) {
				log.error("handleCmpField", e);
			}
		}
		if(log.isDebugEnabled())
			log.debug("Field type: " + field.getType());

		return field;
	}

	/**
	 * Convenience method for adding an operation for the ejbTimeout() operation found in some components (if an ejb
	 * timer exists)
	 */
	protected void handleEjbTimeoutOperation(EjbComponent ejbComponent, BeanVerifier beanVerifier) {
		// Adds an ejbTimeout operation only when the bean class implements javax.ejb.TimedObject.
		// If that method is not found, the verifier records an error and the operation is still
		// added with a null method.
		Class implClass = ejbComponent.getImplementationClass();
		Method ejbTimeoutMethod = null;

		// The implementation class is required before this call; every visitor sets it first.
		if(implClass == null)
			throw new IllegalStateException("ejbComponent.getImplementationClass()==null");
		if(!(timedObjectClass!=null?timedObjectClass:(timedObjectClass = _load("javax.ejb.TimedObject"))).isAssignableFrom(implClass))
			return;

		try {
			if(implClass != null)
				ejbTimeoutMethod = implClass.getMethod("ejbTimeout", new Class[]
				{ timerClass != null ? timerClass : (timerClass = _load("javax.ejb.Timer")) });
		}
		catch(NoSuchMethodException e) {
			beanVerifier.addError("Could not find method \"ejbTimeout(javax.ejb.Timer)\" on " + implClass,
					ejbComponent);
		}

		// handle ejbTimeout() method
		EjbOperation timerExpire = factory.createEjbOperation();

		timerExpire.setName("ejbTimeout");
		timerExpire.setSelector("ejbTimeout(javax.ejb.Timer)");
		timerExpire.setEjbComponent(ejbComponent);
		timerExpire.setMethod(ejbTimeoutMethod);
		ejbComponent.addModelElement(timerExpire);
	}

	/**
	 * Makes one operation per method selector of each interface, skipping methods the interface
	 * types themselves declare. The flags encode the interface: home and remote means Home, remote
	 * only means Remote, home only means LocalHome, neither means Local, and resolveMethod filters
	 * on them. Stateless beans also get create() and their service endpoint methods.
	 */
	public void handleBean(EjbComponent mBean) {
		Map m;
		Class homeClass = mBean.getHomeInterfaceClass();

		if(homeClass == null) {
			m = new HashMap();
		}
		else {
			// The map is keyed by selector string with the interface Method as value; iteration
			// order follows HashMap order.
			m = MethodUtil.collectMethodSelectors(homeClass);
		}

		// handle home methods
		Iterator i = m.keySet().iterator();

		while(i.hasNext()) {
			String selector = (String)i.next();
			Method homeMethod = (Method)m.get(selector);
			String name = homeMethod.getName();
			Class[] argTypes = homeMethod.getParameterTypes();

			if(log.isDebugEnabled())
				log.debug("Home op selector: \"" + selector + "\"");

			EjbOperation op = factory.createEjbOperation();

			op.setHomeOperation(true);
			op.setRemoteOperation(true);
			op.setHomeInterfaceMethod(homeMethod);

			// Create and find operations map to ejb-prefixed methods; other home methods map to
			// ejbHome-prefixed ones, so "countAll" is looked up as ejbHomeCountAll.
			if(name.startsWith("create")) {
				op.setCreateOperation(true);
			}
			else if(name.startsWith("find")) {
				op.setFindOperation(true);
			}
			else if(selector.equals("getEJBMetaData()") || selector.equals("getHomeHandle()")) {
				// These selectors get no operation, so a descriptor naming them matches nothing.
				continue;
			}
			else if(selector.equals("remove(javax.ejb.Handle)")) {
				op.setRemoveOperation(true);
				// Removing by handle or by primary key both map to the no-argument ejbRemove(), so
				// the argument types are cleared before lookup.
				argTypes = new Class[0];
			}
			else if(selector.equals("remove(java.lang.Object)")) {
				op.setRemoveOperation(true);
				argTypes = new Class[0];
			}
			else {
				op.setBusinessOperation(true);
			}

			String ejbName;

			if(op.isBusinessOperation()) {
				ejbName = "ejbHome";
			}
			else {
				ejbName = "ejb";
			}

			op.setName(name);
			op.setSelector(selector);
			op.setEjbComponent(mBean);
			op.setMethod(getMatchingEjbMethod(mBean, name, argTypes, ejbName));
			mBean.addModelElement(op);

		}

		// handle remote methods
		Class remoteClass = mBean.getRemoteInterfaceClass();

		if(remoteClass == null) {
			m = new HashMap();
		}
		else {
			m = MethodUtil.collectMethodSelectors(remoteClass);
		}
		i = m.keySet().iterator();
		while(i.hasNext()) {
			String selector = (String)i.next();
			Method remoteMethod = (Method)m.get(selector);
			EjbOperation op = factory.createEjbOperation();
			// A null prefix means a business method is looked up under its own name on the bean
			// class.
			String ejbName = null;

			if(log.isDebugEnabled())
				log.debug("Remote op selector: \"" + selector + "\"");

			op.setHomeOperation(false);
			op.setRemoteOperation(true);

			// Methods of the EJBObject type are skipped and never become operations.
			if(selector.equals("getEJBHome()") || selector.equals("getHandle()")
					|| selector.equals("getPrimaryKey()") || selector.equals("isIdentical(javax.ejb.EJBObject)")) {
				// METHODNAME auto-generated
				continue;
			}
			else if(selector.equals("remove()")) {
				// remove() maps to ejbRemove() through the "ejb" prefix.
				op.setRemoveOperation(true);
				ejbName = "ejb";
			}
			else if(selector.equals("getEJBLocalHome()") || selector.equals("isIdentical(javax.ejb.EJBLocalObject)")) {
				// METHODNAME auto-generated
				// generated from interface?
				continue;
			}
			else {
				op.setBusinessOperation(true);
			}

			op.setName(remoteMethod.getName());
			op.setSelector(selector);
			op.setEjbComponent(mBean);
			op.setMethod(getMatchingEjbMethod(mBean, remoteMethod.getName(), remoteMethod.getParameterTypes(),
					ejbName));
			mBean.addModelElement(op);
		}

		// handle Local home methods
		Class localHomeClass = mBean.getLocalHomeInterfaceClass();

		if(localHomeClass == null) {
			m = new HashMap();
		}
		else {
			m = MethodUtil.collectMethodSelectors(localHomeClass);
		}

		// handle home methods
		i = m.keySet().iterator();

		while(i.hasNext()) {
			String selector = (String)i.next();
			Method localHomeMethod = (Method)m.get(selector);
			String name = localHomeMethod.getName();
			Class[] argTypes = localHomeMethod.getParameterTypes();

			if(log.isDebugEnabled())
				log.debug("LocalHome op selector: \"" + selector + "\"");

			EjbOperation op = factory.createEjbOperation();

			// The local home pass marks operations as home but not remote; apart from
			// remove(java.lang.Object), every other name outside create and find becomes an
			// ejbHome business operation.
			op.setHomeOperation(true);
			op.setRemoteOperation(false);
			op.setHomeInterfaceMethod(localHomeMethod);
			if(name.startsWith("create")) {
				op.setCreateOperation(true);
			}
			else if(name.startsWith("find")) {
				op.setFindOperation(true);
			}
			else if(selector.equals("remove(java.lang.Object)")) {
				op.setRemoveOperation(true);
				argTypes = new Class[0];
			}
			else {
				op.setBusinessOperation(true);
			}
			String ejbName;

			if(op.isBusinessOperation()) {
				ejbName = "ejbHome";
			}
			else {
				ejbName = "ejb";
			}

			op.setName(name);
			op.setSelector(selector);
			op.setEjbComponent(mBean);
			op.setMethod(getMatchingEjbMethod(mBean, name, argTypes, ejbName));
			mBean.addModelElement(op);

		}

		// handle Local methods
		Class localClass = mBean.getLocalInterfaceClass();

		if(localClass == null) {
			m = new HashMap();
		}
		else {
			m = MethodUtil.collectMethodSelectors(localClass);
		}
		i = m.keySet().iterator();
		while(i.hasNext()) {
			String selector = (String)i.next();
			Method localMethod = (Method)m.get(selector);
			EjbOperation op = factory.createEjbOperation();
			String ejbName = null;

			if(log.isDebugEnabled())
				log.debug("Remote op selector: \"" + selector + "\"");

			op.setHomeOperation(false);
			op.setRemoteOperation(false);

			// Methods of the EJBLocalObject type are skipped, just as the EJBObject ones are on
			// the remote side.
			if(selector.equals("getEJBLocalHome()") || selector.equals("getPrimaryKey()")
					|| selector.equals("isIdentical(javax.ejb.EJBLocalObject)")) {
				// METHODNAME auto-generated
				continue;
			}
			else if(selector.equals("remove()")) {
				op.setRemoveOperation(true);
				ejbName = "ejb";
			}
			else {
				op.setBusinessOperation(true);
			}

			op.setName(localMethod.getName());
			op.setSelector(selector);
			op.setEjbComponent(mBean);
			op.setMethod(getMatchingEjbMethod(mBean, localMethod.getName(), localMethod.getParameterTypes(),
					ejbName));
			mBean.addModelElement(op);
		}

		// Add create method for stateless session beans
		if(mBean instanceof EjbStatelessSessionComponent) {
			// Every stateless bean gets this create() operation, flagged like a local home one,
			// even when an interface already declared create(); matching by name can then return
			// two create operations.
			EjbOperation op = factory.createEjbOperation();

			op.setHomeOperation(true);
			op.setRemoteOperation(false);
			op.setCreateOperation(true);
			op.setName("create");
			op.setSelector("create()");
			op.setEjbComponent(mBean);
			op.setMethod(getMatchingEjbMethod(mBean, "create", new Class[0], "ejb")); // Impl. method is ejbCreate();
			mBean.addModelElement(op);

			// Handle service-endpoint methods as remote business operations
			EjbStatelessSessionComponent statelessBean = (EjbStatelessSessionComponent)mBean;
			// Endpoint methods become Remote business operations that are matched on the bean
			// class under their own names.
			Class serviceEndpointClass = statelessBean.getServiceEndpointClass();

			if(serviceEndpointClass == null) {
				m = new HashMap();
			}
			else {
				m = MethodUtil.collectMethodSelectors(serviceEndpointClass);
			}
			i = m.keySet().iterator();
			while(i.hasNext()) {
				String selector = (String)i.next();
				Method serviceEndpointMethod = (Method)m.get(selector);
				String ejbName = null;

				if(log.isDebugEnabled())
					log.debug("Service Endpoint op selector: \"" + selector + "\"");

				op = factory.createEjbOperation();
				op.setHomeOperation(false);
				op.setRemoteOperation(true);
				op.setBusinessOperation(true);
				op.setName(serviceEndpointMethod.getName());
				op.setSelector(selector);
				op.setEjbComponent(mBean);
				op.setMethod(getMatchingEjbMethod(mBean, serviceEndpointMethod.getName(), serviceEndpointMethod
						.getParameterTypes(), ejbName));
				mBean.addModelElement(op);
			}
		}
	}

	/**
	 * Get a Java Method object for the EJB bean class matching this method. <code>args</code> may be specified as a
	 * parameter type, or the <code>prefix</code> may be omitted. Logs an error and returns null in case the ejb*
	 * implementation method cannot be found.
	 */
	protected Method getMatchingEjbMethod(EjbComponent mBean, String name, Class[] args, String prefix) {
		String method;

		if(prefix != null) {
			method = prefix + StringUtil.capitalize(name);
		}
		else {
			method = name;
		}

		Method m = null;

		try {
			Class implClass = mBean.getImplementationClass();

			if(implClass != null) {
				m = implClass.getMethod(method, args);
			}
		}
		catch(NoSuchMethodException e) {
			// CMP finders have no ejbFind method on the bean class, so a missing one returns null
			// without an error.
			if(method.startsWith("ejbFind") && (mBean instanceof EjbCmpEntityComponent))
				return m;

			String[] typeNames = new String[args.length];

			for(int ii = 0; ii < typeNames.length; ii++) {
				typeNames[ii] = args[ii].getName();
			}
			log.error("Could not find method \"" + MethodUtil.createMethodSelector(method, typeNames) + "\" on "
					+ mBean.getImplementationClass());
		}
		return m;
	}

	/**
	 * Looks a bean up by name, restricted to EjbComponent elements; the result is null when no
	 * bean matches, and callers such as resolveMethod test for that.
	 */
	protected EjbComponent getEjbComponentByName(final String name) {
		return (EjbComponent)modelBuilder.modelLookup(name, ejbComponentClass
				!= null ? ejbComponentClass
						: (ejbComponentClass = _load("com.obnefen.eas.api.metamodel.EjbComponent")));
	}

	/**
	 * Same lookup restricted to CMP entities; the relationship, query and CMP field code depend on
	 * it.
	 */
	protected EjbCmpEntityComponent getEjbCmpEntityComponentByName(final String name) {
		return (EjbCmpEntityComponent)modelBuilder.modelLookup(name,
				ejbCmpEntityComponentClass != null ? ejbCmpEntityComponentClass :
				(ejbCmpEntityComponentClass = _load("com.obnefen.eas.api.metamodel.EjbCmpEntityComponent")));
	}

	protected EjbRelation getRelationByName(final String name) {
		return (EjbRelation)modelBuilder.modelLookup(name, ejbRelationClass
				!= null ? ejbRelationClass : (ejbRelationClass
						= _load("com.obnefen.eas.api.metamodel.EjbRelation")));
	}

	protected SecurityRole getSecurityRoleByName(String name) {
		return (SecurityRole)modelBuilder.modelLookup(name, securityRoleClass
				!= null ? securityRoleClass
						: (securityRoleClass = _load("com.obnefen.eas.api.metamodel.SecurityRole")));
	}


	/**
	 * Returns null for an unknown bean, otherwise the matching operations, possibly none.
	 * method-intf picks the operation flags, and an absent or unrecognised value means every
	 * interface. A name of "*" matches all, given parameters match the exact selector, and a name
	 * alone matches every overload; each candidate must also pass the predicate when one is given.
	 */
	protected EjbOperation[] resolveMethod(Element elm, Predicate p) {
		EjbComponent mb = getEjbComponentByName(getTextChild(elm, "ejb-name"));
		ArrayList list = new ArrayList();
		String methodIntf = getTextChild(elm, "method-intf");
		String methodName = getTextChild(elm, "method-name");
		Element methodParams = getChild(elm, "method-params");
		String[] methodArgs = null;

		if(mb == null) {
			log.error("Could not find bean with name " + getTextChild(elm, "ejb-name"));
			return null;
		}

		if(methodParams != null) {
			// An empty method-params element gives an empty array, which matches only the
			// no-argument selector, not every overload.
			methodArgs = getTextChildren(methodParams, "method-param");
		}

		EjbOperation[] ops;
		if("Home".equals(methodIntf)) {
			ops = mb.getOperations(new Predicate() {
				public boolean eval(Object arg) {
					if(arg instanceof EjbOperation && ((EjbOperation)arg).isHomeOperation()
							&& ((EjbOperation)arg).isRemoteOperation()) {
						return true;
					}
					return false;
				}

				public Class baseType() {
					return ejbOperationClass != null ? ejbOperationClass
							: (ejbOperationClass = _load("com.obnefen.eas.api.metamodel.EjbOperation"));
				}
			});
		}
		else if("Remote".equals(methodIntf)) {
			ops = mb.getOperations(new Predicate() {
				public boolean eval(Object arg) {
					if(arg instanceof EjbOperation && !((EjbOperation)arg).isHomeOperation()
							&& ((EjbOperation)arg).isRemoteOperation()) {
						return true;
					}
					return false;
				}

				public Class baseType() {
					return ejbOperationClass != null ? ejbOperationClass
							: (ejbOperationClass = _load("com.obnefen.eas.api.metamodel.EjbOperation"));
				}
			});
		}
		else if("LocalHome".equals(methodIntf)) {
			ops = mb.getOperations(new Predicate() {
				public boolean eval(Object arg) {
					if(arg instanceof EjbOperation && ((EjbOperation)arg).isHomeOperation()
							&& !((EjbOperation)arg).isRemoteOperation()) {
						return true;
					}
					return false;
				}

				public Class baseType() {
					return ejbOperationClass != null ? ejbOperationClass
							: (ejbOperationClass = _load("com.obnefen.eas.api.metamodel.EjbOperation"));
				}
			});
		}
		else if("Local".equals(methodIntf)) {
			ops = mb.getOperations(new Predicate() {
				public boolean eval(Object arg) {
					if(arg instanceof EjbOperation && !((EjbOperation)arg).isHomeOperation()
							&& !((EjbOperation)arg).isRemoteOperation()) {
						return true;
					}
					return false;
				}

				public Class baseType() {
					return ejbOperationClass != null ? ejbOperationClass
							: (ejbOperationClass = _load("com.obnefen.eas.api.metamodel.EjbOperation"));
				}
			});
		}
		else {
			// Without a recognised method-intf, operations from every interface and the synthetic
			// ones are all candidates.
			ops = mb.getOperations();
		}

		for(int i = 0; i < ops.length; i++) {
			if("*".equals(methodName)) { // All methods
				if(p == null || p.eval(ops[i])) {
					list.add(ops[i]);
				}
			}
			else if(methodArgs != null) {
				// Built for each operation, in the same form as the selectors that handleBean
				// stored.
				String selector = MethodUtil.createMethodSelector(methodName, methodArgs);

				if(ops[i].getSelector().equals(selector)) {
					if(p == null || p.eval(ops[i]))
						list.add(ops[i]);
				}
			}
			else { // Match by name only (methods with this name and maybe many different parameter sets might apply)
				if(ops[i].getName().equals(methodName)) {
					if(p == null || p.eval(ops[i]))
						list.add(ops[i]);
				}
			}
		}
		EjbOperation[] opList = new EjbOperation[list.size()];

		list.toArray(opList);
		return opList;
	}

	// --------------------- Injection ---------------------

	/**
	 * @param entityBeanVerifier
	 *            the entityBeanVerifier to set
	 */
	public void setEntityBeanVerifier(EntityBeanVerifier entityBeanVerifier) {
		// Must be called before any entity or container-transaction element is visited.
		this.entityBeanVerifier = entityBeanVerifier;
	}

	/**
	 * @param messageDrivenBeanVerifier
	 *            the messageDrivenBeanVerifier to set
	 */
	public void setMessageDrivenBeanVerifier(MessageDrivenBeanVerifier messageDrivenBeanVerifier) {
		// Must be called before any message-driven or container-transaction element is visited.
		this.messageDrivenBeanVerifier = messageDrivenBeanVerifier;

	}

	/**
	 * @param sessionBeanVerifier
	 *            the sessionBeanVerifier to set
	 */
	public void setSessionBeanVerifier(SessionBeanVerifier sessionBeanVerifier) {
		// Must be called before any session or container-transaction element is visited.
		this.sessionBeanVerifier = sessionBeanVerifier;
	}

	// Lazily resolved class references
	static Class selfClass;
	/**
	 * These class caches are static, filled on first need through _load and then shared by every
	 * instance.
	 */
	static Class objectClass;
	static Class unusedClass;
	static Class messageListenerClass;
	static Class ejbOperationClass;
	static Class ejbRelationshipRoleClass;
	static Class timedObjectClass;
	static Class timerClass;
	static Class ejbComponentClass;
	static Class ejbCmpEntityComponentClass;
	static Class ejbRelationClass;
	static Class securityRoleClass;

	/**
	 * Loads with Class.forName and turns a missing class into NoClassDefFoundError, an unchecked
	 * Error, so the lazy-load expressions need no try blocks.
	 */
	private static Class _load(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Names the logging category after this class's fully qualified name, which is loaded through
	 * the same cache helper.
	 */
	static
	{
		log = Category.getInstance((selfClass != null ? selfClass : (selfClass = _load("com.obnefen.eas.modelbuilder.visitors.EJBVisitMethods"))).getName());
	}

}
