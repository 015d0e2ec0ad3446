/*
 * Serves a JNDI naming enumeration as a CORBA CosNaming binding iterator. The servant reads
 * bindings one at a time and gives each a single name component with an empty kind, marked as a
 * context or an object. The nested Impl is the object handed to clients and forwards every call to
 * the servant. getObject creates the Impl on its first call and reuses it afterward, and destroy
 * closes the enumeration and unexports the Impl.
 */
package com.obnefen.eas.naming;

import com.obnefen.util.corba.POAObject;

import java.util.ArrayList;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIterator;
import org.omg.CosNaming.BindingIteratorPOA;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.PortableServer.POA;

  class BindingIteratorServant extends BindingIteratorPOA {
    NamingEnumeration it;
    POA poa;
    Impl impl;

    BindingIteratorServant(NamingEnumeration it, POA poa) {
      this.it = it;
      this.poa = poa;
    }

    BindingIterator getObject() {
      if (impl == null)
        impl = new Impl(this);
      
      return impl;
    }

    private final static Category log = Category.getInstance(BindingIteratorServant.class.getName());

    public boolean next_one(BindingHolder b) {
      try {
        if (it.hasMore()) {
          Binding ent = (Binding) it.next();

          String name = ent.getName();
          Object obj = ent.getObject();
          NameComponent[] nc = { new NameComponent(name, "") };

          // Only the binding's kind is passed on, never the bound object itself.
          b.value = new org.omg.CosNaming.Binding(nc,
              (obj instanceof Context) ? BindingType.ncontext
                  : BindingType.nobject);

          return true;
        } else {
          // Even at the end of the enumeration the holder gets an empty binding, so it never comes
          // back null.
          b.value = new org.omg.CosNaming.Binding(new NameComponent[0], BindingType.nobject);
          return false;
        }
      } catch (NamingException ex) {
        // A naming failure ends iteration the same way exhaustion does, after it is logged.
        log.warn("error using iterator", ex);
        b.value = new org.omg.CosNaming.Binding(new NameComponent[0], BindingType.nobject);
        return false;
      }
    }

    public boolean next_n(int how_many, BindingListHolder bl) {
      ArrayList list = new ArrayList();
      BindingHolder bh = new BindingHolder();
      boolean more = true;

      // A count of zero or less returns an empty list and false; asking for 3 with two bindings
      // left returns those two and true.
      while (how_many-- > 0) {
        more = next_one(bh);

        if (!more)
          break;

        list.add(bh.value);
      }

      bl.value = new org.omg.CosNaming.Binding[list.size()];
      list.toArray(bl.value);

      // True means at least one binding was returned, not that more remain.
      return list.size() != 0;
    }

    public void destroy() {
      try {
        it.close();
      } catch (NamingException ex) {
        log.warn("error closing iterator", ex);
      }
      // The Impl is null when getObject was never called, so there is nothing to unexport.
      if (impl != null)
        impl.unexport();
    }

    static class Impl extends POAObject implements BindingIterator {
      final BindingIteratorServant servant;

      Impl(BindingIteratorServant servant) {
        super(servant, servant.poa);
        this.servant = servant;
      }

      public boolean next_one(BindingHolder b) {
        return servant.next_one(b);
      }

      public boolean next_n(int how_many, BindingListHolder bl) {
        return servant.next_n(how_many, bl);
      }

      public void destroy() {
        servant.destroy();
      }
    }
  }
