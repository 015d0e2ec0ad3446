/*
 * Turns the many typed visit overloads into one hook: every overload passes its node to the
 * abstract uniVisit, so a subclass handles all model node kinds in a single method. A walk starts
 * at applyTo, which calls accept on the top node with this visitor; which nodes follow, and in
 * what order, is up to those nodes' accept code. The overloads for enterprise archives, EJB jars,
 * web applications, application clients and connectors first store their node in j2eeModule,
 * letting uniVisit see the module most recently entered.
 */
package com.obnefen.eas.api.metamodel;

import com.obnefen.eas.api.cmp.ForeignKeyRelationRep;
import com.obnefen.eas.api.cmp.JXTableRelationRep;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.impl.DefaultEventDefinition;
import com.obnefen.eas.api.metamodel.impl.DefaultPortletMode;
import com.obnefen.eas.api.metamodel.impl.DefaultPortletPreference;
import com.obnefen.eas.api.metamodel.impl.DefaultPortletSecurityConstraint;
import com.obnefen.eas.api.metamodel.impl.DefaultSharedRenderParameter;
import com.obnefen.eas.api.metamodel.impl.DefaultSharedSessionAttribute;
import com.obnefen.eas.api.metamodel.impl.DefaultUserAttribute;
import com.obnefen.eas.api.metamodel.impl.DefaultWindowState;

public abstract class MetaModelUniVisitor implements MetaModelVisitor
{
	/**
	 * Last module node seen by a module overload, or null before any; it is never cleared, so a
	 * node visited after leaving a module still sees that module until another module overload
	 * replaces it. Package-private, so only same-package subclasses can read it.
	 */
	J2EEModule j2eeModule;

	/**
	 * Does not reset j2eeModule, so a second walk with the same visitor starts with the module
	 * left over from the previous one.
	 */
	public void applyTo(ModelElement topNode) {
		topNode.accept(this);
	}

	/**
	 * Gets every forwarded node typed only as ModelElement; an implementation needing the concrete
	 * kind must test for it, and it may read j2eeModule, which is already updated when the node is
	 * itself a module.
	 */
	public abstract void uniVisit(ModelElement node);
	
	public void visit(GenericNamespace genericNamespace) {
		uniVisit(genericNamespace);
	}
	
	public void visit(EnterpriseArchive ear) {
		// Stored before forwarding so uniVisit sees the archive as its own module; a nested module
		// visited later replaces it and nothing restores the archive afterwards.
		j2eeModule = ear;
		uniVisit(ear);
	}

	public void visit(EjbJar jar) {
		// Example: if an archive's accept visits a jar and then one of the jar's session beans,
		// uniVisit sees j2eeModule as the archive first, then the jar for both the jar and the
		// bean.
		j2eeModule = jar;
		uniVisit(jar);
	}

	public void visit(EjbSessionComponent ses) {
		uniVisit(ses);
	}

	public void visit(EjbCmpEntityComponent ent) {
		uniVisit(ent);
	}

	public void visit(EjbBmpEntityComponent ent) {
		uniVisit(ent);
	}

	public void visit(EjbMessageDrivenComponent ent) {
		uniVisit(ent);
	}

	public void visit(EjbReference ref) {
		uniVisit(ref);
	}

	public void visit(ResourceReference ref) {
		uniVisit(ref);
	}
	
	public void visit(MailResourceConf mailResourceConf) {
		uniVisit(mailResourceConf);
	}

	public void visit(EnvironmentEntry entry) {
		uniVisit(entry);
	}

	public void visit(EjbRelation rel) {
		uniVisit(rel);
	}
	
	public void visit(EjbRelationshipRole role) {
		uniVisit(role);
	}

	public void visit(Query query) {
		uniVisit(query);
	}

	public void visit(CMPField cmpField) {
		uniVisit(cmpField);
	}

	public void visit(SecurityRole securityRole) {
		uniVisit(securityRole);
	}

	public void visit(SecurityRealm securityRealm) {
		uniVisit(securityRealm);
	}

	public void visit(SecurityConstraint securityConstraint) {
		uniVisit(securityConstraint);
	}

	public void visit(AuthConstraint authConstraint) {
		uniVisit(authConstraint);
	}

	public void visit(EjbOperation operation) {
		uniVisit(operation);
	}

	public void visit(WebApplication application) {
		// Servlets, JSPs, filters and tag library nodes visited after this see the web application
		// as their module.
		j2eeModule = application;
		uniVisit(application);
	}

	public void visit(ServletComponent servlet) {
		uniVisit(servlet);
	}

	public void visit(JSPComponent jsp) {
		uniVisit(jsp);
	}

	public void visit(JSPPropertyGroup propertyGroup) {
		uniVisit(propertyGroup);
	}

	public void visit(Parameter parameter) {
		uniVisit(parameter);
	}

	public void visit(ServletMapping mapping) {
		uniVisit(mapping);
	}

	public void visit(TagLibrary tagLibrary) {
		uniVisit(tagLibrary);
	}

	public void visit(Tag tag) {
		uniVisit(tag);
	}

	public void visit(TagAttribute tagAttribute) {
		uniVisit(tagAttribute);
	}

	public void visit(TagVariable tagVariable) {
		uniVisit(tagVariable);
	}

	public void visit(TagFunction tagFunction) {
		uniVisit(tagFunction);
	}

	public void visit(TagValidator tagValidator) {
		uniVisit(tagValidator);
	}

	public void visit(ApplicationClient appClient) {
		// An application client is treated as a module too, so it replaces whatever module was
		// recorded before.
		j2eeModule = appClient;
		uniVisit(appClient);
	}
	
	public void visit(WebResourceCollection webResourceCollection) {
		uniVisit(webResourceCollection);
	}
	
	public void visit(Filter filter) {
		uniVisit(filter);
	}
	
	public void visit(FilterMapping filterMapping) {
		uniVisit(filterMapping);
	}

	public void visit(Connector connector) {
		// The resource adapter, config property, authentication and permission overloads below
		// leave the field alone, so they see the connector only if it was the last module
		// recorded.
		j2eeModule = connector;
		uniVisit(connector);
	}

	public void visit(ConfigProperty configProperty) {
		uniVisit(configProperty);
	}

	public void visit(AuthenticationMechanism authenticationMechanism) {
		uniVisit(authenticationMechanism);
	}

	public void visit(SecurityPermission securityPermission) {
		uniVisit(securityPermission);
	}

	/**
	 * Nodes from the cmp package forward like the metamodel ones and never touch j2eeModule.
	 */
	public void visit(TableLayout tableLayout) {
		uniVisit(tableLayout);
	}

	public void visit(TableField tableField) {
		uniVisit(tableField);
	}

	public void visit(TableKey tableKey) {
		uniVisit(tableKey);
	}
	
	public void visit(ForeignKeyRelationRep foreignKeyRelationRep) {
		uniVisit(foreignKeyRelationRep);
	}

	public void visit(JXTableRelationRep jxTableRelationRep) {
		uniVisit(jxTableRelationRep);
	}

	public void visit(IORSecurityConfig securityConfig) {
		uniVisit(securityConfig);
	}

	public void visit(JAXRPCHandler jaxrpcHandler) {
		uniVisit(jaxrpcHandler);
	}

	public void visit(JAXRPCHandlerInitParam jaxrpcHandlerInitParam) {
		uniVisit(jaxrpcHandlerInitParam);
	}

	public void visit(PortComponent portComponent) {
		uniVisit(portComponent);
	}

	public void visit(ServletReference servletReference) {
		uniVisit(servletReference);
	}

	public void visit(WebServiceEjbReference webServiceEjbReference) {
		uniVisit(webServiceEjbReference);
	}

	public void visit(SOAPRole soapRole) {
		uniVisit(soapRole);
	}

	public void visit(WebService webService) {
		uniVisit(webService);
	}

	public void visit(ConnectionDefinition connectionDefinition) {
		uniVisit(connectionDefinition);
	}

	public void visit(OutboundResourceAdapter outboundResourceAdapter) {
		uniVisit(outboundResourceAdapter);
	}

	public void visit(InboundResourceAdapter inboundResourceAdapter) {
		uniVisit(inboundResourceAdapter);
	}

	public void visit(MessageListener messageListener) {
		uniVisit(messageListener);
	}

	// JAXRPC mappings
	
	public void visit(PackageMapping packageMapping) {
		// Mapping overloads only forward; no JAXRPC node counts as a module.
		uniVisit(packageMapping);
	}

	public void visit(PortComponentReference portComponentReference) {
		uniVisit(portComponentReference);
	}

	public void visit(PortName portName) {
		uniVisit(portName);
	}

	public void visit(WebServiceReference webServiceReference) {
		uniVisit(webServiceReference);
	}

	public void visit(JavaWSDLMapping javaWSDLMapping) {
		uniVisit(javaWSDLMapping);
	}

	public void visit(JavaXMLTypeMapping javaXMLTypeMapping) {
		uniVisit(javaXMLTypeMapping);
	}

	public void visit(ExceptionMapping exceptionMapping) {
		uniVisit(exceptionMapping);
	}

	public void visit(ServiceInterfaceMapping serviceInterfaceMapping) {
		uniVisit(serviceInterfaceMapping);
	}

	public void visit(ServiceEndpointInterfaceMapping serviceEndpointInterfaceMapping) {
		uniVisit(serviceEndpointInterfaceMapping);
	}

	public void visit(PortMapping portMapping) {
		uniVisit(portMapping);
	}

	public void visit(ServiceEndpointMethodMapping serviceEndpointMethodMapping) {
		uniVisit(serviceEndpointMethodMapping);
	}

	public void visit(ConstructorParameterOrder order) {
		uniVisit(order);
	}

	public void visit(MethodParamPartsMapping mapping) {
		uniVisit(mapping);
	}

	public void visit(VariableMapping mapping) {
		uniVisit(mapping);
	}

	public void visit(WSDLMessageMapping mapping) {
		uniVisit(mapping);
	}

	public void visit(WSDLReturnValueMapping mapping) {
		uniVisit(mapping);
	}

	public void visit(QNameWrapper wrapper) {
		uniVisit(wrapper);
	}

	public void visit(XMLNamespace xmlNamespace) {
		uniVisit(xmlNamespace);
	}

	public void visit(PortInfo portInfo) {
		uniVisit(portInfo);
	}

	public void visit(StubProperty stubProperty) {
		uniVisit(stubProperty);
	}
	
	public void visit(WebserviceEndpoint webserviceEndpoint) {
		uniVisit(webserviceEndpoint);
	}
	
	/**
	 * Shares a parameter name with the ConfigProperty overload but is a separate overload, chosen
	 * at compile time from the argument's static type.
	 */
	public void visit(ActivationConfigProperty configProperty) {
		uniVisit(configProperty);
	}

	public void visit(MessageDestination destination) {
		uniVisit(destination);
	}

	public void visit(MessageDestinationReference reference) {
		uniVisit(reference);
	}

	public void visit(CMPCacheConfig cacheConfig) {
		uniVisit(cacheConfig);
	}

	public void visit(PortletComponent portletComponent) {
		uniVisit(portletComponent);
	}

	/**
	 * Portlet overloads take the concrete Default classes from the impl package, so a caller must
	 * hold those exact static types to reach them.
	 */
	public void visit(DefaultPortletPreference preference) {
		uniVisit(preference);
	}

	public void visit(DefaultSharedSessionAttribute attribute) {
		uniVisit(attribute);
	}

	public void visit(DefaultPortletMode mode) {
		uniVisit(mode);
	}

	public void visit(DefaultWindowState state) {
		uniVisit(state);
	}

	public void visit(DefaultUserAttribute attribute) {
		uniVisit(attribute);
	}

	public void visit(DefaultPortletSecurityConstraint constraint) {
		uniVisit(constraint);
	}

	public void visit(DefaultEventDefinition definition) {
		uniVisit(definition);
	}

	public void visit(DefaultSharedRenderParameter parameter) {
		uniVisit(parameter);
	}
	
}
