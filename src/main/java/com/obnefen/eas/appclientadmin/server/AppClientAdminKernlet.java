/*
 * Hosts the client administration service inside the server's kernlet lifecycle. doInit creates
 * one AppClientAdministrator and exports and binds it for remote clients. doStart registers a
 * management object that forwards to listClients and publishMessage, then schedules periodic
 * garbage collection. doStop unregisters that object and cancels the collection. doInit must run
 * before doStart, because the collection command and both forwarding methods use the administrator
 * it creates.
 */
package com.obnefen.eas.appclientadmin.server;

import com.obnefen.eas.api.clientcontainer.ApplicationClientStat;
import com.obnefen.eas.api.clientcontainer.Message;
import com.obnefen.eas.api.clientcontainer.ToolAppClientAdministrator;
import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;
import com.obnefen.util.Command;
import com.obnefen.util.ThreadPool;

import java.rmi.RemoteException;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class AppClientAdminKernlet extends AbstractEASKernlet {
	static Category log = Category.getInstance(AppClientAdminKernlet.class.getName());
		
	public static final long DEFAULT_POLLING_PERIOD = 5;
	
	/**
	 * Milliseconds between garbage collections: 300000 ms is five minutes, added to the current
	 * time each time a run is scheduled.
	 */
	protected static final long GC_INTERVAL = 300000;
	
	protected ObjectName jmxObjectName;
	protected MBeanServer mbeanServer;
	protected AppClientAdminKernletMO mo;
	
	protected AppClientAdministrator appClientAdministrator;
	
	protected String jndiName;
	
	protected GarbageCollectionCommand garbageCollectionCommand;
	
	public AppClientAdminKernlet() {
		super();
		setName("Application client administration kernlet");
		setRunLevel(10);
	}
	                               
	/**
	 * Export and bind failures are only logged, so init succeeds even if remote clients cannot
	 * reach the administrator. The local object is created first, so start and the forwarding
	 * methods still have it.
	 */
	protected void doInit() throws KernletInitException {
		super.doInit();
		appClientAdministrator = new AppClientAdministrator();
		try {
			jndiName = "com/obnefen/AppClientAdmin";
			PortableRemoteObject.exportObject(appClientAdministrator);
			getNamingService().cossBind(jndiName, appClientAdministrator);
		} catch (NamingException e) {
			log.error("doInit()", e);
		} catch (RemoteException e) {
			log.error("doInit()", e);
		}
	}
	
	protected void doStart() throws KernletStartException {
		super.doStart();
		
		J2EEManagementService service = getJ2EEManagementService();
		
    	// The name has the form
    	// "<domain>:j2eeType=AppClientAdmin,name=obnefenAppClientAdmin,J2EEServer=<server>". A
    	// malformed name is logged and start carries on.
    	String temp =
			service.getDomainNamePart()  +
			":j2eeType=AppClientAdmin,name=obnefenAppClientAdmin,J2EEServer=" +
			service.getServerNamePart();
    	
    	try {
    		jmxObjectName = new ObjectName(temp);
    	}
    	catch (MalformedObjectNameException ex) {
    		log.error("The JMX ObjectName: " +
                    temp +
                    " is malformed");
    	}
    	
    	mbeanServer = service.getMBeanServer();
    	
    	try {
    		// If the name was malformed, jmxObjectName is still null here. Any exception from
    		// building the object is logged, and mo then stays null.
    		mo = new AppClientAdminKernletMO(mbeanServer, jmxObjectName, this); 	
    	}
    	catch (Exception e) {
    		log.error("Unable to create Management Object for AppClientAdmin",e);
    	}		
    	
    	setupGarbageCollection();
	}
 	
    protected void doConfigure() {
    	
    }	
    
	/**
	 * Schedules only the first run, one interval from now; each later run is scheduled by the
	 * command itself.
	 */
	protected void setupGarbageCollection() {
		ThreadPool tp = getThreadPool("DefaultThreadPool");
		garbageCollectionCommand = new GarbageCollectionCommand(appClientAdministrator,tp);
		tp.executeLater(garbageCollectionCommand,new Date(System.currentTimeMillis()+GC_INTERVAL));
	}
	
	public ApplicationClientStat[] listClients() {
		return appClientAdministrator.listClients();
	}
	
	public void publishMessage(Message message) {
		appClientAdministrator.publishMessage(message);
	}
    
	protected void doStop() throws KernletStopException {
		// The web edition returns before super.doStop, so the management object stays registered
		// and garbage collection keeps running.
		if (Util.isWebEdition()) return;
		super.doStop();

    	try {
            ((AbstractJ2EEManagedObject) mo).unregister();
        } catch (Exception e) {
            log.warn("Failed to unregister Management Object for AppClientAdmin", e);
        }
    	
    	garbageCollectionCommand.cancel();
	}
	
	protected class GarbageCollectionCommand implements Command {
		protected ToolAppClientAdministrator appClientAdministrator;
		protected ThreadPool threadPool;
		/**
		 * Volatile so that a cancel from the stopping thread is seen by the pool thread that runs
		 * execute.
		 */
		protected volatile boolean done;
		
		public GarbageCollectionCommand(ToolAppClientAdministrator appClientAdministrator, ThreadPool threadPool) {
			super();
			this.done = false;
			this.appClientAdministrator = appClientAdministrator;
			this.threadPool = threadPool;
		}
		
		/**
		 * Synchronized so that overlapping runs of this command don't collect at the same time.
		 * After cancel, a run already scheduled still fires but neither collects nor reschedules,
		 * which ends the chain.
		 */
		public synchronized void execute() {
			if (!done && (appClientAdministrator != null)) {
				((AppClientAdministrator)appClientAdministrator).collectGarbage();
			}
			if (!done) {
				threadPool.executeLater(this,new Date(System.currentTimeMillis() + GC_INTERVAL));
			}
		}
		
		public void cancel() {
			this.done = true;
		}
	}
}
