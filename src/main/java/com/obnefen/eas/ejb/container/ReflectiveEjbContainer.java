package com.obnefen.eas.ejb.container;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.comm.RedirectException;
import com.obnefen.eas.api.container.EjbContainer;
import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.MetaModelFactoryCreateOperations;
import com.obnefen.eas.ejb.metamodel.MOPMetaModelFactory;
import com.obnefen.eas.ejb.mop.DefaultMOP;
import com.obnefen.eas.web.model.AbstractJ2EEContainer;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.lang.reflect.Method;

import org.apache.log4j.Category;

/**
 * The EJB container of a system container. The system container creates it by name and hands it
 * the EJB jars of its applications; its meta-object protocol (DefaultMOP) installs them when the
 * container starts and runs the calls on them. Calls come in through the container too, as it is
 * the invocation block factory of the EJB web services.
 */
public class ReflectiveEjbContainer extends AbstractJ2EEContainer
								   implements EjbContainer, InvocationBlockFactory
{
	private static final Category log = Category.getInstance(ReflectiveEjbContainer.class);

	protected DefaultMOP mop;

	/**
	 * Before the web container (10), which starts the web applications of the EJB web services.
	 */
	public ReflectiveEjbContainer()
	{
		setRunLevel(9);
		setName("Reflective EJB Container");
	}

	protected void doConfigure() throws KernletConfigurationException
	{
	}

	protected void doInit() throws KernletInitException
	{
		super.doInit();
		mop = new DefaultMOP(this);
		add(mop);
		try {
			mop.init();
		} catch(Exception e) {
			throw new KernletInitException(this, e, "Unable to initialize EJB container " + getContainerName());
		}
	}

	protected void doStart() throws KernletStartException
	{
		super.doStart();
		if(log.isDebugEnabled()) {
			log.debug("Starting EJB container: " + this);
		}
		try {
			mop.start();
		} catch(Exception e) {
			log.error("Failed to start EJB container", e);
			throw new KernletStartException(this, e, "Failed to start EJB container: " + e.getMessage());
		}
	}

	protected void doStop() throws KernletStopException
	{
		super.doStop();
		try {
			mop.stop();
		} catch(Exception e) {
			log.error("doStop", e);
			throw new KernletStopException(this, e, "Unable to stop EJB container " + getName());
		}
	}

	protected void doDestroy() throws KernletDestroyException
	{
		super.doDestroy();
		mop.destroy();
		remove(mop);
	}

	/**
	 * The class loader of the system container, current when the jars are handed over.
	 */
	public void addEjbJar(EjbJar ejbJar)
	{
		if(classLoader == null) {
			classLoader = Thread.currentThread().getContextClassLoader();
		}
		mop.addEjbJar(ejbJar);
	}

	public ClassLoader getClassLoader()
	{
		return classLoader;
	}

	public SystemContainer getSystemContainer()
	{
		return (SystemContainer) getBeanContext();
	}

	public MetaModelFactoryCreateOperations getMetaModelFactoryCreateOperations(MetaModelFactory factory)
	{
		return new MOPMetaModelFactory(factory);
	}

	public Object getSelector(Class interfaceClass, Method method)
	{
		return mop.getSelector(interfaceClass, method);
	}

	public InvocationBlock createInvocationBlock(ObjectID instanceID, Object selector)
	{
		return mop.createInvocationBlock(instanceID, selector);
	}

	public boolean requiresTransaction(ObjectID instanceID, Object selector) throws NoSuchMethodException
	{
		return mop.requiresTransaction(instanceID, selector);
	}

	public ObjectID preinvoke(ObjectID instanceID) throws RedirectException
	{
		return mop.preinvoke(instanceID);
	}
}
