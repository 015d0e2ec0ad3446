/*
 * Base visitor over the deployment metamodel with one empty visit overload per element type. A
 * subclass overrides just the overloads for the types it handles and inherits no-ops for the rest.
 * The class holds no traversal of its own: applyTo hands the visitor to the top node's accept, and
 * what is visited after that depends on the accept methods of the model elements.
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

/**
 * A MetaModelVisitor whose visits do nothing: subclasses override the visits of the element
 * types they want. applyTo walks the model from the given node.
 */
public class EmptyMetaModelVisitor implements MetaModelVisitor
{
	/**
	 * Starts a walk at topNode; a null node throws NullPointerException here, since accept is
	 * called on it directly.
	 */
	public void applyTo(ModelElement topNode) {
		topNode.accept(this);
	}

	/**
	 * An override must keep the exact parameter type to replace one of these overloads; declaring
	 * visit with a narrower or wider type adds a new overload instead, which Java picks at compile
	 * time from the argument's static type.
	 */
	public void visit(GenericNamespace genericNamespace) {
	}

	public void visit(EnterpriseArchive ear) {
	}

	public void visit(EjbJar jar) {
	}

	/**
	 * Stateful and stateless session beans share this one overload here, so a subclass that needs
	 * to tell them apart checks getSessionType inside it.
	 */
	public void visit(EjbSessionComponent ses) {
	}

	/**
	 * CMP and BMP entities have separate overloads, unlike session beans.
	 */
	public void visit(EjbCmpEntityComponent ent) {
	}

	public void visit(EjbBmpEntityComponent ent) {
	}

	public void visit(EjbMessageDrivenComponent ent) {
	}

	public void visit(EjbReference ref) {
	}

	public void visit(ResourceReference ref) {
	}

	public void visit(MailResourceConf mailResourceConf) {
	}

	public void visit(EnvironmentEntry entry) {
	}

	public void visit(EjbRelation rel) {
	}

	public void visit(EjbRelationshipRole rel) {
	}

	public void visit(Query query) {
	}

	public void visit(CMPField Field) {
	}

	public void visit(SecurityRole securityRole) {
	}

	public void visit(SecurityRealm securityRealm) {
	}

	public void visit(SecurityConstraint securityConstraint) {
	}

	public void visit(AuthConstraint authConstraint) {
	}

	public void visit(EjbOperation operation) {
	}

	/**
	 * Web module visits start here; servlets, JSPs, mappings, filters, tag libraries and portlets
	 * have their own overloads below.
	 */
	public void visit(WebApplication ear) {
	}

	public void visit(ServletComponent servlet) {
	}

	public void visit(JSPComponent jsp) {
	}

	public void visit(JSPPropertyGroup propertyGroup) {
	}

	public void visit(Parameter parameter) {
	}

	public void visit(ServletMapping mapping) {
	}

	public void visit(TagLibrary tagLibrary) {
	}

	public void visit(Tag tag) {
	}

	public void visit(TagAttribute tagAttribute) {
	}

	public void visit(TagVariable tagVariable) {
	}

	public void visit(TagFunction tagFunction) {
	}

	public void visit(TagValidator tagValidator) {
	}

	public void visit(ApplicationClient appClient) {
	}

	public void visit(WebResourceCollection webResourceCollection) {
	}

	public void visit(Filter filter) {
	}

	public void visit(FilterMapping filterMapping) {
	}

	/**
	 * The table layout overloads take types from the cmp package, so a subclass overriding them
	 * imports those types as well.
	 */
	public void visit(TableLayout tableLayout) {
	}

	public void visit(TableField tableField) {
	}

	public void visit(TableKey tableKey) {
	}

	public void visit(ForeignKeyRelationRep foreignKeyRelationRep) {
	}

	public void visit(JXTableRelationRep jxTableRelationRep) {
	}

	public void visit(IORSecurityConfig securityConfig) {
	}

	public void visit(CMPCacheConfig cacheConfig) {
	}

	/**
	 * Web service elements, from WebService through the JAX-RPC and WSDL mapping types down to
	 * WebserviceEndpoint, each get their own overload.
	 */
	public void visit(WebService webService) {
	}

	public void visit(PortComponent portComponent) {
	}

	public void visit(PackageMapping packageMapping) {
	}

	public void visit(ServletReference servletReference) {
	}

	public void visit(WebServiceEjbReference webServiceEjbReference) {
	}

	public void visit(JAXRPCHandler jaxrpcHandler) {
	}

	public void visit(SOAPRole soapRole) {
	}

	public void visit(JAXRPCHandlerInitParam jaxrpcHandlerInitParam) {
	}

	public void visit(PortComponentReference portComponentReference) {
	}

	public void visit(PortName portName) {
	}

	public void visit(WebServiceReference webServiceReference) {
	}

	public void visit(JavaWSDLMapping javaWSDLMapping) {
	}

	public void visit(JavaXMLTypeMapping javaXMLTypeMapping) {
	}

	public void visit(ExceptionMapping exceptionMapping) {
	}

	public void visit(ServiceInterfaceMapping serviceInterfaceMapping) {
	}

	public void visit(ServiceEndpointInterfaceMapping serviceEndpointInterfaceMapping) {
	}

	public void visit(PortMapping portMapping) {
	}

	public void visit(ServiceEndpointMethodMapping serviceEndpointMethodMapping) {
	}

	public void visit(MethodParamPartsMapping methodParamPartsMapping) {
	}

	public void visit(ConstructorParameterOrder order) {
	}

	public void visit(VariableMapping variableMapping) {
	}

	public void visit(WSDLMessageMapping wsdlMessageMapping) {
	}

	public void visit(WSDLReturnValueMapping wsdlReturnValueMapping) {
	}

	public void visit(QNameWrapper wrapper) {
	}

	public void visit(XMLNamespace xmlNamespace) {
	}

	public void visit(StubProperty stubProperty) {
	}

	public void visit(PortInfo portInfo) {
	}

	public void visit(WebserviceEndpoint webserviceEndpoint) {
	}

	/**
	 * Resource adapter elements: the connector, its inbound and outbound parts, connection
	 * definitions, config properties, authentication mechanisms and security permissions.
	 */
	public void visit(Connector connector) {
	}

	public void visit(OutboundResourceAdapter outboundResourceAdapter) {
	}

	public void visit(ConnectionDefinition connectionDefinition) {
	}

	public void visit(ConfigProperty configProperty) {
	}

	public void visit(AuthenticationMechanism authenticationMechanism) {
	}

	public void visit(SecurityPermission securityPermission) {
	}

	public void visit(InboundResourceAdapter inboundResourceAdapter) {
	}

	public void visit(MessageListener messageListener) {
	}

	/**
	 * ActivationConfigProperty and ConfigProperty are distinct overloads, though both parameters
	 * are named configProperty.
	 */
	public void visit(ActivationConfigProperty configProperty) {
	}

	public void visit(MessageDestination destination) {
	}

	public void visit(MessageDestinationReference reference) {
	}

	public void visit(PortletComponent portletComponent) {
	}

	/**
	 * These portlet overloads take the Default classes from the impl package rather than model
	 * interfaces, so a subclass overriding them depends on those concrete classes.
	 */
	public void visit(DefaultPortletPreference preference) {
	}

	public void visit(DefaultSharedSessionAttribute attribute) {
	}

	public void visit(DefaultPortletMode mode) {
	}

	public void visit(DefaultWindowState state) {
	}

	public void visit(DefaultUserAttribute attribute) {
	}

	public void visit(DefaultPortletSecurityConstraint constraint) {
	}

	public void visit(DefaultEventDefinition definition) {
	}

	public void visit(DefaultSharedRenderParameter parameter) {
	}
}
