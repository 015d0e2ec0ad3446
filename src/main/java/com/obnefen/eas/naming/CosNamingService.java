/*
 * Serves a NamingService's JNDI context tree over CORBA as CosNaming naming contexts. init creates
 * a POA that keeps no servants and asks CosNamingContextLocator for one on each request. The
 * object id carries the context's slash-separated path in UTF-8, and the locator builds a
 * CosNamingContextServant for that path by looking it up in the NamingService. The servant maps
 * CosNaming names to JNDI names component by component, walks to the parent context, performs the
 * call and translates JNDI exceptions into CosNaming ones; subcontexts are handed out as new
 * references whose id is the extended path. Finally the root reference, with an empty id, is bound
 * as "obnefen" in the ORB's NameService when one is present.
 */
package com.obnefen.eas.naming;

import com.obnefen.eas.api.container.NamingService;

import java.io.UnsupportedEncodingException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPOA;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * The implementation of the CosNaming RootContext Servant.
 */
class CosNamingService
{
    /**
     * Class object used only to name the logger; filled during static initialization through
     * classForName.
     */
    static Class cosNamingServiceClass;

    private static final Category log =
        Category.getInstance(cosNamingServiceClass == null ?
                             (cosNamingServiceClass =
                              classForName("com.obnefen.eas.naming.CosNamingService")).getName() :
                             cosNamingServiceClass.getName());

    ORB orb;
    /**
     * POA created by init that hosts every naming context reference; makeContextRef creates ids on
     * it.
     */
    POA poa;
    /**
     * Root POA; it is the parent of poa and is handed to each BindingIteratorServant that list
     * creates.
     */
    POA _rootPOA;

    NamingService ns;
    /**
     * Reference to the root context; it stays null if create_reference_with_id fails, and init
     * still goes on.
     */
    org.omg.CORBA.Object root;

    CosNamingService(ORB orb, NamingService ns)
    {
        this.orb = orb;
        this.ns = ns;

        // All CORBA setup runs in the constructor, so the ORB must already be usable when a
        // CosNamingService is built.
        init();
    }

    private void init()
    {
        // resolve rootpoa

        try
        {
            // Failures while building the POA are thrown as Error, because nothing can be served
            // without it; from the reference step on, failures are only logged.
            this._rootPOA = (POA)this.orb.resolve_initial_references("RootPOA");
        }
        catch (InvalidName ex)
        {
            throw new Error("invalid name: " + ex);
        }

        // create nameservicepoa

        Policy[] policies = {
            this._rootPOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
            this._rootPOA.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
            this._rootPOA.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            this._rootPOA.create_thread_policy(ThreadPolicyValue.ORB_CTRL_MODEL)
        };

        // With these policies poa keeps no active object map and calls the servant manager on
        // every request (USE_SERVANT_MANAGER with NON_RETAIN needs a ServantLocator). USER_ID lets
        // the code choose object ids, so ids can carry paths, and ORB_CTRL_MODEL leaves threading
        // to the ORB. A second instance on the same ORB hits AdapterAlreadyExists for the name
        // "NameServicePOA".
        try
        {
            this.poa = this._rootPOA.create_POA("NameServicePOA",
                                                this._rootPOA.the_POAManager(),
                                                policies);
        }
        catch (AdapterAlreadyExists ex)
        {
            throw new Error("adapter already exists: " + ex);
        }
        catch (InvalidPolicy ex)
        {
            throw new Error("invalid policy: " + ex);
        }

        // locator

        try
        {
            // The locator must be installed before any request arrives, since with these policies
            // poa has no other way to find a servant.
            this.poa.set_servant_manager(new CosNamingContextLocator(this));
        }
        catch (WrongPolicy ex)
        {
            throw new Error("wrong policy: " + ex);
        }

        // reference

        try
        {
            // An empty id decodes to the empty path, so requests on this reference get a servant
            // for ns.lookup("").
            this.root = this.poa.create_reference_with_id(new byte[0], "IDL:omg.org/CosNaming/NamingContext:1.0");
        }
        catch (BAD_PARAM ex)
        {
            log.error("bad policy", ex);
        }

        // activate

        try
        {
            // poa shares the root POA's manager, so activating it lets requests through; if the
            // manager is inactive the method returns before registering with the NameService.
            this.poa.the_POAManager().activate();
        }
        catch (AdapterInactive ex)
        {
            log.error("adapter inactive", ex);
            return;
        }

        // register

        try
        {
            // When no NameService is configured, resolve_initial_references throws the ORB's
            // InvalidName, which the last catch below handles.
            NamingContext remote_ns = NamingContextHelper.narrow(this.orb.resolve_initial_references("NameService"));
            if (remote_ns == null)
            {
                log.warn("orb has no NameService");
                return;
            }

            NameComponent[] obnefen = new NameComponent[] {
                new NameComponent("obnefen", "")
            };
            // Published under the single name "obnefen"; a second registration fails with
            // AlreadyBound, which is only logged.
            remote_ns.bind(obnefen, root);
        }
        catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
        {
            log.error("invalid name", ex);
        }
        catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
        {
            log.error("not found", ex);
        }
        catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound ex)
        {
            log.error("already bound", ex);
        }
        catch (CannotProceed ex)
        {
            log.error("cannot proceed", ex);
        }
        catch (InvalidName ex)
        {
            log.error("invalid name", ex);
        }
    }

    /**
     * ServantLocator used by poa: it builds a fresh servant for every incoming request from the
     * path held in the object id.
     */
    static class CosNamingContextLocator
        extends LocalObject
        implements ServantLocator
    {
        final CosNamingService cosNamingService;

        CosNamingContextLocator(CosNamingService cosNamingService)
        {
            this.cosNamingService = cosNamingService;
        }

        /**
         * The id is decoded as UTF-8, matching the encoding in makeContextRef, so id bytes "a/b"
         * give a servant wrapping ns.lookup("a/b"). A path that no longer names a Context makes
         * the constructor throw NamingException, which reaches the client as INV_OBJREF.
         */
        public Servant preinvoke(byte[] oid, POA adapter,
                                 String operation,
                                 CookieHolder cookie)
        {
            try
            {
                String path = new String(oid, "UTF-8");
                return new CosNamingContextServant(this.cosNamingService,
                                                   path);
            }
            catch (NamingException ex)
            {
                throw new INV_OBJREF(ex.getMessage());
            }
            catch (UnsupportedEncodingException ex)
            {
                log.error("cannot decode ", ex);
                throw new INTERNAL("cannot decode name");
            }
        }

        /**
         * Nothing to release: servants are never cached, so each request's servant is simply
         * dropped after the call.
         */
        public void postinvoke(byte[] oid, POA adapter,
                               String operation,
                               Object cookie, Servant servant)
        {
        }
    }

    static class CosNamingContextServant
        extends NamingContextPOA
    {
        String path;
        Context ctx;

        final CosNamingService cosNamingService;

        CosNamingContextServant(CosNamingService cosNamingService, String path)
            throws NamingException
        {
            this.cosNamingService = cosNamingService;

            this.path = path;

            // Precondition: the path must name a Context in ns; any other object, including null,
            // throws NamingException.
            Object obj = cosNamingService.ns.lookup(this.path);

            if (obj instanceof Context)
            {
                this.ctx = (Context)obj;
            }
            else
            {
                throw new NamingException("not a context");
            }
        }

        /**
         * Builds a reference for the context reached by n from this servant's path: the keys
         * joined with '/', prefixed by the path and a '/' unless the path is empty. With path "a"
         * and n = [("b",""), ("c","d")] the id is the UTF-8 bytes of "a/b/c.d"; with the root path
         * it is "b/c.d". Returns null after logging if encoding or reference creation fails.
         */
        org.omg.CORBA.Object makeContextRef(NameComponent[] n)
        {
            StringBuffer sb = new StringBuffer(this.path);
            if (!this.path.equals(""))
            {
                sb.append('/');
            }
            for (int i = 0; i < n.length; i++)
            {
                sb.append(key(n[i]));
                if (i != (n.length-1))
                {
                    sb.append('/');
                }
            }

            byte[] id = null;
            try
            {
                id = sb.toString().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
                log.error("cannot handle UTF8?", ex);
                return null;
            }

            try
            {
                return cosNamingService.poa.create_reference_with_id(id, "IDL:omg.org/CosNaming/NamingContext:1.0");
            }
            catch (BAD_PARAM ex)
            {
                log.error("bad policy", ex);
                return null;
            }
        }

        /**
         * Flattens a component into one JNDI atom: ("x","") gives "x", ("","y") gives ".y" and
         * ("x","y") gives "x.y"; a null kind counts as empty.
         */
        String key(NameComponent n)
        {
            if (n.kind == null || n.kind.length() == 0)
            {
                return n.id;
            }
            else if (n.id == null || n.id.length() == 0)
            {
                return new StringBuffer()
                    .append(".")
                    .append(n.kind)
                    .toString();
            }
            else
            {
                return new StringBuffer()
                    .append(n.id)
                    .append(".")
                    .append(n.kind)
                    .toString();
            }
        }

        /**
         * Turns each component into a CompositeName atom through key, keeping their order; an
         * empty array gives an empty name.
         */
        Name name(NameComponent[] n)
            throws InvalidNameException
        {
            Name result = new CompositeName();

            for (int i = 0; i < n.length; i++)
            {
                result.add(key(n[i]));
            }

            return result;
        }

        /**
         * Copies n from idx to the end, giving the rest_of_name carried by NotFound and
         * CannotProceed; an idx equal to n.length gives an empty array.
         */
        NameComponent[] rest(NameComponent[] n, int idx)
        {
            NameComponent[] result = new NameComponent[n.length - idx];
            for (int i = idx; i < n.length; i++)
            {
                result[i-idx] = n[i];
            }
            return result;
        }

        /**
         * n must be non-empty; every caller here runs lastContext first, which rejects an empty
         * name with InvalidName before this index is evaluated.
         */
        String lastName(NameComponent[] n)
        {
            return key(n[n.length-1]);
        }

        /**
         * Parent context of the last component: for n of length 3 it walks n[0] and n[1], for
         * length 1 it is this.ctx, and an empty n gives m = -1 and InvalidName.
         */
        Context lastContext(NameComponent[] n)
            throws NotFound, org.omg.CosNaming.NamingContextPackage.InvalidName, CannotProceed
        {
            return nthContext(n, n.length-1);
        }

        /**
         * Looks up the first m components one by one, each relative to the previous result,
         * starting at this.ctx. Each failure carries the components from the failing one onward:
         * NameNotFoundException gives NotFound(missing_node), and any other NamingException gives
         * CannotProceed with no context.
         */
        Context nthContext(NameComponent[] n, int m)
            throws NotFound, org.omg.CosNaming.NamingContextPackage.InvalidName, CannotProceed
        {
            if (m < 0)
            {
                throw new org.omg.CosNaming.NamingContextPackage.InvalidName();
            }
            if (m == 0)
            {
                return this.ctx;
            }
            Context c = this.ctx;
            for (int i = 0; i < m; i++)
            {
                Object obj = null;
                try
                {
                    obj = c.lookup(key(n[i]));
                    if (!(obj instanceof Context))
                    {
                        // NotFound is a CORBA user exception, not a NamingException, so the
                        // catches below let it through unchanged.
                        throw new NotFound(NotFoundReason.not_context, rest(n, i));
                    }
                }
                catch (NameNotFoundException ex)
                {
                    throw new NotFound(NotFoundReason.missing_node, rest(n, i));
                }
                catch (NamingException ex)
                {
                    throw new CannotProceed(null, rest(n, i));
                }

                if (obj == null)
                {
                    throw new NotFound(NotFoundReason.missing_node, rest(n, i));
                }
                c = (Context)obj;
            }

            return c;
        }

        /**
         * Binds under the last key in the parent context. NameAlreadyBoundException,
         * InvalidNameException and CannotProceedException map to their CosNaming counterparts, and
         * any other NamingException becomes a NotFound with default fields; the specific catches
         * must come before NamingException, which they all extend.
         */
        public void bind(NameComponent[] n, org.omg.CORBA.Object obj)
            throws NotFound, CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, AlreadyBound
        {
            Context c = lastContext(n);
            try
            {
                c.bind(lastName(n), obj);
            }
            catch (NameAlreadyBoundException ex)
            {
                throw new AlreadyBound();
            }
            catch (InvalidNameException ex)
            {
                throw new org.omg.CosNaming.NamingContextPackage.InvalidName();
            }
            catch (CannotProceedException ex)
            {
                throw new CannotProceed(null, new NameComponent[] { new NameComponent(lastName(n), "") });
            }
            catch (NamingException ex)
            {
                throw new NotFound();
            }
        }

        public void rebind(NameComponent[] n, org.omg.CORBA.Object obj)
            throws NotFound, CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
        {
            // Same mapping as bind but with no AlreadyBound case, because a JNDI rebind replaces
            // an existing binding.
            Context c = lastContext(n);
            try
            {
                c.rebind(lastName(n), obj);
            }
            catch (InvalidNameException ex)
            {
                throw new org.omg.CosNaming.NamingContextPackage.InvalidName();
            }
            catch (CannotProceedException ex)
            {
                throw new CannotProceed(null, new NameComponent[] { new NameComponent(lastName(n), "") });
            }
            catch (NamingException ex)
            {
                throw new NotFound();
            }
        }

        public void bind_context(NameComponent[] n, NamingContext nc)
            throws NotFound, CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, AlreadyBound
        {
            // Attaching a NamingContext supplied by the client is not supported; this,
            // rebind_context and new_context all throw the CORBA NO_IMPLEMENT system exception.
            throw new NO_IMPLEMENT();
        }

        public void rebind_context(NameComponent[] n, NamingContext nc)
            throws NotFound, CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
        {
            throw new NO_IMPLEMENT();
        }

        public org.omg.CORBA.Object resolve(NameComponent[] n)
            throws NotFound, CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
        {
            try
            {
                // Runtime exceptions from resolve0, such as INV_OBJREF, pass through unchanged.
                return resolve0(n);
            }
            catch (RuntimeException ex)
            {
                throw ex;
            }
        }

        /**
         * The result depends on the bound value: a CORBA object is returned as is, a Remote object
         * is converted to its stub, and a Context becomes a new reference through makeContextRef.
         * Anything else yields null. For a servant at "a" resolving [("b","")] that names a
         * context, the client gets a reference with id "a/b".
         */
        public org.omg.CORBA.Object resolve0(NameComponent[] n)
            throws NotFound, CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
        {
            Context c = lastContext(n);
            try
            {
                Object obj = c.lookup(lastName(n));
                if (obj instanceof org.omg.CORBA.Object)
                {
                    return (org.omg.CORBA.Object)obj;
                }
                else if (obj instanceof Remote)
                {
                    return (org.omg.CORBA.Object)PortableRemoteObject.toStub((Remote)obj);
                }
                else if (obj instanceof Context)
                {
                    return makeContextRef(n);
                }
                else
                {
                    return null;
                }
            }
            catch (NoSuchObjectException ex)
            {
                // toStub throws NoSuchObjectException when the Remote object has no exported stub;
                // the client sees INV_OBJREF.
                throw new INV_OBJREF(ex.getMessage());
            }
            catch (InvalidNameException ex)
            {
                throw new org.omg.CosNaming.NamingContextPackage.InvalidName();
            }
            catch (CannotProceedException ex)
            {
                throw new CannotProceed(null, new NameComponent[] { new NameComponent(lastName(n), "") });
            }
            catch (NamingException ex)
            {
                // Any other lookup failure, including a missing name, is reported as missing_node
                // naming the last component only.
                throw new NotFound(NotFoundReason.missing_node, new NameComponent[] { new NameComponent(lastName(n), "") });
            }
        }

        public void unbind(NameComponent[] n)
            throws NotFound, CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
        {
            // Removes the last key's binding from its parent context, with the same exception
            // mapping as rebind.
            Context c = lastContext(n);

            try
            {
                c.unbind(lastName(n));
            }
            catch (InvalidNameException ex)
            {
                throw new org.omg.CosNaming.NamingContextPackage.InvalidName();
            }
            catch (CannotProceedException ex)
            {
                throw new CannotProceed(null, new NameComponent[] { new NameComponent(lastName(n), "") });
            }
            catch (NamingException ex)
            {
                throw new NotFound();
            }
        }

        public NamingContext new_context()
        {
            throw new NO_IMPLEMENT();
        }

        public NamingContext bind_new_context(NameComponent[] n)
            throws NotFound, AlreadyBound, CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
        {
            // The subcontext is created in JNDI first, then a reference to its path is returned;
            // the locator later serves it like any other path.
            Context c = lastContext(n);
            try
            {
                c.createSubcontext(lastName(n));
                org.omg.CORBA.Object obj = makeContextRef(n);
                return NamingContextHelper.narrow(obj);
            }
            catch (NameAlreadyBoundException ex)
            {
                throw new AlreadyBound();
            }
            catch (InvalidNameException ex)
            {
                throw new org.omg.CosNaming.NamingContextPackage.InvalidName();
            }
            catch (CannotProceedException ex)
            {
                throw new CannotProceed(null, new NameComponent[] { new NameComponent(lastName(n), "") });
            }
            catch (NamingException ex)
            {
                throw new NotFound();
            }
        }

        /**
         * Refuses with NotEmpty while listBindings("") yields any entry; otherwise only this
         * servant's Context object is closed. NamingExceptions from listing or closing are logged
         * and not reported to the client, and NotEmpty, a CORBA user exception, is not caught by
         * that catch.
         */
        public void destroy()
            throws NotEmpty
        {
            try
            {
                NamingEnumeration en = this.ctx.listBindings("");
                boolean empty = !en.hasMore();
                en.close();
                if (!empty)
                {
                    throw new NotEmpty();
                }
                this.ctx.close();
            }
            catch (NamingException ex)
            {
                CosNamingService.log.error("error in close", ex);
            }
        }

        /**
         * Fills bl with up to how_many bindings through BindingIteratorServant.next_n and returns
         * the iterator's reference only when next_n reports more. A how_many of zero or less
         * returns an empty list and always hands back the iterator; a context whose listing fails
         * is reported as INV_OBJREF.
         */
        public void list(int how_many,
                         BindingListHolder bl,
                         BindingIteratorHolder bi)
        {
            NamingEnumeration it = null;

            try
            {
                it = this.ctx.listBindings("");
            }
            catch (NamingException ex)
            {
                throw new INV_OBJREF("no such context");
            }

            BindingIteratorServant bis = 
                new BindingIteratorServant(it, this.cosNamingService._rootPOA);

            boolean more = true;

            if (how_many > 0)
            {
                more =  bis.next_n(how_many, bl);
            }
            else
            {
                bl.value = new Binding[0];
            }

            if (more)
            {
                bi.value = bis.getObject();
            }
            else
            {
                bi.value = null;
            }
        }
    }

    /**
     * Loads a class for the static logger field, turning ClassNotFoundException into
     * NoClassDefFoundError; being an Error, it needs no throws clause inside a static initializer.
     */
    static Class classForName(String name)
    {
        Class result;

        try
        {
            result = Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }
}
