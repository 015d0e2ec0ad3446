package com.obnefen.rmi.impl;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POAHelper;

/**
 * The JVMs of the RMI-IIOP call test. "server": exports a Greeter, prints its IOR and runs until
 * its standard input closes. "client IOR": narrows the reference, calls it and prints what came
 * back, one line each.
 */
public class GreeterProcess implements Greeter
{
    public Node upper(Node node)
    {
        for (Node n = node; n != null; n = n.next)
            n.name = n.name.toUpperCase();
        return node;
    }

    public void refuse(String reason) throws RemoteException
    {
        throw new Refused(reason);
    }

    public static void main(String[] args) throws Exception
    {
        ORB orb = ORB.init(new String[0], System.getProperties());
        PortableRemoteObjectExt.setDefaultOrb(orb);
        if (args[0].equals("server")) {
            POAHelper.narrow(orb.resolve_initial_references("RootPOA")).the_POAManager().activate();
            GreeterProcess impl = new GreeterProcess();
            PortableRemoteObject.exportObject(impl);
            System.out.println(orb.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(impl)));
            System.out.flush();
            while (System.in.read() != -1)
                ;
        } else {
            Greeter g = (Greeter) PortableRemoteObject.narrow(orb.string_to_object(args[1]), Greeter.class);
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
                System.out.println(e.getClass().getName() + " " + e.detail);
            }
        }
        System.exit(0);
    }
}
