package com.obnefen.eas.api.metamodel;

import com.obnefen.eas.api.comm.ObjectID;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.naming.Context;

/**
 * A stateless session bean as the EJB container runs it: what the web-service side of the server
 * needs of it (its java:comp context, homes and the object id of its shared instance).
 */
public interface EjbMOPStatelessSessionComponent extends EjbStatelessSessionComponent {
	void setJavaCompContext(Context ctx);
	Context getJavaCompContext();
	void setEjbHomeObject(EJBHome home);
	EJBHome getEjbHomeObject();
	void setEjbLocalHomeObject(EJBLocalHome lh);
	EJBLocalHome getEjbLocalHomeObject();
	ObjectID getSingletonObjectID();
}
