/*
 * Creates the metamodel objects that describe an enterprise application and its modules, either by
 * forwarding to a delegate of the same interface or by building default implementations. Covered
 * kinds include archives, EJB, web, connector, web-service mapping and portlet descriptors. Most
 * create methods read the shared delegate field first and return its result when it is non-null;
 * otherwise they construct the matching default class. The five containers built here (enterprise
 * archive, EJB jar, web application, application client and connector) are also given the factory
 * that the concrete subclass supplies through getMetaModelFactory; the other defaults are returned
 * without it. Each call reads the delegate anew, so changing the field affects only later
 * creations.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.cmp.ForeignKeyRelationRep;
import com.obnefen.eas.api.cmp.JXTableRelationRep;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.impl.DefaultForeignKeyRelationRep;
import com.obnefen.eas.api.cmp.impl.DefaultJXTableRelationRep;
import com.obnefen.eas.api.cmp.impl.DefaultTableField;
import com.obnefen.eas.api.cmp.impl.DefaultTableKey;
import com.obnefen.eas.api.cmp.impl.DefaultTableLayout;
import com.obnefen.eas.api.metamodel.ActivationConfigProperty;
import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.AuthenticationMechanism;
import com.obnefen.eas.api.metamodel.CMPCacheConfig;
import com.obnefen.eas.api.metamodel.CMPField;
import com.obnefen.eas.api.metamodel.ConfigProperty;
import com.obnefen.eas.api.metamodel.ConnectionDefinition;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.ConstructorParameterOrder;
import com.obnefen.eas.api.metamodel.EjbBmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.api.metamodel.EjbStatefulSessionComponent;
import com.obnefen.eas.api.metamodel.EjbStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.EventDefinition;
import com.obnefen.eas.api.metamodel.ExceptionMapping;
import com.obnefen.eas.api.metamodel.Filter;
import com.obnefen.eas.api.metamodel.FilterMapping;
import com.obnefen.eas.api.metamodel.GenericNamespace;
import com.obnefen.eas.api.metamodel.IORSecurityConfig;
import com.obnefen.eas.api.metamodel.InboundResourceAdapter;
import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.eas.api.metamodel.JAXRPCHandlerInitParam;
import com.obnefen.eas.api.metamodel.JSPComponent;
import com.obnefen.eas.api.metamodel.JSPPropertyGroup;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.eas.api.metamodel.MailResourceConf;
import com.obnefen.eas.api.metamodel.MessageDestination;
import com.obnefen.eas.api.metamodel.MessageDestinationReference;
import com.obnefen.eas.api.metamodel.MessageListener;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.MetaModelFactoryCreateOperations;
import com.obnefen.eas.api.metamodel.MethodParamPartsMapping;
import com.obnefen.eas.api.metamodel.OutboundResourceAdapter;
import com.obnefen.eas.api.metamodel.PackageMapping;
import com.obnefen.eas.api.metamodel.Parameter;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.PortComponentReference;
import com.obnefen.eas.api.metamodel.PortInfo;
import com.obnefen.eas.api.metamodel.PortMapping;
import com.obnefen.eas.api.metamodel.PortName;
import com.obnefen.eas.api.metamodel.PortletComponent;
import com.obnefen.eas.api.metamodel.PortletMode;
import com.obnefen.eas.api.metamodel.PortletPreference;
import com.obnefen.eas.api.metamodel.PortletSecurityConstraint;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.SOAPRole;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.SecurityPermission;
import com.obnefen.eas.api.metamodel.SecurityRealm;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.ServiceEndpointInterfaceMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointMethodMapping;
import com.obnefen.eas.api.metamodel.ServiceInterfaceMapping;
import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.ServletReference;
import com.obnefen.eas.api.metamodel.SharedRenderParameter;
import com.obnefen.eas.api.metamodel.SharedSessionAttribute;
import com.obnefen.eas.api.metamodel.StubProperty;
import com.obnefen.eas.api.metamodel.Tag;
import com.obnefen.eas.api.metamodel.TagAttribute;
import com.obnefen.eas.api.metamodel.TagFunction;
import com.obnefen.eas.api.metamodel.TagLibrary;
import com.obnefen.eas.api.metamodel.TagValidator;
import com.obnefen.eas.api.metamodel.TagVariable;
import com.obnefen.eas.api.metamodel.UserAttribute;
import com.obnefen.eas.api.metamodel.VariableMapping;
import com.obnefen.eas.api.metamodel.WSDLMessageMapping;
import com.obnefen.eas.api.metamodel.WSDLReturnValueMapping;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.metamodel.WebResourceCollection;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.metamodel.WebserviceEndpoint;
import com.obnefen.eas.api.metamodel.WindowState;
import com.obnefen.eas.api.metamodel.XMLNamespace;

/**
 * A default implementation of the create operations on 
 * {@link com.obnefen.eas.api.metamodel.MetaModelFactory MetaModelFactory}.
 * Unless a delegate is set, the methods return instances of the default
 * implementation of the respective interfaces.
 */

public abstract class DefaultMetaModelFactoryCreateOperations implements MetaModelFactoryCreateOperations {
	
	/**
	 * Optional factory of the same interface; when non-null, most create methods return what it
	 * produces instead of a default object. It is protected and has no setter in this class, so
	 * only subclasses or code in this package can assign it. On the delegate path the result is
	 * returned exactly as the delegate built it: the setMetaModelFactory step applied to default
	 * containers below is skipped, so wiring the delegate's objects is the delegate's own job.
	 */
	protected MetaModelFactoryCreateOperations delegate;

	/**
	 * Subclasses must provide implementation with reference to the {@link MetaModelFactory}.
	 */
	protected abstract MetaModelFactory getMetaModelFactory();
	
	/** {@inheritDoc} */
    public GenericNamespace createGenericNamespace() {
    	// The delegate check comes before any construction, so a non-null delegate fully replaces
    	// the default. If the delegate returns null, that null is passed on unchanged and no
    	// default is substituted.
    	if (delegate != null)
        	return delegate.createGenericNamespace();

    	// Without a delegate each call builds a new object, so two calls never return the same
    	// namespace instance.
    	return new DefaultGenericNamespace();
    }

	/** {@inheritDoc} */
    public EnterpriseArchive createEnterpriseArchive() {
    	if (delegate != null)
        	return delegate.createEnterpriseArchive();

    	EnterpriseArchive result = new DefaultEnterpriseArchive(); 		
		// The archive is given the subclass's factory before it is returned, so on the default
		// path a caller never receives one without it. getMetaModelFactory is called on every
		// creation and not cached here, so whatever the subclass returns at that moment is used.
		result.setMetaModelFactory(getMetaModelFactory());
		return result;
    }

	/** {@inheritDoc} */
    public EjbJar createEjbJar() {
    	if (delegate != null)
        	return delegate.createEjbJar();

    	EjbJar result = new DefaultEjbJar();
		// Worked case: with delegate null, createEjbJar() yields a new DefaultEjbJar holding the
		// factory that getMetaModelFactory() returns now. With a delegate D set, the result is
		// D.createEjbJar(), this line is never reached, and no factory is attached here.
		result.setMetaModelFactory(getMetaModelFactory());
		return result;
    }
	
	/** {@inheritDoc} */
	public EjbCmpEntityComponent createEjbCmpEntityComponent() {
		if (delegate != null)
        	return delegate.createEjbCmpEntityComponent();

    	// Unlike the archive and jar above, the bean component defaults here and in the next four
    	// methods are returned without a factory reference.
    	return new DefaultEjbCmpEntityComponent();
	}

	/** {@inheritDoc} */
	public EjbBmpEntityComponent createEjbBmpEntityComponent() {
    	if (delegate != null)
        	return delegate.createEjbBmpEntityComponent();
    	
		return new DefaultEjbBmpEntityComponent();
	}



	/** {@inheritDoc} */
	public EjbStatefulSessionComponent createEjbStatefulSessionComponent() {
    	if (delegate != null)
        	return delegate.createEjbStatefulSessionComponent();
    	
		return new DefaultEjbStatefulSessionComponent();
	}

	/** {@inheritDoc} */
	public EjbStatelessSessionComponent createEjbStatelessSessionComponent() {
		if (delegate != null)
			return delegate.createEjbStatelessSessionComponent();

		return new DefaultEjbStatelessSessionComponent();
	}

	/** {@inheritDoc} */
	public EjbMessageDrivenComponent createEjbMessageDrivenComponent() {
		if (delegate != null)
			return delegate.createEjbMessageDrivenComponent();

		return new DefaultEjbMessageDrivenComponent();
	}

	/** {@inheritDoc} */
	public EjbRelation createEjbRelation() {
		if (delegate != null)
			return delegate.createEjbRelation();

		// Relations and relationship roles come from separate calls and nothing here links a role
		// to a relation; any such link is made by the caller after creation.
		return new DefaultEjbRelation();
	}

	/** {@inheritDoc} */
	public EjbRelationshipRole createEjbRelationshipRole() {
		if (delegate != null)
			return delegate.createEjbRelationshipRole();

		return new DefaultEjbRelationshipRole();
	}

	/** {@inheritDoc} */
	public CMPField createCMPField() {
		if (delegate != null)
			return delegate.createCMPField();

		return new DefaultCMPField();
	}

	/** {@inheritDoc} */
	public Query createQuery() {
		if (delegate != null)
			return delegate.createQuery();

		return new DefaultQuery();
	}

	/** {@inheritDoc} */
	public EnvironmentEntry createEnvironmentEntry() {
		// These methods take no arguments and set no parent, so an environment entry, like the
		// references created next, belongs to no component until the caller attaches it.
		if (delegate != null)
			return delegate.createEnvironmentEntry();

		return new DefaultEnvironmentEntry();
	}

	/** {@inheritDoc} */
	public ResourceReference createResourceReference() {
		if (delegate != null)
			return delegate.createResourceReference();

		return new DefaultResourceReference();
	}

	/** {@inheritDoc} */
	public MailResourceConf createMailResourceConf() {
		if (delegate != null)
			return delegate.createMailResourceConf();

		return new DefaultMailResourceConf();
	}

	/** {@inheritDoc} */
	public EjbReference createEjbReference() {
		if (delegate != null)
			return delegate.createEjbReference();

		return new DefaultEjbReference();
	}

	/** {@inheritDoc} */
	public SecurityRole createSecurityRole() {
		if (delegate != null)
			return delegate.createSecurityRole();

		// Security roles, realms, constraints and auth constraints follow the plain pattern:
		// delegate first, otherwise a bare default with no factory.
		return new DefaultSecurityRole();
	}

	/** {@inheritDoc} */
	public SecurityRealm createSecurityRealm() {
		if (delegate != null)
			return delegate.createSecurityRealm();

		return new DefaultSecurityRealm();
	}

	/** {@inheritDoc} */
	public SecurityConstraint createSecurityConstraint() {
		if (delegate != null)
			return delegate.createSecurityConstraint();

		return new DefaultSecurityConstraint();
	}

	/** {@inheritDoc} */
	public AuthConstraint createAuthConstraint() {
		if (delegate != null)
			return delegate.createAuthConstraint();

		return new DefaultAuthConstraint();
	}

	/** {@inheritDoc} */
	public EjbOperation createEjbOperation() {
		if (delegate != null)
			return delegate.createEjbOperation();

		return new DefaultEjbOperation();
	}

	/** {@inheritDoc} */
	public WebApplication createWebApplication() {
		if (delegate != null)
			return delegate.createWebApplication();

		WebApplication result = new DefaultWebApplication();
		// The web application is the third container wired to the subclass's factory before
		// return. The servlet, JSP, parameter, mapping and tag objects created by the methods that
		// follow are not.
		result.setMetaModelFactory(getMetaModelFactory());
		return result;
	}

	/** {@inheritDoc} */
	public ServletComponent createServletComponent() {
		if (delegate != null)
			return delegate.createServletComponent();

		return new DefaultServletComponent();
	}

	/** {@inheritDoc} */
	public WebConApplication createWebConApplication() {
		// This method does not read the delegate itself; it goes through createWebApplication, so
		// the same delegate rule and factory wiring apply. The cast requires that the object
		// returned, whether from the delegate or the default, also implements WebConApplication;
		// otherwise a ClassCastException is thrown here.
		return (WebConApplication) createWebApplication();
	}

	/** {@inheritDoc} */
	public JSPComponent createJSPComponent() {
		if (delegate != null)
			return delegate.createJSPComponent();

		return new DefaultJSPComponent();
	}

	/** {@inheritDoc} */
	public JSPPropertyGroup createJSPPropertyGroup() {
		if (delegate != null)
			return delegate.createJSPPropertyGroup();

		return new DefaultJSPPropertyGroup();
	}

	/** {@inheritDoc} */
	public Parameter createParameter() {
		if (delegate != null)
			return delegate.createParameter();

		return new DefaultParameter();
	}

	/** {@inheritDoc} */
	public ServletMapping createServletMapping() {
		if (delegate != null)
			return delegate.createServletMapping();

		return new DefaultServletMapping();
	}

	/** {@inheritDoc} */
	public TagLibrary createTagLibrary() {
		if (delegate != null)
			return delegate.createTagLibrary();

		// The tag library and its tag, attribute, variable, function and validator parts each come
		// from their own method. None of them receives the factory, and none is added to a library
		// here.
		return new DefaultTagLibrary();
	}

	/** {@inheritDoc} */
	public Tag createTag() {
		if (delegate != null)
			return delegate.createTag();

		return new DefaultTag();
	}

	/** {@inheritDoc} */
	public TagAttribute createTagAttribute() {
		if (delegate != null)
			return delegate.createTagAttribute();

		return new DefaultTagAttribute();
	}

	/** {@inheritDoc} */
	public TagVariable createTagVariable() {
		if (delegate != null)
			return delegate.createTagVariable();

		return new DefaultTagVariable();
	}

	/** {@inheritDoc} */
	public TagFunction createTagFunction() {
		if (delegate != null)
			return delegate.createTagFunction();

		return new DefaultTagFunction();
	}

	/** {@inheritDoc} */
	public TagValidator createTagValidator() {
		if (delegate != null)
			return delegate.createTagValidator();

		return new DefaultTagValidator();
	}

	/** {@inheritDoc} */
	public ApplicationClient createApplicationClient() {
		if (delegate != null)
			return delegate.createApplicationClient();

		// The result is held in the concrete DefaultApplicationClient type but returned through
		// the ApplicationClient interface. It is the fourth container given the subclass's factory
		// before return.
		DefaultApplicationClient result = new DefaultApplicationClient();
		result.setMetaModelFactory(getMetaModelFactory());
		return result;
	}

	/** {@inheritDoc} */
	public WebResourceCollection createWebResourceCollection() {
		if (delegate != null)
			return delegate.createWebResourceCollection();

		return new DefaultWebResourceCollection();
	}

	/** {@inheritDoc} */
	public Filter createFilter() {
		if (delegate != null)
			return delegate.createFilter();

		return new DefaultFilter();
	}

	/** {@inheritDoc} */
	public FilterMapping createFilterMapping() {
		if (delegate != null)
			return delegate.createFilterMapping();

		return new DefaultFilterMapping();
	}

	/** {@inheritDoc} */
	public Connector createConnector() {
		if (delegate != null)
			return delegate.createConnector();

		Connector result = new DefaultConnector();
		// The connector is the fifth and last container given the factory. The config properties,
		// authentication mechanisms and security permissions created next are returned without
		// one.
		result.setMetaModelFactory(getMetaModelFactory());
		return result;
	}

	/** {@inheritDoc} */
	public ConfigProperty createConfigProperty() {
		if (delegate != null)
			return delegate.createConfigProperty();

		return new DefaultConfigProperty();
	}

	/** {@inheritDoc} */
	public AuthenticationMechanism createAuthenticationMechanism() {
		if (delegate != null)
			return delegate.createAuthenticationMechanism();

		return new DefaultAuthenticationMechanism();
	}

	/** {@inheritDoc} */
	public SecurityPermission createSecurityPermission() {
		if (delegate != null)
			return delegate.createSecurityPermission();

		return new DefaultSecurityPermission();
	}

	/** {@inheritDoc} */
	public TableLayout createTableLayout() {
		if (delegate != null)
			return delegate.createTableLayout();

		// The table layout, field, key and the two relation representation defaults come from the
		// cmp.impl package rather than this one, but follow the same delegate-first rule.
		return new DefaultTableLayout();
	}

	/** {@inheritDoc} */
	public TableField createTableField() {
		if (delegate != null)
			return delegate.createTableField();

		return new DefaultTableField();
	}

	/** {@inheritDoc} */
	public TableKey createTableKey() {
		if (delegate != null)
			return delegate.createTableKey();

		return new DefaultTableKey();
	}

	/** {@inheritDoc} */
	public ForeignKeyRelationRep createForeignKeyRelationRep() {
		if (delegate != null)
			return delegate.createForeignKeyRelationRep();

		return new DefaultForeignKeyRelationRep();
	}

	/** {@inheritDoc} */
	public JXTableRelationRep createJXTableRelationRep() {
		if (delegate != null)
			return delegate.createJXTableRelationRep();

		// Foreign-key and JX-table relation representations have separate entry points; choosing
		// between them is up to the caller, since neither method inspects anything before
		// creating.
		return new DefaultJXTableRelationRep();
	}

	/** {@inheritDoc} */
	public IORSecurityConfig createIORSecurityConfig() {
		if (delegate != null)
			return delegate.createIORSecurityConfig();

		return new DefaultIORSecurityConfig();
	}
	
	/** {@inheritDoc} */
    public JAXRPCHandler createJAXRPCHandler() {
		if (delegate != null)
			return delegate.createJAXRPCHandler();

		// Handlers and their init parameters are created independently; an init parameter is not
		// added to any handler here.
		return new DefaultJAXRPCHandler();
	}

	/** {@inheritDoc} */
	public JAXRPCHandlerInitParam createJAXRPCHandlerInitParam() {
		if (delegate != null)
			return delegate.createJAXRPCHandlerInitParam();
		
		return new DefaultJAXRPCHandlerInitParam();
	}

	/** {@inheritDoc} */
	public PortComponent createPortComponent() {
		if (delegate != null)
			return delegate.createPortComponent();

		return new DefaultPortComponent();
	}

	/** {@inheritDoc} */
	public ServletReference createServletReference() {
		if (delegate != null)
			return delegate.createServletReference();

		return new DefaultServletReference();
	}

	/** {@inheritDoc} */
	public WebServiceEjbReference createWebServiceEjbReference() {
		if (delegate != null)
			return delegate.createWebServiceEjbReference();

		return new DefaultWebServiceEjbReference();
	}

	/** {@inheritDoc} */
	public SOAPRole createSOAPRole() {
		if (delegate != null)
			return delegate.createSOAPRole();

		return new DefaultSOAPRole();
	}

	/** {@inheritDoc} */
	public WebService createWebService() {
		if (delegate != null)
			return delegate.createWebService();

		return new DefaultWebService();
	}

	/** {@inheritDoc} */
	public ConnectionDefinition createConnectionDefinition() {
		// This method and the three after it never read the delegate. A
		// DefaultConnectionDefinition is built even when delegate is non-null, so within this
		// class a delegate does not replace connection definitions, inbound or outbound resource
		// adapters, or message listeners.
		return new DefaultConnectionDefinition();
	}

	/** {@inheritDoc} */
	public InboundResourceAdapter createInboundResourceAdapter() {
		// Constructed directly whatever the delegate holds, so a subclass that wants another
		// inbound adapter must override this method.
		return new DefaultInboundResourceAdapter();
	}

	/** {@inheritDoc} */
	public MessageListener createMessageListener() {
		return new DefaultMessageListener();
	}

	/** {@inheritDoc} */
	public OutboundResourceAdapter createOutboundResourceAdapter() {
		// Last of the four methods built without the delegate. The method is public and not final,
		// so a subclass can override it to supply a different outbound adapter.
		return new DefaultOutboundResourceAdapter();
	}

	/** {@inheritDoc} */
	public PortComponentReference createPortComponentReference() {
		// From here to the end of the class, every create method reads the delegate first again.
		if (delegate != null)
			return delegate.createPortComponentReference();
		
		return new DefaultPortComponentReference();
	}
	
	/** {@inheritDoc} */
	public PortName createPortName() {
		if (delegate != null)
			return delegate.createPortName();
		
		return new DefaultPortName();
	}

	/**      {@inheritDoc}
	 */
	public WebServiceReference createWebServiceReference() {
		if (delegate != null)
			return delegate.createWebServiceReference();
		
		return new DefaultWebServiceReference();
	}

	/**      {@inheritDoc}
	 */
	public JavaWSDLMapping createJavaWSDLMapping() {
		if (delegate != null)
			return delegate.createJavaWSDLMapping();
		
		// The WSDL mapping root and the package, type, variable, exception and interface mappings
		// below are separate objects, and no method here nests one inside another.
		return new DefaultJavaWSDLMapping();
	}

	/**      {@inheritDoc}
	 */
	public PackageMapping createPackageMapping() {
		if (delegate != null)
			return delegate.createPackageMapping();
		
		return new DefaultPackageMapping();
	}

	/**      {@inheritDoc}
	 */
	public JavaXMLTypeMapping createJavaXMLTypeMapping() {
		if (delegate != null)
			return delegate.createJavaXMLTypeMapping();
		
		return new DefaultJavaXMLTypeMapping();
	}
	
	/**      {@inheritDoc}
	 */
	public VariableMapping createVariableMapping() {
		if (delegate != null)
			return delegate.createVariableMapping();
		
		return new DefaultVariableMapping();
	}

	/**      {@inheritDoc}
	 */
	public ExceptionMapping createExceptionMapping() {
		if (delegate != null)
			return delegate.createExceptionMapping();
		
		return new DefaultExceptionMapping();
	}
	
	/**      {@inheritDoc}
	 */
	public ConstructorParameterOrder createConstructorParameterOrder() {
		if (delegate != null)
			return delegate.createConstructorParameterOrder();
		
		// Even the constructor parameter order, which belongs to a type mapping, is created on its
		// own and returned unattached.
		return new DefaultConstructorParameterOrder();
	}
	

	/**      {@inheritDoc}
	 */
	public ServiceInterfaceMapping createServiceInterfaceMapping() {
		if (delegate != null)
			return delegate.createServiceInterfaceMapping();
		
		return new DefaultServiceInterfaceMapping();
	}

	/**      {@inheritDoc}
	 */
	public PortMapping createPortMapping() {
		if (delegate != null)
			return delegate.createPortMapping();
		
		return new DefaultPortMapping();
	}

	/**      {@inheritDoc}
	 */
	public ServiceEndpointInterfaceMapping createServiceEndpointInterfaceMapping() {
		if (delegate != null)
			return delegate.createServiceEndpointInterfaceMapping();
		
		return new DefaultServiceEndpointInterfaceMapping();
	}

	/**      {@inheritDoc}
	 */
	public ServiceEndpointMethodMapping createServiceEndpointMethodMapping() {
		if (delegate != null)
			return delegate.createServiceEndpointMethodMapping();
		
		// Endpoint method mappings, their parameter-part mappings and the WSDL message and
		// return-value mappings follow the same delegate-first, no-factory pattern.
		return new DefaultServiceEndpointMethodMapping();
	}
	
	/**      {@inheritDoc}
	 */
	public MethodParamPartsMapping createMethodParamPartsMapping() {
		if (delegate != null)
			return delegate.createMethodParamPartsMapping();
		
		return new DefaultMethodParamPartsMapping();
	}
	
	/**      {@inheritDoc}
	 */
	public WSDLMessageMapping createWSDLMessageMapping() {
		if (delegate != null)
			return delegate.createWSDLMessageMapping();
		
		return new DefaultWSDLMessageMapping();
	}

	/**      {@inheritDoc}
	 */
	public WSDLReturnValueMapping createWSDLReturnValueMapping() {
		if (delegate != null)
			return delegate.createWSDLReturnValueMapping();
		
		return new DefaultWSDLReturnValueMapping();
	}
	
	/**      {@inheritDoc}
	 */
	public QNameWrapper createQNameWrapper() {
		if (delegate != null)
			return delegate.createQNameWrapper();
		
		// The QName wrapper is returned in whatever state its default constructor leaves it; no
		// name or namespace is set here.
		return new DefaultQNameWrapper();
	}

	/**      {@inheritDoc}
	 */
	public XMLNamespace createXMLNamespace() {
		if (delegate != null)
			return delegate.createXMLNamespace();
		
		return new DefaultXMLNamespace();
	}

	/**      {@inheritDoc}
	 */
	public PortInfo createPortInfo() {
		if (delegate != null)
			return delegate.createPortInfo();
		
		// Port info and stub properties are created separately, so a stub property is tied to no
		// port until the caller links them.
		return new DefaultPortInfo();
	}

	/**      {@inheritDoc}
	 */
	public StubProperty createStubProperty() {
		if (delegate != null)
			return delegate.createStubProperty();
		
		return new DefaultStubProperty();
	}
	
	/**      {@inheritDoc}
	 */
	public WebserviceEndpoint createWebserviceEndpoint() {
		if (delegate != null)
			return delegate.createWebserviceEndpoint();
		
		return new DefaultWebserviceEndpoint();
	}

	/** {@inheritDoc} */
	public ActivationConfigProperty createActivationConfigProperty() {
		if (delegate != null)
			return delegate.createActivationConfigProperty();
		
		// Activation config properties, message destinations and destination references are
		// returned bare; a message-driven component does not receive them here.
		return new DefaultActivationConfigProperty();
	}
	
	/** {@inheritDoc} */
	public MessageDestination createMessageDestination() {
		if (delegate != null)
			return delegate.createMessageDestination();
		
		return new DefaultMessageDestination();
	}

	/** {@inheritDoc} */
	public MessageDestinationReference createMessageDestinationReference() {
		if (delegate != null)
			return delegate.createMessageDestinationReference();
		
		return new DefaultMessageDestinationReference();
	}
	
	/**      {@inheritDoc}
	 */
	public CMPCacheConfig createCMPCacheConfig() {
		if (delegate != null)
			return delegate.createCMPCacheConfig();
		
		// The CMP cache config default, like every non-container default in this class, carries no
		// factory reference.
		return new DefaultCMPCacheConfig();
	}
	
    /**      {@inheritDoc}      */
	public PortletComponent createPortletComponent() {
		if (delegate != null)
			return delegate.createPortletComponent();
		
		// Portlet-related defaults from here to the end add no factory wiring; each is either the
		// delegate's result or a new default instance.
		return new DefaultPortletComponent();
	}
	
	/**      {@inheritDoc}      */
	public PortletPreference createPortletPreference() {
		if (delegate != null)
			return delegate.createPortletPreference();
		
		return new DefaultPortletPreference();
	}

	/**      {@inheritDoc}      */
	public SharedSessionAttribute createSharedSessionAttribute() {
		if (delegate != null)
			return delegate.createSharedSessionAttribute();
		
		return new DefaultSharedSessionAttribute();
	}

	/**      {@inheritDoc}      */
	public PortletMode createPortletMode() {
		if (delegate != null)
			return delegate.createPortletMode();
		
		return new DefaultPortletMode();
	}

	/**      {@inheritDoc}      */
	public WindowState createWindowState() {
		if (delegate != null)
			return delegate.createWindowState();
		
		return new DefaultWindowState();
	}

	/**      {@inheritDoc}      */
	public UserAttribute createUserAttribute() {
		if (delegate != null)
			return delegate.createUserAttribute();
		
		return new DefaultUserAttribute();
	}

	/**      {@inheritDoc}      */
	public PortletSecurityConstraint createPortletSecurityConstraint() {
		if (delegate != null)
			return delegate.createPortletSecurityConstraint();
		
		return new DefaultPortletSecurityConstraint();
	}

	/**      {@inheritDoc}      */
	public EventDefinition createEventDefinition() {
		if (delegate != null)
			return delegate.createEventDefinition();
		
		return new DefaultEventDefinition();
	}

	/**      {@inheritDoc}      */
	public SharedRenderParameter createSharedRenderParameter() {
		if (delegate != null)
			return delegate.createSharedRenderParameter();
		
		// A call has only two outcomes, the delegate's result or a new default. No exception is
		// caught anywhere in this class, so a failure inside the delegate or a default constructor
		// reaches the caller unchanged.
		return new DefaultSharedRenderParameter();
	}



}
