/*
 * Checks EJB components, web applications, application clients, web service endpoints and web
 * services for basic configuration problems, and records each problem through the inherited
 * addError or addWarning instead of throwing. Each public method checks one element on its own, so
 * they can be called in any order. Findings build up in the inherited lists until the caller reads
 * or flushes them. Some methods also store their argument in the fields below, which then hold the
 * element most recently checked.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.MessageDestination;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.metamodel.WebserviceEndpoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/** The purpose of this verifier is to ensure basic sanity of the model.
 */
public class ObnefenSystemConfVerifier extends Verifier
{
  /**
   * These fields are overwritten by verifyJndiSettings and the verifyEjbRef overloads on each
   * call. Methods whose parameter is named bean shadow the bean field and use the argument
   * instead.
   */
  WebApplication webApp;
  ApplicationClient appClient;
  EjbComponent bean;
  String ejbName;
  
  //-----------------------------------------------------------------------
  public void verifyJndiSettings(EjbComponent bean)
  //-----------------------------------------------------------------------
  {
    // The bean name is cached so that both error messages below can quote it.
    this.bean = bean;
    ejbName = bean.getName();
    // The JNDI name is read for every bean but is only checked for beans that are not
    // message-driven.
    String jndiName = bean.getHomeJndiName();
    // if no JNDI name, error
    if (bean.isMessageDrivenComponent()) {
      // MessageDrivenBeans do not use JNDI
      // But they must have An MDB or queue associated with the bean.
      MessageDestination dest = ((EjbMessageDrivenComponent) bean).getMessageDestination();
      // A message-driven bean passes when it has a destination, whatever its JNDI name. A missing
      // destination is still reported under the BeanMissingJNDI code.
      if (dest == null) {
	addError(ModelErrorConstant.BeanMissingJNDI, "Bean \"" + ejbName + "\": no message destination set.", bean);
      }
    } else {
      // Null and empty both count as missing, but a whitespace-only name such as " " passes
      // because it is not trimmed.
      if ((jndiName == null) || (jndiName.length() == 0)) {
	addError(ModelErrorConstant.BeanMissingJNDI, "Bean \"" + ejbName + "\": jndi-name not set.", bean);
      }
    }
  }

  //-----------------------------------------------------------------------
  public void verifyNameOverlap(EjbComponent bean)
  //-----------------------------------------------------------------------
  {
    // tmp holds the names seen so far; ArrayList.contains is a linear scan, so the check grows
    // quadratically with the number of children.
    ArrayList tmp = new ArrayList();
    ArrayList children = new ArrayList();
    // Environment entries, resource references and EJB references go into one pool, so a name
    // clash across kinds is also reported, e.g. an env entry and a resource reference both named
    // "jdbc/X". Web service references are not part of this pool.
    EnvironmentEntry [] entries =  bean.getEnvironmentEntries(); 
    for (int i=0;i<entries.length;i++) {
      children.add(entries[i]); 
    }
    ResourceReference [] resrefs =  bean.getResourceReferences(); 
    for (int i=0;i<resrefs.length;i++) {
      children.add(resrefs[i]); 
    }
    EjbReference [] ejbrefs =  bean.getEjbReferences(); 
    for (int i=0;i<ejbrefs.length;i++) {
      children.add(ejbrefs[i]); 
    }
    
    Iterator i = children.iterator();
    while (i.hasNext()) {
      // Children with a null name are skipped. A name that appears three times gives two errors,
      // one for its second and one for its third occurrence.
      String name = ((ModelElement)i.next()).getName();
      if ( name != null) {
	if (tmp.contains(name)) {
	  addError(ModelErrorConstant.NameOverlap, "Component \"" + bean + ": More than one child with name \"" + name + "\"", bean);
	} else {
	  tmp.add(name);
	}
      }
    }
    
  }
  
  //-----------------------------------------------------------------------
  public void verifyEjbRef(WebApplication w)
  //-----------------------------------------------------------------------
  {
    webApp = w;
    // selectModelElements with a TypePredicate collects the EjbReference elements under the web
    // application, and the empty typed array sets the element type of the result. The cast throws
    // ClassCastException if the web application is not a Namespace.
    EjbReference [] ejbRefs =   (EjbReference[]) ((Namespace) webApp).selectModelElements(new TypePredicate(EjbReference.class), new EjbReference[0]); 
    
    for (int i=0;i<ejbRefs.length;i++) {
      // If jndi name is set, it is ok
      if ((ejbRefs[i].getJndiName() == null) || ("".equals(ejbRefs[i].getJndiName()))) {
	// If linked to an ejb and this is set correctly, it is ok
	String comp = ejbRefs[i].getEjbLinkName();
	// For web applications only the link name text is checked, and a whitespace-only name counts
	// as missing. Whether the name matches an existing bean is not checked here, unlike the two
	// other overloads, which use getEjbLinkValue.
	if (comp == null || comp.trim().length() == 0) {
	  // else error
	  String n = webApp.getName();
	  // This fallback keeps the message readable when the web application has no name.
	  if (n == null || n.length() == 0) {
	    n = "unknown name";
	  }
	  // add error
	  addError(ModelErrorConstant.UnresolvedEjbRef, "Web application \""+ n + "\": Cannot resolve ejb-ref \"" + ejbRefs[i] + "\".",webApp);
	}
      }
    }
  }
  
  //-----------------------------------------------------------------------
  public void verifyEjbRef(ApplicationClient a)
  //-----------------------------------------------------------------------
  {
    appClient = a;
    // This overload works like the web application one, except that the link must resolve to a
    // component.
    EjbReference [] ejbRefs =  (EjbReference[]) ((Namespace) appClient).selectModelElements(new TypePredicate(EjbReference.class), new EjbReference[0]); 
    
    for (int i=0;i<ejbRefs.length;i++) {
      // If jndi name is set, it is ok
      if ((ejbRefs[i].getJndiName() == null) || ("".equals(ejbRefs[i].getJndiName()))) {
	// If linked to an ejb and this is set correctly, it is ok
	EjbComponent comp = ejbRefs[i].getEjbLinkValue();
	// A link name that resolves to no component also gives a null value here, so a dangling link
	// is reported as well as a missing one.
	if (comp == null) {
	  // else error
	  String n = appClient.getName();
	  if (n == null || n.length() == 0) {
	    n = "unknown name";
	  }
	  // add error
	  addError(ModelErrorConstant.UnresolvedEjbRef, "Application client \""+ n + "\": Cannot resolve ejb-ref \"" + ejbRefs[i] + "\".",appClient);
	}
      }
    }
  }
  
  //-----------------------------------------------------------------------
  public void verifyEjbRef(EjbComponent bean)
  //-----------------------------------------------------------------------
  {
    // Unlike the other overloads, this one stores nothing in the fields, and it makes a second
    // check on local references.
    EjbReference [] ejbRefs =   (EjbReference[]) ((Namespace) bean).selectModelElements(new TypePredicate(EjbReference.class), new EjbReference[0]); 
    
    for (int i=0;i<ejbRefs.length;i++) {
      // If jndi name is set, it is ok
      // If linked to an ejb and this is set correctly, it is ok
      EjbComponent comp = ejbRefs[i].getEjbLinkValue();
      if ((ejbRefs[i].getJndiName() == null) || ("".equals(ejbRefs[i].getJndiName()))) {
	if (comp == null) {
	  // else error
	  String n = bean.getName();
	  if (n == null || n.length() == 0) {
	    n = "unknown name";
	  }
	  // add error
	  addError(ModelErrorConstant.UnresolvedEjbRef, "Bean \""+ n + "\": Cannot resolve ejb-ref \"" + ejbRefs[i] + "\".",bean);
	}
      }
      if (comp != null) {
	// A local reference requires the target bean to declare a local interface. The error is
	// attached to the target component, not to the bean that holds the reference.
	if (ejbRefs[i].isLocal()) {
	  if (comp.getLocalInterfaceClass() == null) {
	    addError(ModelErrorConstant.LocalLinkNotLocal, "Bean \"" + comp.getName() + "\" is being referenced locally by \"" + bean.getName() + "\". Must define local interface.", comp);
	  }
	}
      }
    }
  }
  
  //-----------------------------------------------------------------------
  public void verifyEnvEntries(EjbComponent bean)
  //-----------------------------------------------------------------------
  {
    // Without a bean or an implementation class there is nothing to scan, so no findings are
    // added.
    if (bean == null) return;
    
    Class beanClass = bean.getImplementationClass();
    if (beanClass == null) return;
    
    // These are the declared names, one list per kind, and the lookups below are exact,
    // case-sensitive string matches.
    ArrayList env = new ArrayList();
    ArrayList res = new ArrayList();
    ArrayList ejb = new ArrayList ();
    ArrayList ws = new ArrayList ();

    EnvironmentEntry [] entries =  bean.getEnvironmentEntries(); 
    for (int i=0;i<entries.length;i++) {
      env.add(entries[i].getName()); 
    }
    
    ResourceReference [] resrefs =  bean.getResourceReferences(); 
    for (int i=0;i<resrefs.length;i++) {
      res.add(resrefs[i].getName()); 
    }
    
    EjbReference [] ejbrefs =  bean.getEjbReferences(); 
    for (int i=0;i<ejbrefs.length;i++) {
      ejb.add(ejbrefs[i].getName()); 
    }
    
    WebServiceReference [] wsrefs =  bean.getWebServiceReferences(); 
    for (int i=0;i<wsrefs.length;i++) {
      ws.add(wsrefs[i].getName()); 
    }
    
    // Each string that ClassVivisectionist returns for the bean class is searched for the
    // environment naming prefix.
    String[] fld = ClassVivisectionist.getConstantStrings(beanClass);
    new HashSet();
    for (int i=0;i<fld.length;i++) { 
      // The prefix may appear anywhere in the string. The 14 characters skipped are the length of
      // "java:comp/env/", so "java:comp/env/ejb/Order" yields "ejb/Order".
      int index = fld[i].indexOf("java:comp/env/");
      if (index > -1) {
	String entry = fld[i].substring(index + 14);
	entry = entry.trim();
	// A string that ends right after the prefix yields an empty entry and is ignored.
	if (entry.length() > 0) {
	  // The prefix decides which list is searched: "ejb/" names are checked against EJB
	  // references, "service/" names against web service references, and any other name may match
	  // either an env entry or a resource reference. Unmatched names are warnings, not errors.
	  if (entry.startsWith("ejb/")) {
	    if (!ejb.contains(entry)) {
	      addWarning(ModelErrorConstant.UnresolvedEjbRef, "Bean \"" + bean.getName() + "\": Unresolved reference from code: \"" + entry + "\".",bean);
	    }
	  } else if (entry.startsWith("service/")) {
	    if (!ws.contains(entry)) {
	      addWarning(ModelErrorConstant.UnresolvedWebServiceRef, "Bean \"" + bean.getName() + "\": Unresolved reference from code: \"" + entry +"\".",bean);
	    }
	  } else {
	    boolean found = false;
	    if (env.contains(entry)) {
	      found = true;
	    }
	    if (res.contains(entry)) {
	      found = true;
	    }
	    if (!found) {
	      addWarning(ModelErrorConstant.UnresolvedEnvEntry,"Bean \"" + bean.getName() + "\": Unresolved reference from code: \"" + fld[i] + "\".",bean);
	    }
	  }
	}
      }
    }
  }

  //-----------------------------------------------------------------------
  public void verifyWebServiceEndpoint(EjbComponent bean)
  //-----------------------------------------------------------------------
  {

    bean.getName();
    WebserviceEndpoint wsEndpoint = bean.getWebserviceEndpoint();
    // Beans without a web service endpoint have nothing to check here.
    if (wsEndpoint == null) return;

    String portComponentName = wsEndpoint.getPortComponentName();
    String endpointAddressURI = wsEndpoint.getEndpointAddressURI();
    String authMethod = wsEndpoint.getAuthMethod();
    String transport = wsEndpoint.getTransportGuarantee();

    // A null URI is not checked. An empty URI is an error, and otherwise the URI only needs a
    // slash somewhere: "ctx/svc" and "/svc" pass, while "svc" fails.
    if (endpointAddressURI != null) {
      int slashIndex = endpointAddressURI.indexOf("/");

      if (endpointAddressURI.length() == 0) {
        addError(ModelErrorConstant.EndpointAddressURIEmpty, "Web service endpoint \"" + portComponentName + "\": endpoint-address-uri cannot be empty", wsEndpoint);
      }
      else if (slashIndex == -1) {
        addError(ModelErrorConstant.EndpointAddressURIFormat, "Web service endpoint \"" + portComponentName + "\": endpoint-address-uri format must be context-root/url-pattern", wsEndpoint);
      }
    }

    // The comparison ignores case, so "basic" passes, and a null auth method is allowed.
    if (authMethod != null) {
      if (!authMethod.equalsIgnoreCase("BASIC")) {
        if (!authMethod.equalsIgnoreCase("CLIENT_CERT")) {
	  addError(ModelErrorConstant.AuthMethodValues, "Web service endpoint \"" + portComponentName + "\": auth-method must be one of BASIC or CLIENT_CERT", wsEndpoint);
        }
      }
    }

    // Transport guarantee follows the same rule: null is allowed, and the three values match
    // regardless of case.
    if (transport != null) {
      if (!transport.equalsIgnoreCase("NONE")) {
        if (!transport.equalsIgnoreCase("INTEGRAL")) {
          if (!transport.equalsIgnoreCase("CONFIDENTIAL")) {
	    addError(ModelErrorConstant.TransportGuarenteeMethodValues, "Web service endpoint \"" + portComponentName + "\": transport-guarantee must be one of NONE, INTEGRAL or CONFIDENTIAL", wsEndpoint);
          }
        }
      }
    }
  }

  //-----------------------------------------------------------------------
  public void verifyWebServiceReference(WebServiceReference serviceRef)
  //-----------------------------------------------------------------------
  {
    serviceRef.getWSDLFile();
  }

  //-----------------------------------------------------------------------
  public void verifyWebService(WebService webService)
  //-----------------------------------------------------------------------
  {
    String wsdlPublishLocation = webService.getWsdlPublishLocation();
    String webServiceName = webService.getName();

    // A null publish location is not checked.
    if (wsdlPublishLocation != null) {
      if (wsdlPublishLocation.length() == 0) {
        addError(ModelErrorConstant.WSDLPublishEmpty, "Web service \"" + webServiceName + "\": wsdl-publish-location cannot be empty", webService);
      }
      else if (wsdlPublishLocation.startsWith("http")) {
        boolean urlError = false;
        // The length check comes before substring and flags very short values such as "http"
        // directly.
        if (wsdlPublishLocation.length() < 6) {
          urlError = true;
        }
        else {
          String lastFiveLetters = wsdlPublishLocation.substring(wsdlPublishLocation.length() - 5);
          if (!"?WSDL".equalsIgnoreCase(lastFiveLetters)) {
            urlError = true;
          }
        }
        if (urlError) {
          addError(ModelErrorConstant.WSDLPublishHTTPURLPattern, "Web service \"" + webServiceName + "\": HTTP url for wsdl-publish-location must follow patthen: <http|https>://<hostname>:[port]:<context-root>/<url-pattern>?WSDL", webService);
        }
      } 
      else if (!wsdlPublishLocation.startsWith("file")) {
        addError(ModelErrorConstant.WSDLPublishURLType, "Web service \"" + webServiceName + "\": wsdl-publish-location must be http, https or file url", webService);
      }
    }
  }
}
