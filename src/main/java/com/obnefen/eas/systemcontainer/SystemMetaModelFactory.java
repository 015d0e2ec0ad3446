/*
 * Creates J2EE meta-model objects and gives each EJB jar, web application, application client and
 * connector a classloader. The classloader depends on the isolation level fixed at construction.
 * createEnterpriseArchive remembers the archive it creates and, for APPLICATION or MODULE, gives
 * it its own loader under the system container's loader. Modules created afterwards share or build
 * on that archive loader, so the archive must be created before its modules. EJB and web creation
 * first switch the delegate to the matching container's create operations when such a container
 * was given.
 */
package com.obnefen.eas.systemcontainer;

import com.obnefen.eas.api.container.EjbContainer;
import com.obnefen.eas.api.container.WebContainer;
import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.jaxrpc.metamodel.api.impl.RuntimeWebServiceReferenceImpl;
import com.obnefen.util.dir.DirHandleClassLoader;

import org.apache.log4j.Category;

public class SystemMetaModelFactory
	extends DefaultMetaModelFactory
{
	private  static final Category log = Category.getInstance(SystemMetaModelFactory.class);

	protected EjbContainer ejbContainer;
	protected WebContainer webContainer;
	private ClassLoader systemContainerClassLoader;
	/**
	 * Set by createEnterpriseArchive and null before it is first called. Every later module uses
	 * it until the next archive replaces it.
	 */
	private EnterpriseArchive enterpriseArchive;

	private int classLoaderIsolationLevel;
	
	/** Creates a new instance of SystemMetaModelFactory */
	public SystemMetaModelFactory
	( EjbContainer ejbContainer, WebContainer webContainer, ClassLoader systemContainerClassLoader, int classLoaderIsolationLevel) 
	{		
		this.ejbContainer = ejbContainer;
		this.webContainer = webContainer;
		this.systemContainerClassLoader = systemContainerClassLoader;
		this.classLoaderIsolationLevel = classLoaderIsolationLevel;		
	}

	/**
	 * Picks a loader per level, and each new loader is bound to the module with setFor.
	 */
	private void assignClassLoader( J2EEModule j )
	{
		DirHandleClassLoader classLoader = null;
		
		switch (classLoaderIsolationLevel)
		{
			case ClassLoaderIsolationLevel.SYSTEMCONTAINER :
				// Requires the system container loader to be a DirHandleClassLoader; otherwise the
				// cast throws ClassCastException.
				classLoader = (DirHandleClassLoader) systemContainerClassLoader;
				break;
				
			case ClassLoaderIsolationLevel.APPLICATION :
				// With an archive, the module shares the archive's loader; without one, the module
				// gets its own child of the system container loader.
				if (enterpriseArchive != null)
				{
					classLoader = (DirHandleClassLoader) enterpriseArchive.getClassLoader();
				}
				else
				{
					classLoader = new DirHandleClassLoader( systemContainerClassLoader );
					classLoader.setFor( j );
				}
				
				break;
				
			// A new child loader per module, whose parent is the archive loader if there is an
			// archive and otherwise the system container loader.
			case ClassLoaderIsolationLevel.MODULE :
				
				if (enterpriseArchive != null)
				{
					classLoader = new DirHandleClassLoader( enterpriseArchive.getClassLoader() );
				}
				else
				{
					classLoader = new DirHandleClassLoader( systemContainerClassLoader );			
				}
				
				classLoader.setFor( j );
				break;

			case ClassLoaderIsolationLevel.LIBRARY :

				// The parent is the JVM system loader, not the container loader. The classpath is
				// filled from the container's library content plus the obnefen.user.classpath
				// system property.
				classLoader = new DirHandleClassLoader( ClassLoader.getSystemClassLoader() ); 
				
				DefaultSystemContainer.appendLibContentToClassPath( classLoader );				
				classLoader.appendClasspath(System.getProperty( "obnefen.user.classpath" ));
				
				classLoader.setFor( j );
				
				break;

			default :
				log.error("ClassLoader isolation level not defined");
				// For an unknown level, returning here skips setClassLoader, so the module keeps
				// whatever loader it had.
				return;
		}
			
		j.setClassLoader( classLoader );
	}
	
	public EnterpriseArchive createEnterpriseArchive()
	{
		// Stored whatever the level is, but its loader is set only in the two cases below; under
		// SYSTEMCONTAINER and LIBRARY, assignClassLoader never reads it.
		enterpriseArchive = super.createEnterpriseArchive();
		
		// Should only be used if level is set to MODULE or APPLICATION isolation.
		if (classLoaderIsolationLevel == ClassLoaderIsolationLevel.MODULE || classLoaderIsolationLevel == ClassLoaderIsolationLevel.APPLICATION)
		{
			DirHandleClassLoader earClassLoader = new DirHandleClassLoader( systemContainerClassLoader );		
			earClassLoader.setFor( enterpriseArchive );		
			enterpriseArchive.setClassLoader( earClassLoader );
		}
		
		return enterpriseArchive;
	}
	
	public EjbJar createEjbJar()
	{
		if ( ejbContainer != null )
		{
			// The delegate is replaced on each call. With no EJB container, whatever delegate was
			// set before stays in place; the web path works the same way.
			this.delegate = ejbContainer.getMetaModelFactoryCreateOperations(this);
		}

		EjbJar ejbJar = super.createEjbJar(); 
		assignClassLoader( ejbJar );
		
		return ejbJar;
	}

	public WebApplication createWebApplication()
	{
		if ( webContainer != null )
		{
			this.delegate = webContainer.getMetaModelFactoryCreateOperations(this);
		}
		
		WebApplication webApp = super.createWebApplication(); 
		assignClassLoader( webApp );

		return webApp;
	}

	public ApplicationClient createApplicationClient()
	{
		ApplicationClient appClient = super.createApplicationClient();
		assignClassLoader( appClient );
		return appClient;
	}
	
	public Connector createConnector()
	{
		Connector connector = super.createConnector();
		assignClassLoader( connector );
		return connector;
	}

	public WebServiceReference createWebServiceReference() 
	{
		// Built directly instead of through the superclass, and gets no classloader.
		WebServiceReference ref = new RuntimeWebServiceReferenceImpl();
		return ref;
	}
	
	public int getClassLoaderIsolationLevel() 
	{
		return classLoaderIsolationLevel;
	}

}
