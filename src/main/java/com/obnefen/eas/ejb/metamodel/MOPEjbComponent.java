package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.ejb.api.MOP;

import java.rmi.Remote;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EnterpriseBean;
import javax.naming.Context;

/**
 * An EJB component as the MOP runs it: its bean instances, its home objects and java:comp
 * context, and its operations looked up by selector for remote or local calls.
 */
public interface MOPEjbComponent extends EjbComponent {

	public void init() throws Throwable;

	public void setMOP(MOP mop);
	public MOP getMOP();

	public EnterpriseBean createInstance() throws Throwable;
	public void releaseInstance(EnterpriseBean ejb);
	public void removeInstance(EnterpriseBean ejb);

	public MOPEjbHomeOperation lookupHomeOperation(String selector, boolean isRemote);
	public MOPEjbInstanceOperation lookupInstanceOperation(String selector, boolean isRemote);

	public void setEjbHomeObject(EJBHome home);
	public EJBHome getEjbHomeObject();
	public void setEjbLocalHomeObject(EJBLocalHome localHome);
	public EJBLocalHome getEjbLocalHomeObject();

	public void setJavaCompContext(Context ctx);
	public Context getJavaCompContext();

	public void setClusteredHomeStub(Remote clusterHomeStub);
	public Remote getClusteredHomeStub();

	public void incrementCreateCount();
	public void incrementRemoveCount();
}
