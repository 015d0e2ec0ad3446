/*
 * Drains a source iterator into a list up front, then replays that list once, creating the list's
 * iterator lazily on the first hasNext or next call.
 */
package com.obnefen.eas.cmp.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class SerializableIterator implements Iterator, Serializable
{
	ArrayList rep = new ArrayList();
	Iterator repItor = null;

	/**
	 * The source iterator is fully consumed here, so later changes to whatever it came from are
	 * not seen.
	 */
	public SerializableIterator(Iterator tItor){
		while(tItor.hasNext()){
			Object n = tItor.next();
			rep.add(n);
		}
	}

	public boolean hasNext(){
		if(repItor==null)
			repItor = rep.iterator();
		return repItor.hasNext();
	}

	public Object next(){
		if(repItor==null)
			repItor = rep.iterator();
		return repItor.next();
	}

	public void remove(){
		throw new java.lang.UnsupportedOperationException();
	}
}
