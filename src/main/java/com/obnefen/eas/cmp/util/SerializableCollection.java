/*
 * Copies every element of the given iterator into a list at construction, giving a serializable
 * snapshot that can be iterated any number of times.
 */
package com.obnefen.eas.cmp.util;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public class SerializableCollection extends AbstractCollection implements Serializable
{
	ArrayList rep = new ArrayList();
	Iterator repItor = null;
	/**
	 * Incremented once per element copied, so it matches the list's size.
	 */
	int size = 0;

	public SerializableCollection(Iterator tItor){
		while(tItor.hasNext()){
			rep.add(tItor.next());
			size++;
		}
	}

	public Iterator iterator(){
		return rep.iterator();
	}

	public int size(){
		return size;
	}
}
