package com.obnefen.eas.util.ejb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Enumeration result of a finder method, sent to remote callers by value. The given iterator is
 * drained when the enumeration is built.
 */
public class SerializableEnumeration implements Enumeration, Serializable
{
	ArrayList rep = new ArrayList();
	int pos = 0;

	public SerializableEnumeration(java.util.Iterator tItor){
		while(tItor.hasNext()){
			rep.add(tItor.next());
		}
	}

	public boolean hasMoreElements(){
		return pos < rep.size();
	}

	public Object nextElement(){
		if(pos >= rep.size())
			throw new java.util.NoSuchElementException();
		return rep.get(pos++);
	}
}
