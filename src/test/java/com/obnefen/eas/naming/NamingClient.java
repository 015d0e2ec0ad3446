/*
 * Runs as a child JVM: main takes the mode from args[0] and the server port from args[1], runs
 * jndi or cos, then flushes and exits. In jndi mode it writes through a corbaname URL context and
 * reads the results back through an eas:iiop one. In cos mode it lists the "cos" context through
 * raw CosNaming and then through ExternalCosNamingContextFactory, and rebinds an entry. The parent
 * test compares each printed line exactly, so every listing is sorted by names().
 */
package com.obnefen.eas.naming;

import com.obnefen.util.ClientUtil;

import java.util.Hashtable;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

/**
 * The client JVM of NamingKernletTest: "jndi PORT" works on the server's tree through
 * DefaultInitialContextFactory, "cos PORT" reads it through CosNaming and the CNCtxFactory
 * provider. It prints what it finds, one line each.
 */
public class NamingClient
{
    public static void main(String[] args) throws Exception
    {
        // Set before any naming context is created in this JVM.
        ClientUtil.setRunningAsClientContainer(true);
        String port = args[1];
        if (args[0].equals("jndi"))
            jndi(port);
        else
            cos(port);
        System.out.flush();
        // System.exit ends the JVM whatever threads are still alive, so the parent's wait returns
        // once output is written.
        System.exit(0);
    }

    static Context context(String url) throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, DefaultInitialContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, url);
        return new InitialContext(env);
    }

    /**
     * Names go into a TreeSet, so the printed list is sorted and duplicate-free, e.g. "[count,
     * sub, welcome]".
     */
    static String names(NamingEnumeration e) throws Exception
    {
        TreeSet names = new TreeSet();
        while (e.hasMore())
            names.add(((NameClassPair) e.next()).getName());
        return names.toString();
    }

    static void jndi(String port) throws Exception
    {
        // the failover proxy behind eas:iiop URLs only reads; an object URL of the manager writes
        Context rw = context("corbaname:iiop:1.2@127.0.0.1:" + port + "#namingManager");
        Context ctx = context("eas:iiop//127.0.0.1:" + port + "#namingManager");
        Context apps = rw.createSubcontext("apps");
        apps.bind("greeting", "hello");
        // The path through the root reaches the same "apps" context that greeting was bound in.
        rw.bind("apps/count", new Integer(3));
        rw.createSubcontext("apps/sub");
        // After this rename "apps/greeting" no longer exists, which the final lookup relies on.
        rw.rename("apps/greeting", "apps/welcome");
        System.out.println("lookup " + ctx.lookup("apps/welcome"));
        System.out.println("list " + names(ctx.list("apps")));
        System.out.println("sub " + (ctx.lookup("apps/sub") instanceof Context));
        rw.unbind("apps/count");
        // list("") on the looked-up context lists its own bindings.
        System.out.println("after unbind " + names(((Context) ctx.lookup("apps")).list("")));
        try {
            ctx.lookup("apps/greeting");
            System.out.println("missing found");
        } catch (NameNotFoundException e) {
            System.out.println("missing NameNotFoundException");
        }
    }

    static void cos(String port) throws Exception
    {
        ORB orb = ORB.init(new String[0], System.getProperties());
        NamingContext tree = NamingContextHelper.narrow(orb.string_to_object("corbaname:iiop:1.2@127.0.0.1:" + port + "#cos"));
        BindingListHolder list = new BindingListHolder();
        // At most 100 bindings come back in the list; the iterator for any more is dropped, and
        // only the first name component of each is printed.
        tree.list(100, list, new BindingIteratorHolder());
        TreeSet names = new TreeSet();
        for (int i = 0; i < list.value.length; i++) {
            Binding b = list.value[i];
            names.add(b.binding_name[0].id);
        }
        System.out.println("corbaname " + names);

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, ExternalCosNamingContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, "corbaloc:iiop:1.2@127.0.0.1:" + port + "/NameService");
        // Hands the provider this ORB through the standard JNDI CORBA ORB property.
        env.put("java.naming.corba.orb", orb);
        Context ctx = new InitialContext(env);
        System.out.println("cnctx " + names(ctx.list("cos")));
        // rebind adds cos/manager or replaces it, holding the object found under namingManager.
        ctx.rebind("cos/manager", ctx.lookup("namingManager"));
        System.out.println("rebound " + names(ctx.list("cos")));
    }
}
