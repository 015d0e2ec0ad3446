/*
 * Builds an SSLIOPAcceptor on the local host name, but only when the policies include a QOP policy
 * (id 15) or a trust policy (id 39); otherwise it returns null.
 */
package dk.allavan.corba.ssliop;

import com.obnefen.eas.api.corba.PortNumberPolicy;
import com.obnefen.eas.api.corba.SSLIOPPortNumberPolicyType;
import com.obnefen.eas.util.Util;

import dk.allavan.corba.core.Acceptor;
import dk.allavan.corba.core.AcceptorFactory;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.Policies;

public class SSLIOPAcceptorFactory extends AcceptorFactory {
  public SSLIOPAcceptorFactory(ORB orb) {
    super(orb);
  }

  public String protocol() {
    return "SSLIOP";
  }

  public Acceptor getAcceptor(String name, Policies pol) {
    // only create an SSL acceptor when a QOP or trust policy is present
    if (pol.get(15) == null
        && pol.get(39) == null)
      return null;

    String host = Util.getLocalHost();
    int port = 0;

    PortNumberPolicy portPolicy = (PortNumberPolicy) pol.get(SSLIOPPortNumberPolicyType.value);
    if (portPolicy != null)
      port = portPolicy.port();

    // A per-acceptor "<name>.backlog" property wins; otherwise "server.backlog" is used,
    // defaulting to 200. Without a port policy the port stays 0.
    int backlog = orb.__getIntProperty(name + ".backlog", -1);
    if (backlog == -1)
      backlog = orb.__getIntProperty("server.backlog", 200);

    return new SSLIOPAcceptor(orb, host, port, backlog, pol);
  }
}
