package com.obnefen.eas.api.management.servermodel;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public abstract class J2EESystemContainerImpl extends AbstractJ2EEManagedObject
											  implements J2EESystemContainerImplMBean {

    public J2EESystemContainerImpl(MBeanServer mbeanServer,
									   ObjectName objName)
	 throws RemoteException, MBeanRegistrationException, InstanceAlreadyExistsException, NotCompliantMBeanException {
		super(mbeanServer, objName);
	}
	
    //---------------------------------------------------------------------------
	//	J2EESystemContainer Implementation
	//---------------------------------------------------------------------------

    /**
     * A system container always provides events.
     *
     * @return true.
     */
	public boolean isEventProvider() {
		return true;
	}
	
	/**
	 * Returns the state transition and other domain-specific notifications this
	 * J2EE Managed Object is capable of emitting.
	 *
	 * @return Event types.
	 */
	public String [] getEventTypes() {
		// A new array is built on every call, so a caller that changes it affects no one else.
		return new String [] {
					"j2ee.state.running",
					"j2ee.state.stopped",
					"j2ee.object.created",
					"j2ee.object.deleted"
					};
	}
	
	/**
	 * Returns the Management objects contained in this container.
	 * @return the management objects/
	 */
	public String [] getDeployedObjects()
	 throws  JMException, RemoteException {
		ArrayList < String > names = new ArrayList < String > (  );

		// Scopes the queries to this container and its server. For example, name "c1" and
		// J2EEServer "s1" give ",J2EESystemContainer=c1,J2EEServer=s1,*". A missing key shows up
		// as the text "null".
		String q =  ",J2EESystemContainer=" + objectName.getKeyProperty("name")
								   + ",J2EEServer=" + objectName.getKeyProperty("J2EEServer")
								   + ",*";

		// Results are grouped by module type, in the order of these five queries.
		collectObjectNamesInto(names, "j2eeType=J2EEApplication" + q);
		collectObjectNamesInto(names, "j2eeType=EJBModule" + q);
		collectObjectNamesInto(names, "j2eeType=WebModule" + q);
		collectObjectNamesInto(names, "j2eeType=ResourceAdapterModule" + q);
		collectObjectNamesInto(names, "j2eeType=AppClientModule" + q);

		String [] result = new String [names.size( )];
		
		// The array is pre-sized, so toArray fills it in place.
		names.toArray( result );
		
		return result;
	}
	
	/**
	 * The start time of this container.
	 * @return the start time.
	 */
	public abstract long getStartTime()
	 throws RemoteException ;

	/**
	 * Starts this resource.
	 */
	public abstract void start()
	 throws RemoteException, Exception;

	/**
	 * Starts this resource and all it's descendants.
	 */
	public abstract void startRecursive()
	 throws RemoteException, Exception;

	/**
	 * Stops this resource.
	 */
	public abstract void stop()
	 throws RemoteException, Exception;
}
