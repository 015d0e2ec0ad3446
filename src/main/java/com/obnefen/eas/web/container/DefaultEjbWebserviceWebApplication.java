package com.obnefen.eas.web.container;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbMOPStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EjbWebserviceWebApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

import org.apache.log4j.Category;

/**
 * Web application backed by EJB jars registered per URL pattern. Its class loader and naming
 * contexts come from the EJB side.
 */
public class DefaultEjbWebserviceWebApplication extends EasWebApplication
	implements EjbWebserviceWebApplication {

    static final Category log = Category
	    .getInstance(DefaultEjbWebserviceWebApplication.class.getName());

    // =============================================================
    // Fields
    // =============================================================

    protected InvocationBlockFactory invocationFactory;

    /**
     * Maps URL pattern (String) to EjbJar. Because this is a HashMap, when several jars hold the
     * same name, which one the find methods return depends on iteration order, not on registration
     * order.
     */
    protected Map ejbJarMap = new HashMap();

    // =============================================================
    // Public API/Model info/Functionality
    // =============================================================

    /**
     * Registers an EJB jar under the given URL pattern.
     * 
     * @param urlPattern
     * @param ejbJar
     */
    public void addWebServiceEjbJar(String urlPattern, EjbJar ejbJar) {
	// Registering a second jar under the same pattern replaces the first.
	ejbJarMap.put(urlPattern, ejbJar);
    }

    /**
     * Returns the first web service with the given name found in the
     * registered EJB jars, or null.
     * 
     * @param webServiceName
     * @return
     */
    public WebService findWebService(String webServiceName) {
	Iterator iter = ejbJarMap.values().iterator();
	while (iter.hasNext()) {
	    EjbJar ejbJar = (EjbJar) iter.next();
	    WebService webService = ejbJar.findWebService(webServiceName);
	    if (webService != null)
		return webService;
	}
	return null;
    }
        
    /**
     * Lookup model/metainfo 
     * 
     * @param name
     * @return
     */
    public EjbMOPStatelessSessionComponent findEJB(String name) {
	Iterator iter = ejbJarMap.values().iterator();
	while (iter.hasNext()) {
	    EjbJar ejbJar = (EjbJar) iter.next();
	    EjbSessionComponent[] sessionComponents = ejbJar
		    .getEjbSessionComponents();
	    for (int i = 0; i < sessionComponents.length; i++) {
		EjbSessionComponent component = sessionComponents[i];
		// Only stateless MOP components match; any other session component with the same name is
		// skipped. A null name throws NullPointerException.
		if (name.equals(component.getName())
			&& component instanceof EjbMOPStatelessSessionComponent) {
		    return (EjbMOPStatelessSessionComponent) component;
		}
	    }
	}
	return null;
    }

    public InvocationBlockFactory getInvocationFactory() {
	return invocationFactory;
    }

    /**
     * @param invocationFactory
     */
    public void setInvocationFactory(
	    InvocationBlockFactory invocationFactory) {
	this.invocationFactory = invocationFactory;
    }

    /**
     * Returns the class loader of the invocation factory, or null if none is set.
     * 
     * @return
     */
    public ClassLoader getEJBContainerClassLoader() {
	if (invocationFactory != null) {
	    return invocationFactory.getClassLoader();
	} else {
	    return null;
	}
    }

    /**
     * Returns the EJB container class loader.
     * 
     * @return
     */
    public ClassLoader getClassLoader() {
	// The application has no loader of its own, so this is null until setInvocationFactory is
	// called.
	return getEJBContainerClassLoader();
    }
    
    /**
     * Context lookup 
     * @param sessionBeanName Bean to retrieve java naming context for.
     * @return
     */
    public Context getJavaCompContext(String sessionBeanName) {
	
    	EjbMOPStatelessSessionComponent ejbComp = findEJB(sessionBeanName);	
    	if(ejbComp != null){
    	    return ejbComp.getJavaCompContext();
    	}
    	
    	// Null is returned after logging, so callers must handle a missing context.
    	log.error(
    		new StringBuffer("Cannot find session bean called: ")
    			.append(sessionBeanName)
    			.append(" - the web service" + " for this bean may not have"+ " the correct java context")
    			.toString()
    	);
    			
    	return null;
    }

    /**
     * Model info
     * 
     * @param urlPattern
     * @return
     */
    public DirHandle getRootDir(String urlPattern) {
	// An unknown pattern gives null rather than an exception.
	if (ejbJarMap.containsKey(urlPattern)) {
	    EjbJar ejbJar = (EjbJar) ejbJarMap.get(urlPattern);
	    return ejbJar.getRootDir();
	}
	return null;
    }

    /**
     * Model info
     * 
     * @param urlPattern
     * @return
     */
    public DirHandle getApplicationRootDir(String urlPattern) {
	if (ejbJarMap.containsKey(urlPattern)) {
	    EjbJar ejbJar = (EjbJar) ejbJarMap.get(urlPattern);
	    return ejbJar.getApplicationRootDir();
	}
	return null;
    }

    /**
     * Returns the root of a volume opened on the system temp directory,
     * or null if it cannot be opened.
     *  
     * @return
     */
    public DirHandle getApplicationRootDir() {
       	try {
    	    // A new volume is opened on every call, and it is not tied to any registered jar.
    	    Volume volume = Volume.openVolume(new File(
    		    System.getProperty("java.io.tmpdir")), new Properties());
    	    return volume.getRootDir();
    	} catch (IOException e) {
    		return null;
    	}
    }

    public DirHandle getRootDir() {
	return getApplicationRootDir();
    }

}
