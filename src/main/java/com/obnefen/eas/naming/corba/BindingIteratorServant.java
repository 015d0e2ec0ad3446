/*
 * Serves CosNaming binding iteration over an iterator handed in by its creator, turning each map
 * entry into a one-component Binding. The iterator is the shared state: next_one advances it by
 * one entry and next_n calls next_one repeatedly, so each entry is handed out once, in iterator
 * order. getObject creates the Impl reference that clients call, and destroy unexports that
 * reference if it exists.
 */
package com.obnefen.eas.naming.corba;

import com.obnefen.util.corba.POAObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIterator;
import org.omg.CosNaming.BindingIteratorPOA;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.PortableServer.POA;

class BindingIteratorServant extends BindingIteratorPOA
{
  /**
   * Entries must be Map.Entry items with String keys and ValueAndType values, or the casts in
   * next_one fail.
   */
  Iterator it;
  POA poa;
  Impl impl;
  
  BindingIteratorServant(Iterator it, POA poa)
    {
      this.it = it;
      this.poa = poa;
    }

  /**
   * Creates the Impl on the first call and returns the same one after that, which is the one
   * destroy unexports.
   */
  BindingIterator getObject()
    {
      if (impl==null) impl = new Impl(this);
      return impl;
    }
  
  public boolean next_one(BindingHolder b)
    {
      if (it.hasNext())
        {
          Map.Entry ent = (Map.Entry) it.next();
          String name = (String) ent.getKey();
          ValueAndType vat = (ValueAndType) ent.getValue();
          // The whole map key is used as the id of a single component with an empty kind, and the
          // stored type becomes the binding type.
          NameComponent[] nc = new NameComponent[1];
          nc[0] = new NameComponent(name,"");
          b.value = new Binding(nc,vat.type);
          return true;
        }
      // Once the iterator is exhausted, the holder still gets a non-null Binding with an empty
      // name, and false tells the caller that nothing was read.
      b.value = new Binding(new NameComponent[0], BindingType.nobject);
      return false;
    }

  /**
   * Returns the result of the last next_one call: with how_many 3 and two entries left, it gives
   * false and two bindings. If how_many is zero or negative the loop never runs, so it returns
   * true with an empty array.
   */
  public boolean next_n (int how_many, org.omg.CosNaming.BindingListHolder bl)
    {
      ArrayList list = new ArrayList();
      BindingHolder bh = new BindingHolder();
      boolean more = true;
      while (how_many-->0)
        {
          more = next_one(bh);
          if (!more) break;
          list.add(bh.value);
        }
      // The array is sized to what was actually collected, which can be fewer than how_many.
      bl.value = new Binding[list.size()];
      list.toArray(bl.value);
      return more;
    }
  
  public void destroy()
    {
      if (impl!=null) impl.unexport();
    }

  /**
   * Client-facing reference built on POAObject with the servant's POA; each method passes its call
   * to the servant unchanged.
   */
  static class Impl extends POAObject
    implements BindingIterator
    {
      final BindingIteratorServant servant;

      Impl(BindingIteratorServant servant)
        {
          super(servant, servant.poa);
          this.servant = servant;
        }
      
      public boolean next_one(BindingHolder b)
        {
          return servant.next_one(b);
        }
      
      public boolean next_n (int how_many, BindingListHolder bl)
        {
          return servant.next_n(how_many, bl);
        }
      
      public void destroy()
        {
          servant.destroy();
        }
    }
}
