package com.obnefen.eas.util.ejb;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Set result of a finder or ejbSelect method, sent to remote callers by value. The given iterator
 * is drained when the set is built; results keep their query order.
 */
public class SerializableSet extends AbstractSet implements Serializable
{
	LinkedHashSet rep = new LinkedHashSet();

	public SerializableSet(Iterator tItor){
		while(tItor.hasNext()){
			rep.add(tItor.next());
		}
	}

	public Iterator iterator(){
		return rep.iterator();
	}

	public int size(){
		return rep.size();
	}
}
