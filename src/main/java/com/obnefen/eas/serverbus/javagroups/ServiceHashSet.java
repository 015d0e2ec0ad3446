/*
 * HashSet of CORBA stubs that adds lookup and removal by _is_equivalent instead of equals.
 */
package com.obnefen.eas.serverbus.javagroups;

import java.util.HashSet;
import java.util.Iterator;

import org.omg.CORBA.portable.ObjectImpl;

public class ServiceHashSet
	extends HashSet
{
	public boolean containsStub(ObjectImpl stub)
	{
		Iterator i = this.iterator();
		while (i.hasNext())
		{
			ObjectImpl localStub = (ObjectImpl)i.next();
			if (stub._is_equivalent(localStub))
				return true;
		}
		return false;
	}

	/**
	 * Removes only the first equivalent element found and returns false when none matches; every
	 * element must be an ObjectImpl.
	 */
	public boolean removeStub(Object stubObject)
	{
		Iterator i = this.iterator();
		ObjectImpl suspectStub = (ObjectImpl)stubObject;
		while (i.hasNext())
		{
			ObjectImpl stub = (ObjectImpl)i.next();
			if (suspectStub._is_equivalent(stub))
				return this.remove(stub);
		}
		return false;
	}
}
