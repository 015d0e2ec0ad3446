/*
 * Builds an IIOPAcceptor on the local host. The port comes from an IIOP port-number policy when
 * one is present, otherwise 0, which lets the system choose. The backlog comes from
 * "<prop>.backlog", then "server.backlog", then 200.
 */
package dk.allavan.corba.iiop;

import com.obnefen.eas.api.corba.IIOPPortNumberPolicyType;
import com.obnefen.eas.api.corba.PortNumberPolicy;
import com.obnefen.eas.util.Util;

import dk.allavan.corba.core.Acceptor;
import dk.allavan.corba.core.AcceptorFactory;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.Policies;

public class IIOPAcceptorFactory extends AcceptorFactory {
    public IIOPAcceptorFactory(ORB orb) {
        super(orb);
    }

    public String protocol() {
        return "IIOP";
    }

    public Acceptor getAcceptor(String prop, Policies pol) {
        String host = Util.getLocalHost();
        int port = 0;
        PortNumberPolicy port_pol = (PortNumberPolicy) pol.get(IIOPPortNumberPolicyType.value);
        if (port_pol != null)
            port = port_pol.port();
        // -1 marks the property as unset, so an explicit value of -1 also falls back to the
        // server-wide setting.
        int backlog = orb.__getIntProperty(prop + ".backlog", -1);
        if (backlog == -1)
            backlog = orb.__getIntProperty("server.backlog", 200);
        return new IIOPAcceptor(orb, host, port, backlog);
    }
}
