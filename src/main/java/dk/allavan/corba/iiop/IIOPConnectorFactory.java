/*
 * Builds one IIOPConnector for each TAG_INTERNET_IOP profile in an IOR, using the host and port
 * decoded from the profile body. Profiles with any other tag are skipped.
 */
package dk.allavan.corba.iiop;

import dk.allavan.corba.core.Connector;
import dk.allavan.corba.core.ConnectorFactory;
import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.Policies;

import java.util.ArrayList;

import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IOP.IOR;
import org.omg.IOP.TAG_INTERNET_IOP;

/** ConnectorFactory implementation for plain IIOP.
 */
public class IIOPConnectorFactory extends ConnectorFactory {

    ORB orb;

    public IIOPConnectorFactory(ORB orb) {
        this.orb = orb;
    }

    public String protocol() {
        return "IIOP";
    }

    public int profileTag() {
        return TAG_INTERNET_IOP.value;
    }

    /**
     * One connector for the host and port of each IIOP profile. Port 0 marks a profile reachable
     * over SSL only, which gets none.
     */
    public Connector[] create_connectors(IOR ior, Policies policies) {
        ArrayList conn = new ArrayList();
        for (int i = 0; i < ior.profiles.length; i++) {
            if (ior.profiles[i].tag != profileTag()) continue;
            ProfileBody_1_0 body = ProfileBody_1_0Helper.read(new InputStream(ior.profiles[i], orb));
            // Masking recovers the unsigned port from the signed short; for example -1 becomes
            // 65535.
            int port = ((int) body.port) & 0xffff;
            if (port != 0) {
                // The connector resolves the host while it is constructed, so an unknown host
                // throws COMM_FAILURE out of this loop and no connectors are returned.
                conn.add(new IIOPConnector(orb, body.host, port));
            }
        }
        Connector[] result = new Connector[conn.size()];
        conn.toArray(result);
        return result;
    }
}
