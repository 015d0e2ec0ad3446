/*
 * Defines a fixed set of verifier error kinds, each pairing a short label with a sequential
 * numeric id and an optional quick fix that can repair the model element the error concerns.
 * Instances come only from the private constructor during static initialization, which draws ids
 * from one shared counter, so the order of the field declarations decides every id. Verifiers pass
 * one of these constants, a detailed message and the offending element to addError or addWarning.
 * Two constants are equal only when their ids match. Only BeanMissingJNDI overrides the quick-fix
 * methods; every other constant reports that no quick fix exists.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.EjbComponent;

public class ModelErrorConstant {
	
	/**
	 * Sequential number taken from count at construction: ModelBuilderError has 0, and
	 * BeanMissingJNDI, the last of 101 constants, has 100.
	 */
	private int id;
	/**
	 * Short label returned by toString; the detailed per-bean message travels separately, since
	 * the verifiers pass both the constant and their own text to addError and addWarning.
	 */
	private String text;

	/**
	 * Counter shared by all constants. It is declared above the constants, so its initializer runs
	 * first in textual static-initialization order and numbering starts at 0; after class
	 * initialization it holds 101. Adding a constant between existing ones shifts the id of every
	 * constant below it.
	 */
	private static int count = 0;
	
	/**
	 * Private, so the only instances are the static fields below, the anonymous BeanMissingJNDI
	 * subclass included. The post-increment hands out the current count and then advances it: the
	 * first call gets 0 and leaves count at 1.
	 */
	private ModelErrorConstant(String message){
		this.id = count++;
		this.text = message;
	
	}

	/**
	 * Returns only the short label, so concatenating or logging a constant yields text such as
	 * "Missing home interface".
	 */
	public String toString(){
		return text;
	}

	/**
	 * Because ids follow declaration order, any id stored or compared outside this class depends
	 * on that order staying the same.
	 */
	public int getId(){
		return id;
	}
	
	/**
	 * True exactly when the other object is a ModelErrorConstant, subclasses included, with the
	 * same id; the label is not compared. Since each construction takes a fresh id, each constant
	 * equals only itself, and null fails the instanceof test and gives false.
	 */
	public boolean equals(Object o){
		if(o instanceof ModelErrorConstant){
			if(((ModelErrorConstant)o).id==this.id){
				return true;
			}else{
				return false;
			}			
		}else{
			return false;	
		}
		
	}
		
	/**
	 * Returns false for every constant except BeanMissingJNDI, which overrides it; a caller can
	 * check it before offering getQuickFixDescription and quickFix.
	 */
	public boolean hasQuickFix(){
		return false;
	}
	
	/**
	 * Fixed text for constants without a repair; BeanMissingJNDI overrides it together with
	 * hasQuickFix and quickFix.
	 */
	public String getQuickFixDescription(){
		return "No quick fix available";	
	};
	
	/**
	 * Does nothing, so calling it on a constant without a quick fix leaves the model unchanged
	 * whatever args holds.
	 */
	public void quickFix(Object[] args){
	}
	
	
	/**
	 * These are the first two constants constructed, so they get ids 0 and 1; their labels mark
	 * entries that come from the ModelBuilder log.
	 */
	public static ModelErrorConstant ModelBuilderError  = new ModelErrorConstant("Error from ModelBuilder's log");
	public static ModelErrorConstant ModelBuilderWarning = new ModelErrorConstant("Warning from ModelBuilder's log");

	//Interfaces and endpoints
	public static ModelErrorConstant MissingImplClass = new ModelErrorConstant("Missing impl class");
	/**
	 * Interface and endpoint constants run from MissingImplClass, id 2, to
	 * SEIMethodDoesNotThrowRemoteException, id 18. SessionBeanVerifier raises MissingInterfaces
	 * only as a warning, and only when a stateless bean has none of its five interface classes.
	 */
	public static ModelErrorConstant MissingSEIClass = new ModelErrorConstant("Missing sei class");
	public static ModelErrorConstant MissingServiceInterface = new ModelErrorConstant("Missing service interface");
	public static ModelErrorConstant MissingJAXRPCHandlerClass = new ModelErrorConstant("Missing JAXRPC handler class");
	public static ModelErrorConstant MissingInterfaces = new ModelErrorConstant("No iterfaces.");	
	public static ModelErrorConstant MissingHome = new ModelErrorConstant("Missing home interface");
	public static ModelErrorConstant MissingRemote = new ModelErrorConstant("Missing remote interface");
	public static ModelErrorConstant MissingLocalHome = new ModelErrorConstant("Missing local home interface");
	public static ModelErrorConstant MissingLocal = new ModelErrorConstant("Missing local interface");
	public static ModelErrorConstant MissingLinkInLocalEjbRef = new ModelErrorConstant("Missing ejb-link in ejb-local-ref");

	public static ModelErrorConstant HomeDoesNotExtendEJBHome = new ModelErrorConstant("Home interface does not extend EJBHome");	
	public static ModelErrorConstant SEIDoesNotExtendRemote = new ModelErrorConstant("Service endpoint interface does not extend Remote");
	public static ModelErrorConstant ServiceInterfaceDoesNotExtendService = new ModelErrorConstant("Service interface does not extend javac.xml.rpc.Service");
	public static ModelErrorConstant CouldNotLoadServiceInterface = new ModelErrorConstant("Could not load service interface");
	public static ModelErrorConstant CouldNotLoadSEI = new ModelErrorConstant("Could not load service endpoint interface");	
	public static ModelErrorConstant JAXRPCHandlerDoesNotExtendHandler = new ModelErrorConstant("JAXRPC handler does not extend javax.xml.rpc.handler.Handler");	

	public static ModelErrorConstant SEIMethodDoesNotThrowRemoteException = new ModelErrorConstant("Service endpoint interface method does not throw RemoteException");
	
	//Beans
	public static ModelErrorConstant MissingCreateMethods = new ModelErrorConstant("Home interface does not define create");
	/**
	 * Bean constants run from MissingCreateMethods, id 19, to PrimaryKeyClassHashCode, id 71,
	 * covering create, home, remote, local, finder, select, modifier and primary-key checks.
	 * CreateDoesNotReturnVoid is raised at most once per verifyHomeCreateReturnType call, however
	 * many ejbCreate methods are wrong.
	 */
	public static ModelErrorConstant MissingEJBCreateMethods = new ModelErrorConstant("Impl. class does not define EJBCreate");	
	public static ModelErrorConstant MissingCorrespondingEJBCreate = new ModelErrorConstant("No matching EJBCreate for create");	

	public static ModelErrorConstant CreateDoesNotReturnRemote = new ModelErrorConstant("Create method does not return Remote");
	public static ModelErrorConstant CreateDoesNotReturnVoid = new ModelErrorConstant("Create method does not return void");
	public static ModelErrorConstant CreateNotRMIParam = new ModelErrorConstant("Create's parameters not RMI");
	public static ModelErrorConstant CreateNoRemoteException = new ModelErrorConstant("Create does not throw RemoteException");
	public static ModelErrorConstant CreateNoCreateException = new ModelErrorConstant("Create does not throw CreateException");	

	public static ModelErrorConstant MissingCorrespondingEJBHome = new ModelErrorConstant("Missing corresponding ejbHome in impl class");	
	public static ModelErrorConstant HomeDoesNotReturnRMI = new ModelErrorConstant("ejbHome does not return RMI type");
	public static ModelErrorConstant HomeNotRMIParam = new ModelErrorConstant("ejbHome paramters not RMI types");
	public static ModelErrorConstant HomeNoRemoteException = new ModelErrorConstant("ejbHome does not throw RemoteException");
	
	public static ModelErrorConstant RemoteInterfaceNotEJBObject = new ModelErrorConstant("Remote interface does not extend EJBObject");	
	public static ModelErrorConstant RemoteMethodNotInImpl = new ModelErrorConstant("Remote method not defined in impl class");
	public static ModelErrorConstant RemoteArgNotRMI = new ModelErrorConstant("Remote arguments not RMI");	
	public static ModelErrorConstant RemoteReturnTypeNotRMI = new ModelErrorConstant("Remote return type not RMI");
	public static ModelErrorConstant RemoteNotRemoteException = new ModelErrorConstant("Remote method does not throw RemoteException");

	public static ModelErrorConstant ModifierPublicNotStaticNotFinal = new ModelErrorConstant("Modifier must be public, non-final, non-static");
	/**
	 * ImplClassNotPublic, ImplClassFinal, ImplClassAbstract, ImplClassNoSuitableConstructor and
	 * ImplClassNotFinalize are each raised independently by SessionBeanVerifier.verifyImplClass,
	 * so one class can collect several of them.
	 */
	public static ModelErrorConstant ImplClassNotPublic = new ModelErrorConstant("Impl class must be public");
	public static ModelErrorConstant ImplClassFinal = new ModelErrorConstant("Impl class must not be final");
	public static ModelErrorConstant ImplClassAbstract = new ModelErrorConstant("Impl class must not be abstract.");
	public static ModelErrorConstant ImplClassNoSuitableConstructor = new ModelErrorConstant("Impl class has no suitable constructor");
	public static ModelErrorConstant ImplClassNotFinalize = new ModelErrorConstant("Impl class must not define finalize");
	
	public static ModelErrorConstant LocalHomeDoesNotExtendEJBLocalHome = new ModelErrorConstant("LocalHome does not extend EJBLocalHome");	
	public static ModelErrorConstant CreateDoesNotReturnLocal = new ModelErrorConstant("Create method does not return local interface");
	public static ModelErrorConstant LocalHomeRemoteException = new ModelErrorConstant("Local home method throws RemoteException");
	public static ModelErrorConstant LocalInterfaceNotEJBLocalObject = new ModelErrorConstant("Local interface does not extend EJBLocalObject");
	public static ModelErrorConstant LocalMethodNotInImpl = new ModelErrorConstant("Local interface methos not in impl class");	

	/**
	 * NotSessionBean is raised when the impl class is not assignable to javax.ejb.SessionBean,
	 * which is checked through a lazily loaded, cached Class.
	 */
	public static ModelErrorConstant NotSessionBean = new ModelErrorConstant("Impl class does not implement SessionBean");
	public static ModelErrorConstant NotEntityBean = new ModelErrorConstant("Impl class does not implement EntityBean");
	public static ModelErrorConstant CreateDoesNotReturnPrimaryKey = new ModelErrorConstant("ejbCreate does not return primary key");
	public static ModelErrorConstant EJBSelectWrongModifiers = new ModelErrorConstant("ejbSelect with wrong modifiers");
	public static ModelErrorConstant EJBSelectNoFinderException = new ModelErrorConstant("ejbSelect with no FinderException");
	public static ModelErrorConstant NoPostCreate = new ModelErrorConstant("postCreate not found");
	public static ModelErrorConstant PostCreatePublicVoid = new ModelErrorConstant("postCreate must be public void");		
	public static ModelErrorConstant FinderReturnType = new ModelErrorConstant("Find-method must return remote interface");
	public static ModelErrorConstant FinderNotRMIArgs = new ModelErrorConstant("Find-method RMI args");
	public static ModelErrorConstant FinderNotRemoteException = new ModelErrorConstant("Find-method RemoteException");
	public static ModelErrorConstant FindByPrimaryKey = new ModelErrorConstant("findbyPrimaryKey");	
	public static ModelErrorConstant FinderNotFinderException = new ModelErrorConstant("Find-method FinderException");			
	public static ModelErrorConstant NotMessageDrivenBean = new ModelErrorConstant("Bean must extend MessageDrivenBean");	
	public static ModelErrorConstant MessageDrivenNoEJBCreate = new ModelErrorConstant("MessageDriven bean must define ejbCreate");	
	public static ModelErrorConstant MessageDrivenNoOnMessage = new ModelErrorConstant("MessageDriven bean must define onMessage");	
	public static ModelErrorConstant UnknownPersistenceType = new ModelErrorConstant("Unknown persistence type");	
	public static ModelErrorConstant UnknownCMPVersion = new ModelErrorConstant("Unknown CMP version");	
	/**
	 * UnknownTransactionType is issued as a warning by verifyTransactionTypeSettings.
	 * WrongTransactionTypeAttribute is an error, raised only for container-managed session beans.
	 */
	public static ModelErrorConstant UnknownTransactionType = new ModelErrorConstant("Unknown transaction type");
	public static ModelErrorConstant WrongTransactionTypeAttribute = new ModelErrorConstant("Wrong transaction attribute");
	public static ModelErrorConstant UnknownMessageDrivenAcknowledge = new ModelErrorConstant("Unknown acknowledge mode");
	public static ModelErrorConstant NoPrimaryKeyClass = new ModelErrorConstant("No primary key");
	/**
	 * NoImplClass stops verifyImplClass early, so none of the modifier, constructor or finalize
	 * errors accompany it.
	 */
	public static ModelErrorConstant NoImplClass = new ModelErrorConstant("No impl class");
	public static ModelErrorConstant MessageDrivenCreateExteption = new ModelErrorConstant("ejb create throws exception");
	public static ModelErrorConstant PrimaryKeyClassEquals  = new ModelErrorConstant("Primary key must define equals");
	public static ModelErrorConstant PrimaryKeyClassHashCode  = new ModelErrorConstant("Primary key must define hashCode");	
	
	//Deployment descriptor
	public static ModelErrorConstant UnresolvedEjbRef = new ModelErrorConstant("Ejb ref not assigned");
	/**
	 * Deployment-descriptor constants, ids 72 to 92 from UnresolvedEjbRef to WSDLOverrideEmpty,
	 * concern unresolved references, missing or duplicate names, authentication settings and WSDL
	 * overrides.
	 */
	public static ModelErrorConstant UnresolvedWebServiceRef = new ModelErrorConstant("service ref not assigned");
	public static ModelErrorConstant UnresolvedEnvEntry = new ModelErrorConstant("Env entry not assigned");
	public static ModelErrorConstant MissingEjbName = new ModelErrorConstant("Missing ejb name");
	public static ModelErrorConstant MissingPortComponentName = new ModelErrorConstant("Missing web service port name");
	public static ModelErrorConstant MissingServiceRefName = new ModelErrorConstant("Missing web service reference name");
	public static ModelErrorConstant MissingJAXRPCHandlerName = new ModelErrorConstant("Missing JAXRPC handler name");

	public static ModelErrorConstant LocalLinkNotLocal = new ModelErrorConstant("Local link not local");
	public static ModelErrorConstant WrongAuthMethod = new ModelErrorConstant("Wrong auth-method");
	public static ModelErrorConstant MissingRealmName = new ModelErrorConstant("Missing realm name");
	public static ModelErrorConstant MissingFormErrorPage = new ModelErrorConstant("Missing form error page");
	public static ModelErrorConstant MissingFormLoginPage = new ModelErrorConstant("Missing form login page");
	public static ModelErrorConstant MissingServletName = new ModelErrorConstant("Missing servlet name");
	public static ModelErrorConstant MissingAuthMethod = new ModelErrorConstant("Missing auth method");
	public static ModelErrorConstant NameOverlap = new ModelErrorConstant("Children's names overlap");
	public static ModelErrorConstant DuplicatePortComponentName = new ModelErrorConstant("Duplicate web service port component name");	
	public static ModelErrorConstant DuplicateServiceRefName = new ModelErrorConstant("Duplicate web service reference name");	
	public static ModelErrorConstant DuplicateJAXRPCHandlerName = new ModelErrorConstant("Duplicate JAXRPC handler name");	
	public static ModelErrorConstant ServiceQNameNotSpecified = new ModelErrorConstant("Service QName must be specified when WSDL file is specified");
	public static ModelErrorConstant WSDLOverrideURL = new ModelErrorConstant("WSDL override must be http, https or file url");
	public static ModelErrorConstant WSDLOverrideEmpty = new ModelErrorConstant("WSDL override cannot be empty");

	
	/**
	 * Ids 93 to 99 cover endpoint address, auth-method, transport-guarantee and WSDL publish
	 * location formats. The accepted values appear only in the labels; these constants hold no
	 * validation logic.
	 */
	public static ModelErrorConstant EndpointAddressURIEmpty = new ModelErrorConstant("endpoint-address-uri cannot be empty");
	public static ModelErrorConstant EndpointAddressURIFormat = new ModelErrorConstant("endpoint-address-uri format must be context-root/url-pattern");
	public static ModelErrorConstant AuthMethodValues = new ModelErrorConstant("auth-method must be one of BASIC or CLIENT_CERT");

	public static ModelErrorConstant TransportGuarenteeMethodValues = new ModelErrorConstant("transport-guarantee must be one of NONE, INTEGRAL or CONFIDENTIAL");

	public static ModelErrorConstant WSDLPublishEmpty = new ModelErrorConstant("wsdl-publish-location cannot be empty");
	public static ModelErrorConstant WSDLPublishHTTPURLPattern = new ModelErrorConstant("HTTP url for wsdl-publish-location must follow patthen: <http|https>://<hostname>:[port]:<context-root>/<url-pattern>?WSDL");
	public static ModelErrorConstant WSDLPublishURLType = new ModelErrorConstant("wsdl-publish-location must be http, https or file url");


	/**
	 * The last constant, id 100, and the only one with a repair: an anonymous subclass that keeps
	 * the id-based equals of its parent.
	 */
	public static ModelErrorConstant BeanMissingJNDI = new ModelErrorConstant("JNDI name not set"){
		public boolean hasQuickFix(){
			return true;
		}
		public String getQuickFixDescription(){
			return "Sets jndi name to ejb/<bean name>";	
		};
		
		// args[0] must be an EjbComponent; an empty array or another type fails with an exception
		// before anything changes. The home JNDI name is overwritten with "ejb/" plus the bean
		// name, so a bean named Cart gets "ejb/Cart". Any further elements of args are ignored.
		public void quickFix(Object[] args){
			EjbComponent bean = (EjbComponent)args[0];
			bean.setHomeJndiName("ejb/"+bean.getName());
		}
	};
			
	
	
	
}
