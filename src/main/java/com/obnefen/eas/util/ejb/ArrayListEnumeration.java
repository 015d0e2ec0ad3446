package com.obnefen.eas.util.ejb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Enumeration over a list, in list order. It is serializable, so finder results can be sent to
 * remote callers.
 */
public class ArrayListEnumeration implements Enumeration, Serializable
{
	ArrayList list;
	int pos = 0;

	public ArrayListEnumeration(ArrayList list){
		this.list = list;
	}

	public boolean hasMoreElements(){
		return pos < list.size();
	}

	public Object nextElement(){
		if(pos >= list.size())
			throw new java.util.NoSuchElementException();
		return list.get(pos++);
	}
}
