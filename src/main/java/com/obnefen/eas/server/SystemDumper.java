/*
 * Produces an XML report of what a running server offers and returns it as one string. dump builds
 * a JDOM document rooted at obnefen-deployment-interface and fills it in a fixed order: endpoint
 * elements from the HTTP service, principal elements for group and then user principals from the
 * security service, and resource elements for each pool entry in jdbcpool.xml. Services come from
 * getService, which asks the kernel on behalf of its first child. Each section fails on its own: a
 * missing service or a parse error is logged, and the remaining sections are still written.
 */
package com.obnefen.eas.server;

import com.obnefen.eas.api.container.J2EEComponentContainer;
import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.container.SystemManager;
import com.obnefen.eas.api.service.HTTPService;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.util.EASEntityResolver;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.Kernel;

import java.beans.beancontext.BeanContextChild;
import java.beans.beancontext.BeanContextServiceRevokedEvent;
import java.beans.beancontext.BeanContextServiceRevokedListener;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TooManyListenersException;

import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Builds a obnefen-deployment-interface XML document listing HTTP endpoints, group and user
 * principals, and the pooled DataSources from jdbcpool.xml, and returns it as indented text.
 */
public class SystemDumper {
    private static final Category log =
            Category.getInstance(SystemDumper.class);

    /**
     * Source of every service lookup in getService; set once by the constructor.
     */
    Kernel kernel;

    SystemDumper(Kernel kernel) {
        this.kernel = kernel;
    }

    /**
     * Returns the contents of the StringWriter, so some text is returned even if rendering fails
     * part-way; systemName picks one system container, or all of them when null.
     */
    String dump(String systemName) {
		Element root = new Element("obnefen-deployment-interface");
		// The DOCTYPE identifiers are only written into the output; nothing here reads the DTD
		// while building.
		Document doc = new Document(root, new DocType("obnefen-deployment-interface", "-//Obnefen Technologies//DTD Obnefen Deployment interface 1.0//EN", "http://obnefen.com/j2ee/dtds/obnefen-deployment-interface_1_0.dtd"));

		// Get the HTTP service.
        HTTPService httpService = (HTTPService)getService(HTTPService.class);

        // Did we get it?
		if (httpService != null) {
			// Each named endpoint adds one endpoint element holding an endpoint-name child; an
			// empty array adds nothing.
			String[] endpointNames = httpService.getNamedEndpoints();
			for (int i = 0; i < endpointNames.length; i++) {
				Element endpointElement = new Element("endpoint");
				root.addContent(endpointElement);
				Element endpointNameElement = new Element("endpoint-name");
				endpointElement.addContent(endpointNameElement);
				endpointNameElement.addContent(endpointNames[i]);
			}
			
		} else {
			log.error("Unable to lookup HTTPService");
		}
		
		// Get the security service.
        SecurityService securityService = (SecurityService) getService(SecurityService.class);

        // Did we get it?
		if (securityService != null) {

			// Get the group Principals.
			Principal[] principals = securityService.getGroupPrincipals();
			// Group and user principals become principal elements of the same shape, so the output
			// does not say which kind a name is; groups come first.
			for (int i = 0; i < principals.length; i++) {
				Element principalElement = new Element("principal");
				root.addContent(principalElement);
				Element principalNameElement = new Element("principal-name");
				principalElement.addContent(principalNameElement);
				principalNameElement.addContent(principals[i].getName());
			}
			
			// Get the user Principals.
			principals = securityService.getUserPrincipals();
			for (int i = 0; i < principals.length; i++) {
				Element principalElement = new Element("principal");
				root.addContent(principalElement);
				Element principalNameElement = new Element("principal-name");
				principalElement.addContent(principalNameElement);
				principalNameElement.addContent(principals[i].getName());
			}
		} else {
			log.error("Unable to lookup SecurityService");
		}

		
		// Get the ManagementEJB from the current context.
		try {
			createManagementEJB();
		} catch (Exception e) {
			// Ignore failures.
		}
		
        // Get the system manager interface.
        SystemManager systemManager = ((SystemManager)getService(SystemManager.class));
        if (systemManager == null)
        	log.error("Unable to lookup SystemManager");
        else
        {
	        try
	        {
	        	SystemContainer[] systemContainers = null;
	        	// A null name means every system container; otherwise a one-element array holding
	        	// just the named container is built.
	        	if (systemName == null)
	        		systemContainers = systemManager.getSystemContainers();
	        	else
	        		systemContainers = new SystemContainer[] {systemManager.getSystemContainer(systemName)};
	        	
	            for (int i=0; i<systemContainers.length; i++)
	            {
	            	J2EEComponentContainer[] containers = systemContainers[i].getComponentContainers();
	            	for (int j = 0; j < containers.length; j++) {
	            	}
	            }
	        }
	        catch (Exception e)
	        {
	            // Any exception from the manager or a container ends up here and is logged, and
	            // the dump carries on with the JDBC section.
	            log.error("", e);
	        }
        }

        // A local class, so createPooledEntry appends to dump's own root; the doc and root
        // declared inside parse shadow the outer ones only within parse.
        class JdbcConfigReader
        {
            String xmlFilename;
    
            SAXBuilder builder;
    
            /**
             * Must run before parse, which uses builder; validation is on, so jdbcpool.xml has to
             * pass DTD checks, with entities resolved through EASEntityResolver.
             */
            public void init(String xmlFilename)
            {
                this.xmlFilename = xmlFilename;
    
                // Configure SAXBuilder
                builder = new SAXBuilder();
                builder.setValidation(true);
                builder.setEntityResolver(new EASEntityResolver());
            }
    
            /**
             * Pool entries are read first from inside each data-source element and then from
             * top-level pool-entry elements. For example, one data-source with two entries plus
             * one top-level entry yields three resource elements in that order. Build and
             * validation errors propagate to the catch in dump.
             */
            public void parse() throws Exception
            {
                // Ensure that the ENGLISH locale is default.
                Locale previous = Locale.getDefault();
                if (!Locale.ENGLISH.equals(previous))
                {
                    if (log.isDebugEnabled())
                        log.debug("Changing locale from " + Locale.getDefault()
                                + " to " + Locale.ENGLISH);
                    
                    // This changes the JVM-wide default locale for every thread until the build
                    // below ends, when the previous one is restored.
                    Locale.setDefault(Locale.ENGLISH);
                
                }
    
                Document doc;
                try
                {
                    doc = builder.build(new File(xmlFilename));
                }
                finally
                {
                    Locale.setDefault(previous);
                }
    
                Element root = doc.getRootElement();
    
                // Process DataSource definitions.
                List dataSourceDefs = root.getChildren("data-source");
                for (Iterator i = dataSourceDefs.iterator(); i.hasNext();)
                {
                    Element e = (Element)i.next();
                    handleDataSourceDef(e);
                }
    
                // Process PoolEntry definitions.
                List poolentryDefs = root.getChildren("pool-entry");
                
                for (Iterator i = poolentryDefs.iterator(); i.hasNext();)
                {
                    Element e = (Element)i.next();
    
                    String jndiName = e.getAttributeValue("jndi-name");
                    String dsName = e.getAttributeValue("data-source-jndi-name");
    
                    createPooledEntry(jndiName);
                }
            }
    
            /**
             * Called once per data-source element; each nested pool-entry contributes only its
             * jndi-name attribute.
             */
            protected void handleDataSourceDef(Element e) throws Exception
            {
                // Process PoolEntry definitions.
                Collection poolEntries = e.getChildren("pool-entry");
                if (poolEntries == null)
                    return;
    
                for (Iterator i = poolEntries.iterator(); i.hasNext();)
                {
                    Element poolEntry = (Element)i.next();
                    createPooledEntry(poolEntry.getAttributeValue("jndi-name"));
                }
            }
    
            /**
             * Adds to the report document, not to the parsed file, a resource element typed
             * java.sql.DataSource with the given JNDI name.
             */
            protected void createPooledEntry(String jndiName)
            {
				Element resourceElement = new Element("resource");
				root.addContent(resourceElement);
		
				Element typeElement = new Element("type");
				typeElement.addContent("java.sql.DataSource");
				resourceElement.addContent(typeElement);

				Element jndiNameElement = new Element("jndi-name");
				jndiNameElement.addContent(jndiName);
				resourceElement.addContent(jndiNameElement);

			}
        
        }

      // Parse the jdbcpool.xml file to read the (managed ) DataSources.
        JdbcConfigReader jdbcConfigReader = new JdbcConfigReader();
        // The file sits in the directory from Util.getConfigDir(); if it is missing or invalid, an
        // error is logged and the report simply has no resource elements.
        File dataSourceInitFile = new File(Util.getConfigDir(), "jdbcpool.xml");
        jdbcConfigReader.init(dataSourceInitFile.getPath());
        try
        {
            jdbcConfigReader.parse();
        }
        catch (Exception e)
        {
		    log.error("Unable to parse jdbcpool.xml" ,e);
        }



		// Render resulting XML.
        StringWriter writer = new StringWriter();
        try
        {
            // setIndent adds four spaces per nesting level on top of the raw format.
            XMLOutputter outputter = new XMLOutputter(Format.getRawFormat().setIndent("    "));
            
            outputter.output(doc, writer);
        }
        catch (IOException ex)
        {
			// Whatever was already written to the writer is still returned below.
			log.error("", ex);
        }
            
        return writer.toString();
        
     }

    /**
     * Obtain the service from the first component in the kernel
     */
    private Object getService(Class serviceClass) {
        Object service = null;
        try {
            // The first child from kernel.iterator() acts as the requestor, so the kernel must
            // hold at least one child. A TooManyListenersException is logged and yields null,
            // which callers treat as the service being unavailable.
            Iterator i = kernel.iterator();
            BeanContextChild ch = (BeanContextChild) i.next();
            service = kernel.getService(
                                        ch,
                                        this,
                                        serviceClass,
                                        null,
                                        new BeanContextServiceRevokedListener() {
                                            // Revocation is ignored, so a reference that was
                                            // already returned stays in the caller's hands.
                                            public void serviceRevoked(BeanContextServiceRevokedEvent bcsre) {
                                            }
                                        });
        } catch (TooManyListenersException ex) {
            log.error("too many listeners", ex);
        }
        return service;
    }

	/**
	 * The JNDI name comes from the obnefen.mejb system property and defaults to ejb/MEJB.
	 */
	Management createManagementEJB() throws Exception {
		// This method creates managemnent EJB (MEJB) instance through remote calls.
		  InitialContext ic = new InitialContext();
		  // The naming context is closed on every path, including when lookup, narrow or create
		  // throws; the binding enumeration is closed in its own finally.
		  try {
		  NamingEnumeration list = ic.listBindings("/");
		  try {
		  while (list.hasMore()) {
		    Binding b = (Binding) list.next();
		  }
		  } finally {
		    list.close();
		  }

		  // lookup to home object
		  String mEjbName = System.getProperty("obnefen.mejb", "ejb/MEJB");
		  Object o = ic.lookup(mEjbName);
		  // narrow is used because the bound object may be an RMI-IIOP stub that a plain cast
		  // would reject.
		  ManagementHome home = (ManagementHome)PortableRemoteObject.narrow(o, ManagementHome.class);

		  // create
		  return home.create();
		  } finally {
		    ic.close();
		  }
		}
}
