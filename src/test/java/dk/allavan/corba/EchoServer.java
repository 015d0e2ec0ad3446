package dk.allavan.corba;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Server JVM of the remote call tests: activates an EchoServant on the RootPOA of this ORB,
 * prints its IOR and runs until its standard input closes.
 */
public class EchoServer
{
    public static void main(String[] args) throws Exception
    {
        ORB orb = ORB.init(args, System.getProperties());
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        byte[] oid = root.activate_object(new EchoServant());
        System.out.println(orb.object_to_string(root.id_to_reference(oid)));
        System.out.flush();
        while (System.in.read() != -1)
            ;
        System.exit(0);
    }
}
