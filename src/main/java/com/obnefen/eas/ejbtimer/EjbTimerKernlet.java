package com.obnefen.eas.ejbtimer;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.service.EjbTimerService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;

import java.beans.beancontext.BeanContextServices;

import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * Kernlet "EJB Timer": publishes the EJB timer service to the EJB containers. Timers are kept in
 * the EJB_TIMERS table of jdbc/SystemDB, which is first used when a container registers.
 */
public class EjbTimerKernlet extends AbstractEASKernlet
{
	private static final Category log = Category.getInstance(EjbTimerKernlet.class);

	EjbTimerServiceImpl service;

	public EjbTimerKernlet()
	{
		setRunLevel(7);
		setName("EJB Timer");
	}

	protected void doConfigure() throws KernletConfigurationException
	{
	}

	protected void doInit() throws KernletInitException
	{
		super.doInit();
		service = new EjbTimerServiceImpl(this);
		((BeanContextServices) getBeanContext()).addService(EjbTimerService.class, service);
	}

	protected void doDestroy() throws KernletDestroyException
	{
		super.doDestroy();
		((BeanContextServices) getBeanContext()).revokeService(EjbTimerService.class, service, true);
		service.destroy();
	}

	/**
	 * The timer service reads the system data source and the transaction manager through these.
	 */
	public NamingService getNamingService()
	{
		return super.getNamingService();
	}

	public TransactionManager getTransactionManager()
	{
		return super.getTransactionManager();
	}
}
