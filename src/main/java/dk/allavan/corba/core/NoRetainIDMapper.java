/*
 * Maps object ids to servants for a POA that keeps no active object map. Explicit activation and
 * deactivation always throw WrongPolicy. Every request goes to the POA's default servant, provided
 * the default-servant policy is set and a servant has been installed. An id can be recovered from
 * a servant only while that same servant is serving the current invocation.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

class NoRetainIDMapper extends ServantIDMapper {
	POAPolicies policies;
	POA poa;
	ORB orb;

	NoRetainIDMapper(POAPolicies policies, ORB orb, POA poa) {
		this.policies = policies;
		this.poa = poa;
		this.orb = orb;
	}

	void destroy(POA poa, boolean etherealizeServants) {
		// Clears the default servant on the POA passed in rather than the field; the etherealize
		// flag is not used.
		poa.defaultServant = null;
	}

	void deactivate(POA poa, byte[] id) 
		throws WrongPolicy {
		throw new WrongPolicy();
	}

	void activate(byte[] id, Servant servant) 
		throws ObjectAlreadyActive, WrongPolicy {
		throw new WrongPolicy();
	}

	byte[] servant_to_id(Servant servant, Current current) {
		POACurrent curr = (POACurrent) current;

		// Only the id of the request currently being served is available, so outside an
		// invocation, or for another servant, the result is null.
		if (curr.__serverInvocationActive() && 
				servant == curr.__getServant()) {
			try {
				return curr.get_object_id();
			} catch (NoContext ex) {
				orb.__fatal(ex);
			}
		}
		return null;
	}

	Servant id_to_servant(byte[] oid, boolean isActiveObject) {
		// Ignores the id and the flag; the result is null when no default servant has been set.
		return poa.defaultServant;
	}

	Servant locate(byte[] oid, POA poa, String operation, CookieHolder cookieH) 
		throws LocationForwardException {
		// Without the default-servant policy no servant can serve the request, so the object is
		// reported as nonexistent.
		if (!policies.hasUseDefaultServantPolicy()) {
			throw new OBJECT_NOT_EXIST();
		} else {
			if (poa.defaultServant == null)
				throw new OBJ_ADAPTER("no default servant");
			else
				return poa.defaultServant;
		}
	}

	ServantObject getServantObject(POA poa, byte[] oid, Policies policies)
		throws LocationForwardException
	{
		throw new NO_IMPLEMENT();
	}

	void preinvoke(byte[] oid) {}
	void postinvoke(POA poa, Servant servant, String operation, 
			byte[] oid, Object cookie) {}
}
