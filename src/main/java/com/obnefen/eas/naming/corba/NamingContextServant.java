/*
 * Implements an in-memory CosNaming naming context whose bindings live in a HashMap, keyed by a
 * string built from a component's id and kind, with a ValueAndType as each value. One-component
 * names are handled locally by the synchronized private bind, rebind, unbind and resolve0. Longer
 * names go through resolve_context, which looks up the first component as a context and repeats
 * the same operation there with the remaining components, so a path is walked one context at a
 * time. getObject creates the Impl reference that clients call, and Impl passes each call to this
 * servant. list hands out bindings through a BindingIteratorServant over the map's entries.
 */
package com.obnefen.eas.naming.corba;

import com.obnefen.util.corba.POAObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.INTERNAL;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextOperations;
import org.omg.CosNaming.NamingContextPOA;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableServer.POA;

class NamingContextServant extends NamingContextPOA
{
  /**
   * Created by getObject on first use and unexported by destroy.
   */
  Impl impl;
  /**
   * Passed on to every child context and binding iterator created here.
   */
  POA poa;

  NamingContextServant(POA poa)
    {
      this.poa = poa;
    }


  NamingContext getObject()
    {
      if (impl==null) impl = new Impl(this);
      return impl;
    }

  /**
   * The private helpers and resolve_context read and change this map under this object's monitor.
   */
  Map contents = new HashMap();

  /**
   * Drops the first component: [a,b,c] gives [b,c], and a one-element name gives an empty array.
   * Callers reject a zero-length name first, since that would make the new array's size negative.
   */
  private NameComponent[] rest(NameComponent[] n)
    {
      NameComponent[] rest = new NameComponent[n.length-1];
      System.arraycopy(n,1,rest,0,n.length-1);
      return rest;
    }
  
  /**
   * A one-component name is bound here; a longer one is handed to the context named by its first
   * component. The AlreadyBound catch only calls debug and rethrows.
   */
  public void bind(NameComponent[] n, org.omg.CORBA.Object obj)
    throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
      debug(n,"BIND",obj);
      try
        {
          if (n.length==0) throw new InvalidName();
          if (n.length==1)
            {
              bind(n[0],obj, BindingType.nobject);
            }
          else
            {
              NamingContextOperations ctx = resolve_context(n);
              ctx.bind(rest(n),obj);
            }
        }
      catch (AlreadyBound ex)
        {
          debug(n,"BIND","EX:AlreadyBound");
          throw ex;
        }
    }
  
  /**
   * The check and the insert run under one lock, so two concurrent binds of the same key cannot
   * both succeed.
   */
  private synchronized void bind(NameComponent n, Object obj, BindingType bt)
    throws AlreadyBound
    {
      String key = key(n);
      if (contents.containsKey(key)) throw new AlreadyBound();
      contents.put(key, new ValueAndType(obj, bt));
    }
  
  private synchronized void unbind(NameComponent n)
    throws NotFound
    {
      // A missing key raises NotFound with an empty rest, because the single component was the
      // whole remaining name.
      String key = key(n);
      if (!contents.containsKey(key))
        throw new NotFound(NotFoundReason.missing_node, new NameComponent[0]);
      contents.remove(key);
    }

  /**
   * Replaces any existing entry without a check, even one bound with the other binding type.
   */
  private synchronized void rebind(NameComponent n, Object obj, BindingType bt)
    {
      String key = key(n);
      contents.put(key, new ValueAndType(obj, bt));
    }

  /**
   * Resolves a one-component name. A stored CORBA object is returned as is, and a stored
   * NamingContextServant yields its reference from getObject. Any other stored value raises
   * INTERNAL.
   */
  private synchronized org.omg.CORBA.Object resolve0(NameComponent[] na)
    throws NotFound, CannotProceed, InvalidName
    {
      debug(na,"RESOLVE","");
      NameComponent n = na[0];
      String key = key(n);
      if (!contents.containsKey(key))
        {
          NameComponent[] rest = rest(na);
          NotFound nf = new NotFound(NotFoundReason.missing_node, rest);
          throw nf;
        }
      ValueAndType vat = (ValueAndType) contents.get(key);
      Object obj = vat.object;
      if (obj instanceof org.omg.CORBA.Object)
        {
          debug(na,"RESOLVE => ",obj);
          return (org.omg.CORBA.Object) obj;
        }
      else if (obj instanceof NamingContextServant)
        {
          return ((NamingContextServant)obj).getObject();
        }
      else
        {
          throw new INTERNAL("internal error");
        }
    }
  
  /**
   * Looks up n[0], which must be bound as a context, and returns the operations that the caller
   * then applies to rest(n).
   */
  private NamingContextOperations resolve_context(NameComponent[] n)
    throws NotFound, CannotProceed, InvalidName
    {
      String key = key(n[0]);
      ValueAndType vat;
      // Only the map read is locked, so the later call into the child context, which may be
      // remote, runs without holding this context's monitor.
      synchronized (this)
        {
          if (!contents.containsKey(key))
            throw new NotFound(NotFoundReason.missing_node, rest(n));
          vat = (ValueAndType) contents.get(key);
        }
      // A name bound through bind or rebind has type nobject and gives NotFound with reason
      // not_context, even if the object it holds is a context.
      if (vat.type != BindingType.ncontext)
        throw new NotFound(NotFoundReason.not_context, rest(n));
      Object obj = vat.object;
      // Contexts bound here already implement the operations. Other CORBA objects are narrowed,
      // and anything else ends in CannotProceed carrying this context and the unresolved rest.
      if (obj instanceof NamingContextOperations)
        return (NamingContextOperations) obj;
      if (obj instanceof org.omg.CORBA.Object)
        return NamingContextHelper.narrow((org.omg.CORBA.Object)obj);
      throw new CannotProceed(getObject(), rest(n));
    }
  
  public void rebind(NameComponent[] n, org.omg.CORBA.Object obj)
    throws NotFound, CannotProceed, InvalidName
    {
      debug(n,"REBIND",obj);
      if (n.length==0) throw new InvalidName();
      if (n.length==1)
        {
          rebind(n[0],obj, BindingType.nobject);
        }
      else
        {
          NamingContextOperations ctx = resolve_context(n);
          ctx.rebind(rest(n),obj);
        }
    }
  
  public void bind_context(NameComponent[] n, NamingContext nc)
    throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
      debug(n,"BIND_CONTEXT", nc);
      if (n.length==0) throw new InvalidName();
      if (n.length==1)
        {
          bind(n[0],nc, BindingType.ncontext);
        }
      else
        {
          NamingContextOperations ctx = resolve_context(n);
          ctx.bind_context(rest(n),nc);
        }
    }
  
  public void rebind_context(NameComponent[] n, NamingContext nc)
    throws NotFound, CannotProceed, InvalidName
    {
      debug(n,"REBIND_CONTEXT", nc);
      if (n.length==0) throw new InvalidName();
      if (n.length==1)
        {
          rebind(n[0],nc,BindingType.ncontext);
        }
      else
        {
          NamingContextOperations ctx = resolve_context(n);
          ctx.rebind_context(rest(n),nc);
        }
    }
  
  /**
   * Resolving [a,b] finds context a here and asks it to resolve [b], one context per component.
   */
  public org.omg.CORBA.Object resolve(NameComponent[] n)
    throws NotFound, CannotProceed, InvalidName
    {
      if (n.length==0) throw new InvalidName();
      if (n.length==1)
        {
          return resolve0(n);
        }
      NamingContextOperations ctx = resolve_context(n);
      return ctx.resolve(rest(n));
    }
  
  public void unbind(NameComponent[] n)
    throws NotFound, CannotProceed, InvalidName
    {
      debug(n,"UNBIND","");
      if (n.length==0) throw new InvalidName();
      if (n.length==1)
        {
          unbind(n[0]);
        }
      else
        {
          NamingContextOperations ctx = resolve_context(n);
          ctx.unbind(rest(n));
        }
    }
  
  /**
   * The new context is bound to no name and shares this context's POA.
   */
  public NamingContext new_context()
    {
      return new NamingContextServant(poa).getObject();
    }
  
  public NamingContext bind_new_context(NameComponent[] n)
    throws NotFound, AlreadyBound, CannotProceed, InvalidName
    {
      debug(n,"BIND_NEW_CONTEXT","");
      if (n.length==0) throw new InvalidName();
      if (n.length==1)
        {
          // The new context's reference is created before the bind is tried, so it is unexported
          // again if the name is already taken.
          NamingContextServant servant = new NamingContextServant(poa);
          NamingContext ctx = servant.getObject();
          try
            {
              bind(n[0],ctx, BindingType.ncontext);
            }
          catch (AlreadyBound ex)
            {
              servant.impl.unexport();
              throw ex;
            }
          return ctx;
        }
      NamingContextOperations ctx = resolve_context(n);
      return ctx.bind_new_context(rest(n));
    }
  
  /**
   * A context that still has bindings is not destroyed, and its reference is unexported only if
   * getObject ever created it.
   */
  public void destroy()
    throws NotEmpty
    {
      if (contents.size()!=0) throw new NotEmpty();
      if (impl!=null) impl.unexport();
    }
  
  /**
   * Puts up to how_many bindings in blH and returns an iterator for the rest when next_n reports
   * more. With three bindings and how_many 2, two go in the list and the iterator yields the
   * third. With how_many 0 the list is empty and the iterator covers all three.
   */
  public void list(int how_many, BindingListHolder blH, BindingIteratorHolder biH)
    {
      Set s = contents.entrySet();
      // The iterator walks the map's entry set view, so it reads entries as they are when next_one
      // runs.
      Iterator it = s.iterator();
      BindingIteratorServant bis = new BindingIteratorServant(it, poa);
      boolean more = true;
      if (how_many>0) more = bis.next_n(how_many, blH);
      else blH.value = new Binding[0];
      if (more)
        biH.value = bis.getObject();
      else
        biH.value = null;
    }

  /**
   * The body is empty, so every debug call returns at once with no output.
   */
  void debug(NameComponent[] n, String op, Object arg)
    {
    }
  
  /**
   * Client-facing reference built on POAObject with the servant's POA. resolve adds debug calls
   * around the servant's result or NotFound, and the other methods pass calls through unchanged.
   */
  static class Impl extends POAObject
    implements NamingContext
    {
      final NamingContextServant servant;

      Impl(NamingContextServant servant)
        {
          super(servant, servant.poa);
          this.servant = servant;
        }
      
      public void bind(NameComponent[] n, org.omg.CORBA.Object obj)
        throws NotFound, CannotProceed, InvalidName, AlreadyBound
        {
          servant.bind(n,obj);
        }
      
      public void rebind(NameComponent[] n, org.omg.CORBA.Object obj)
        throws NotFound, CannotProceed, InvalidName
        {
          servant.rebind(n,obj);
        }

      public void bind_context(NameComponent[] n, NamingContext nc)
        throws NotFound, CannotProceed, InvalidName, AlreadyBound
        {
          servant.bind_context(n,nc);
        }
      
      public void rebind_context(NameComponent[] n, NamingContext nc)
        throws NotFound, CannotProceed, InvalidName
        {
          servant.rebind_context(n,nc);
        }
      
      public org.omg.CORBA.Object resolve(NameComponent[] n)
        throws NotFound, CannotProceed, InvalidName
        {
          try
            {
              org.omg.CORBA.Object result = servant.resolve(n);
              servant.debug(n,"RESOLVE",result);
              return result;
            }
          catch (NotFound ex) 
            {
              servant.debug(n,"RESOLVE","EX:NotFound");
              throw ex;
            }
        }
      
      public void unbind(NameComponent[] n)
        throws NotFound, CannotProceed, InvalidName
        {
          servant.unbind(n);
        }
      
      public NamingContext new_context()
        {
          return servant.new_context();
        }
      
      public NamingContext bind_new_context(NameComponent[] n)
        throws NotFound, AlreadyBound, CannotProceed, InvalidName
        {
          return servant.bind_new_context(n);
        }
      
      public void destroy()
        throws NotEmpty
        {
          servant.destroy();
        }
      
      public void list(int how_many, BindingListHolder bl,
                       BindingIteratorHolder bi)
        {
          servant.list(how_many, bl, bi);
        }
    }

  /**
   * Joins components with "/" after escaping their dots, and adds "." plus the kind when the kind
   * is non-empty or the id is empty. Example: [(x,""),(y,k)] gives "x/y.k", and [("","")] gives
   * ".".
   */
  static String convert(NameComponent[] n)
    {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<n.length; i++)
        {
          sb.append(escape(n[i].id));
          if ("".equals(n[i].id) || !"".equals(n[i].kind))
            {
              sb.append(".");
              sb.append(escape(n[i].kind));
            }
          if (i!=n.length-1) sb.append("/");
        }
      return sb.toString();
    }

  /**
   * Puts a backslash before each dot, so a.b.c becomes a\.b\.c; a name without dots is returned
   * unchanged.
   */
  static String escape(String name)
    {
      int idx = name.indexOf('.');
      if (idx==-1) return name;
      int start = 0;
      StringBuffer sb = new StringBuffer();
      while (idx!=-1)
        {
          sb.append(name.substring(start,idx));
          sb.append("\\.");
          name = name.substring(idx+1);
          idx  = name.indexOf('.');
        }
      sb.append(name);
      return sb.toString();
    }
  
  /**
   * The key is the id, a dot, then the kind: ("a","b") gives "a.b" and ("a","") gives "a.".
   */
  static String key(NameComponent n)
    {
      return new StringBuffer()
        .append(n.id)
        .append(".")
        .append(n.kind)
        .toString();
    }
}
