/*
 * Runs one side of an RMI-IIOP test in its own JVM, chosen by the first argument. The server
 * exports this Greeter implementation and prints its IOR. It then prints a second IOR, for object
 * 7 of a named state whose Blocks factory dispatches calls by reflection to the same
 * implementation, and it waits until standard input closes. The client narrows the IOR given as
 * the second argument and prints, one line per step: the stub class, the result of upper with
 * whether shared references survived, the exception from refuse, the two length results, and the
 * exception classes for gone and tx.
 */
package com.obnefen.rmi.impl;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POAHelper;

/**
 * The JVMs of the RMI-IIOP call test. "server": exports a Greeter and prints its IOR, prints the
 * IOR of object 7 of a named state whose invocation blocks call the same Greeter, and runs until
 * its standard input closes. "client IOR": narrows the reference, prints the stub class, calls it
 * and prints what came back, one line each.
 */
public class GreeterProcess implements Greeter
{
    /**
     * Upper-cases names along the next chain in place and returns the same node; the others list
     * is not walked, so its entries change only when they are also on the chain.
     */
    public Node upper(Node node)
    {
        for (Node n = node; n != null; n = n.next)
            n.name = n.name.toUpperCase();
        return node;
    }

    /**
     * The two special reasons are checked in this order; any other reason ends in Refused.
     */
    public void refuse(String reason) throws RemoteException
    {
        if (reason.equals("gone"))
            throw new NoSuchObjectException(reason);
        // javax.transaction.TransactionRequiredException extends RemoteException, so the throws
        // clause covers it.
        if (reason.equals("tx"))
            throw new javax.transaction.TransactionRequiredException(reason);
        throw new Refused(reason);
    }

    public int length(String s) throws Empty
    {
        // An empty string throws Empty; for example, "abc" returns 3.
        if (s.length() == 0)
            throw new Empty("empty");
        return s.length();
    }

    /**
     * Every Id encodes as the single byte 7, the only id that Blocks accepts.
     */
    static class Id implements ObjectID
    {
        public byte[] toByteArray()
        {
            return new byte[] { 7 };
        }
    }

    /**
     * A factory whose invocation blocks call the target's methods, for the object with id 7 only.
     */
    static class Blocks implements InvocationBlockFactory
    {
        final Object target;

        Blocks(Object target)
        {
            this.target = target;
        }

        public ClassLoader getClassLoader()
        {
            return Blocks.class.getClassLoader();
        }

        /**
         * The selector is the Method itself, and the invocation block casts it back in order to
         * invoke it.
         */
        public Object getSelector(Class type, Method method)
        {
            return method;
        }

        public InvocationBlock createInvocationBlock(final ObjectID id, final Object selector)
        {
            // Proxy whose invoke method calls the selected method on the target; every other
            // InvocationBlock method returns null.
            return (InvocationBlock) Proxy.newProxyInstance(getClassLoader(), new Class[] { InvocationBlock.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
                    {
                        if (!m.getName().equals("invoke"))
                            return null;
                        // The id is checked on each call rather than when the block is made, so an
                        // unknown id fails with NoSuchObjectException at call time.
                        if (!Arrays.equals(id.toByteArray(), new byte[] { 7 }))
                            throw new NoSuchObjectException("no object " + Arrays.toString(id.toByteArray()));
                        try {
                            // args[0] of the block's invoke holds the argument array of the remote
                            // call.
                            return ((Method) selector).invoke(target, (Object[]) args[0]);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflection wrapper so the caller sees the target's own
                            // exception, such as Empty.
                            throw e.getTargetException();
                        }
                    }
                });
        }

        /**
         * No method asks for a transaction, and preinvoke passes the id through unchanged.
         */
        public boolean requiresTransaction(ObjectID id, Object selector)
        {
            return false;
        }

        public ObjectID preinvoke(ObjectID id)
        {
            return id;
        }
    }

    public static void main(String[] args) throws Exception
    {
        // The ORB is built from the system properties and made the default before any export or
        // narrow.
        ORB orb = ORB.init(new String[0], System.getProperties());
        PortableRemoteObjectExt.setDefaultOrb(orb);
        if (args[0].equals("server")) {
            // The root POA manager must be active before exported objects can take calls.
            POAHelper.narrow(orb.resolve_initial_references("RootPOA")).the_POAManager().activate();
            GreeterProcess impl = new GreeterProcess();
            PortableRemoteObject.exportObject(impl);
            System.out.println(orb.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(impl)));
            // The state named greeters in realm realm hands calls to Blocks; toStub with an Id
            // then makes a Greeter reference to object 7.
            PortableRemoteObjectState state = PortableRemoteObjectExt.createState(orb, "greeters", "realm", new Blocks(impl));
            System.out.println(orb.object_to_string((org.omg.CORBA.Object) state.toStub(new Id(), Greeter.class)));
            System.out.flush();
            // Reads until end of input, so the process lives as long as its parent keeps the pipe
            // open.
            while (System.in.read() != -1)
                ;
        } else {
            Greeter g = (Greeter) PortableRemoteObject.narrow(orb.string_to_object(args[1]), Greeter.class);
            System.out.println(g.getClass().getName());
            // a refers to b once through next and twice through others; the two printed booleans
            // show whether that sharing survived the round trip, for example AB true true.
            Node a = new Node("a");
            Node b = new Node("b");
            a.next = b;
            a.others.add(b);
            a.others.add(b);
            Node r = g.upper(a);
            System.out.println(r.name + r.next.name + " " + (r.others.get(0) == r.next) + " " + (r.others.get(1) == r.next));
            try {
                g.refuse("no");
            } catch (RemoteException e) {
                // detail is the cause field that RemoteException carries.
                System.out.println(e.getClass().getName() + " " + e.detail);
            }
            // The first call yields 3; the second throws Empty before anything prints, so the
            // catch prints 3 empty.
            int n = g.length("abc");
            try {
                System.out.println(n + " " + g.length(""));
            } catch (Empty e) {
                System.out.println(n + " " + e.getMessage());
            }
            // For gone and tx only the exception class names are printed, all on one line.
            for (String reason : new String[] { "gone", "tx" })
                try {
                    g.refuse(reason);
                } catch (RemoteException e) {
                    System.out.print(e.getClass().getName() + " ");
                }
            System.out.println();
        }
        // Ends the JVM directly instead of waiting for other threads to finish.
        System.exit(0);
    }
}
