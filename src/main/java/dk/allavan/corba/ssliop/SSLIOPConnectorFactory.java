/*
 * Builds SSLIOPConnectors from an IOR. It reads each IIOP 1.1+ profile, finds its CSI mechanism
 * list, and creates one connector for each SSL mechanism (profile host plus SSL port) and one for
 * each TLS transport address. No duplicates are removed, so the same endpoint named twice yields
 * two connectors. Each new connector resolves its host right away, so an unresolvable host makes
 * create_connectors fail with COMM_FAILURE.
 */
package dk.allavan.corba.ssliop;

import com.obnefen.eas.bootstrap.Logging;

import dk.allavan.corba.IIOPUtil;
import dk.allavan.corba.core.Connector;
import dk.allavan.corba.core.ConnectorFactory;
import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.Policies;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Category;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IOP.IOR;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;
import org.omg.IOP.TaggedProfile;
import org.omg.SSLIOP.SSL;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;

/** ConnectorFactory implementation for the SSL inter-ORB protocol.
 */
public class SSLIOPConnectorFactory extends ConnectorFactory {

    final static Category log = Category.getInstance(SSLIOPConnectorFactory.class);
    ORB orb;

    public SSLIOPConnectorFactory(ORB orb) {
        this.orb = orb;
    }

    /**
     * @see dk.allavan.corba.core.ConnectorFactory#protocol()
     */
    public String protocol() {
        return "SSLIOP";
    }


    /**
     * @see dk.allavan.corba.core.ConnectorFactory#profileTag()
     */
    public int profileTag() {
        return TAG_INTERNET_IOP.value;
    }


    /**
     * Create the <code>Connector</code>s from an <code>IOR</code>.
     * This implementation works both for plain SSL profiles and TLS profiles.
     */
    public Connector[] create_connectors(IOR ior, Policies profiles) {
        ArrayList conn = new ArrayList();
        // Every profile is processed in IOR order, so connectors appear in the order their
        // mechanisms are listed.
        for (int i=0; i<ior.profiles.length; i++) {
            process(ior.profiles[i], conn);
        }

        Connector[] result = new Connector[conn.size()];
        conn.toArray(result);
        return result;
    }


    void process(TaggedProfile tp, Collection conn) {
        // Non-IIOP profiles are skipped. Unlike SSLIOPConnector.process, no host check is made
        // here.
        if (tp.tag != TAG_INTERNET_IOP.value) return;
        InputStream in = IIOPUtil.input(orb, tp.profile_data);
        ProfileBody_1_0 body = ProfileBody_1_0Helper.read(in);
        // IIOP versions 1.1 and above under major 1 carry tagged components; other versions
        // produce no connectors.
        if (body.iiop_version.minor >= 1 && body.iiop_version.major == 1) {
            TaggedComponent[] list = TaggedComponentSeqHelper.read(in);
            processComponentList(body, list, conn);
        }
    }


    void processComponentList(ProfileBody_1_0 body, TaggedComponent[] list, Collection conn) {
        
        for (int k=0; k<list.length; k++) {
            
            if (list[k].tag == TAG_CSI_SEC_MECH_LIST.value) {

                CompoundSecMechList mech_list = IIOPUtil.unmarshalCompoundSecMechList(orb, list[k]);

                for(int i=0; i<mech_list.mechanism_list.length; i++) {
                    CompoundSecMech mech = mech_list.mechanism_list[i];

                    if ( mech.transport_mech.tag == TAG_SSL_SEC_TRANS.value ) {

                        SSL ssl = IIOPUtil.unmarshalSSL(orb, mech.transport_mech);
                        // SSL mechanisms carry only a port, so the profile's own host is paired
                        // with it.
                        SSLIOPConnector con = new SSLIOPConnector(orb, body.host, us2i(ssl.port));
                        if (Logging.isDebugEnabled(log)) log.debug("adding SSL connector " + body.host + ":" + ssl.port);
                        conn.add(con);
                    }
                    else if( mech.transport_mech.tag == TAG_TLS_SEC_TRANS.value ) {

                        TLS_SEC_TRANS tls = IIOPUtil.unmarshalTLS(orb, mech.transport_mech );
                        
                        // A TLS mechanism may list several addresses, and each one becomes its own
                        // connector with the host and port taken from that address.
                        for(int j=0; j<tls.addresses.length; ++j) {
                            TransportAddress addr = tls.addresses[j];
                            SSLIOPConnector con = new SSLIOPConnector(orb, addr.host_name, us2i(addr.port));
                            if (Logging.isDebugEnabled(log)) log.debug("adding TLS connector " + addr.host_name + ":" + us2i(addr.port));
                            conn.add(con);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Turns the signed short port from the wire into its unsigned value, for example -1 becomes
     * 65535.
     */
    private int us2i(short value) {
        return ((int) value) & 0xffff;
    }

}
