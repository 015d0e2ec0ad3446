/*
 * Runs an SSL server socket for a CORBA ORB and advertises it in object references. The
 * constructor turns the trust and QOP policies into target_supports and target_requires bit masks,
 * opens the SSL server socket with matching options, and records the bound host and port. accept
 * and connect then wrap SSL sockets in SSLIOPTransport. add_profiles writes the port into IORs by
 * inserting or rewriting a CSI mechanism list component whose mechanisms carry a TLS transport
 * component. get_local_profiles reads IORs back and picks out the profiles whose SSL or TLS
 * entries name this host and port, so each IOR helper depends on localHost, localPort and
 * target_requires as set by the constructor.
 */
package dk.allavan.corba.ssliop;

import com.obnefen.eas.bootstrap.Logging;
import com.obnefen.eas.security.ssl.SSLUtil;

import dk.allavan.corba.IIOPUtil;
import dk.allavan.corba.core.Acceptor;
import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.OutputStream;
import dk.allavan.corba.core.Policies;
import dk.allavan.corba.core.SelectedProfile;
import dk.allavan.corba.core.Transport;
import dk.allavan.corba.core.Util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SelectableChannel;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Category;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IIOP.Version;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHolder;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;
import org.omg.IOP.TaggedProfile;
import org.omg.SSLIOP.SSL;
import org.omg.SSLIOP.SSLHelper;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;
import org.omg.Security.EstablishTrust;
import org.omg.Security.QOP;
import org.omg.SecurityLevel2.EstablishTrustPolicy;
import org.omg.SecurityLevel2.EstablishTrustPolicyOperations;
import org.omg.SecurityLevel2.QOPPolicy;
import org.omg.SecurityLevel2.QOPPolicyOperations;

public class SSLIOPAcceptor extends Acceptor {
  /**
   * Records whether the server socket timeout is currently 0 (blocking) or 1 ms, so accept calls
   * setSoTimeout only when the requested mode changes.
   */
  private boolean isBlocking;
  private SSLServerSocket socket;
  private InetAddress localAddress;
  private String localHost;
  private int localPort;
  private Policies policies;
  private short target_supports;
  /**
   * Bit masks built in the constructor: 0x40 and 0x20 come from the trust policy's client and
   * target flags, and 2 and 4 from integrity and confidentiality QOP. The required bits also pick
   * the SSL socket options passed to SSLUtil in the constructor and in connect.
   */
  private short target_requires;
  private TaggedComponent tagged_mech_list_component;
  private static Category log = Category.getInstance(SSLIOPAcceptor.class.getName());

  public String protocol() {
    return "SSLIOP";
  }

  public int profileTag() {
    return TAG_INTERNET_IOP.value;
  }

  public void close() {
    if (null == socket)
      return;
    if (Logging.isDebugEnabled(log))
      log.debug("close ServerSocket: " + localHost + ":" + localPort,
          new Exception("trace"));
    try {
      socket.close();
    } catch (IOException ex) {
      // ignore errors on close
    } finally {
      // Clearing the field makes later close calls return early and makes getChannel return null.
      socket = null;
    }
  }

  protected SelectableChannel getChannel() {
    if (null == socket)
      return null;
    return socket.getChannel();
  }

  public synchronized Transport accept(boolean block) {
    SSLSocket sock = null;
    try {
      // In non-blocking mode the 1 ms timeout makes accept throw SocketTimeoutException, a
      // subclass of InterruptedIOException, which the handler below turns into a null return.
      if (block != isBlocking) {
        if (block)
          socket.setSoTimeout(0);
        else
          socket.setSoTimeout(1);
        isBlocking = block;
      }
      sock = (SSLSocket) socket.accept();
      if (Logging.isDebugEnabled(log))
        log.debug("accepted SSL connection on " + localPort + " -> "
            + sock.getLocalPort());
    } catch (InterruptedIOException ex) {
      if (Logging.isDebugEnabled(log))
        log.debug("SSL accept interrupted", ex);
      // A timeout in blocking mode becomes COMM_FAILURE; in non-blocking mode null tells the
      // caller that no client was waiting.
      if (block)
        throw Util.systemException(new COMM_FAILURE());
      else
        return null;
    } catch (SSLException ex) {
      // SSLException extends IOException, so this handler must stay before the general IOException
      // one. SSL-level accept failures are logged as errors and reported as BAD_PARAM, while other
      // I/O failures are only debug-logged and become COMM_FAILURE.
      log.error("SSL accept failed", ex);
      throw Util.systemException(new BAD_PARAM("accept failed"));
    } catch (IOException ex) {
      if (Logging.isDebugEnabled(log))
        log.debug("SSL accept failed", ex);
      throw Util.systemException(new COMM_FAILURE());
    }

    try {
      // If Nagle cannot be disabled, the accepted socket is closed before failing so the
      // connection does not stay open.
      sock.setTcpNoDelay(true);
    } catch (SocketException e) {
      try {
        sock.close();
      } catch (IOException ex2) {
        // ignore errors on close
      }
      throw new COMM_FAILURE();
    }

    try {
      // If building the transport fails, the socket is closed and the same SystemException is
      // rethrown to the caller.
      return new SSLIOPTransport(sock);
    } catch (SystemException ex) {
      if (Logging.isDebugEnabled(log))
        log.debug("close Socket: " + Util.socketName(sock),
            ex);
      try {
        sock.close();
      } catch (IOException ex2) {
        // ignore errors on close
      }
      throw ex;
    }
  }

  public Transport connect() {
    SSLSocket sock = null;
    try {
      // Opens a client SSL connection to this acceptor's own host and port, passing the same four
      // required bits as the server socket: 4 (confidentiality), 2 (integrity), 0x40 and 0x20.
      sock = SSLUtil.getSocket(InetAddress.getByName(localHost),
          new Integer(localPort), new Boolean(
              (target_requires & 4) != 0),
          new Boolean(
              (target_requires & 2) != 0),
          new Boolean(
              (target_requires & 0x40) != 0),
          new Boolean(
              (target_requires & 0x20) != 0));
      sock.setTcpNoDelay(true);
      return new SSLIOPTransport(sock);
    } catch (IOException ex) {
      if (sock != null) {
        try {
          sock.close();
        } catch (IOException ex2) {
          // ignore errors on close
        }
      }
      // Any I/O failure, including failure to resolve localHost, becomes COMM_FAILURE carrying the
      // original message.
      throw Util.systemException(new COMM_FAILURE(ex.getMessage()));
    } catch (SystemException ex) {
      try {
        sock.close();
      } catch (IOException ex2) {
        // ignore errors on close
      }
      throw ex;
    }
  }
  public void add_profiles(SelectedProfile pi, IORHolder ior) {
    if (Logging.isDebugEnabled(log))
      log.debug("establishing IOR for port " + portString());
    // A request for exactly IIOP 1.0 fails with NO_IMPLEMENT before anything in the IOR is
    // touched.
    if (pi.major == 1 && pi.minor == 0) {
      // none of the IIOP v1.0 profiles provide sufficient information
      // for us to connect. Not implemented yet.
      throw new NO_IMPLEMENT("SSL / IIOP 1.2");
    }

    // Refuses to advertise port 0, which would give clients no SSL port to connect to.
    if (localPort == 0)
      throw new INTERNAL("no port");

    boolean did_rewrite = false;
    // if IOR has existing profiles, rewrite to our port number
    if (ior.value != null) {
      TaggedProfile[] tps = ior.value.profiles;
      // did_rewrite becomes true as soon as any profile carries the IIOP tag, even when
      // rewriteTaggedProfile leaves it unchanged because its host differs. In either case no new
      // profile is added below.
      for (int i = 0; i < tps.length; ++i) {
        if (tps[i].tag == profileTag()) {
          rewriteTaggedProfile(ior.value, i);
          did_rewrite = true;
        }
      }
    }
    if (did_rewrite) {
      // we have updated the ports of the existing profiles
      return;
    }

    // request has profile information from this acceptor. Reuse it
    ArrayList al = new ArrayList();
    {
      // Copies the request's components in order and swaps each CSI mechanism list component for a
      // TLS-configured version. did_rewrite is reused to record whether such a component was
      // found; if none was, a fresh list built from a null mechanism is appended.
      for (int i = 0; i < pi.components.length; ++i) {
        if (pi.components[i].tag == TAG_CSI_SEC_MECH_LIST.value) {
          al.add(configureSSL(pi.components[i]));
          did_rewrite = true;
        } else
          al.add(pi.components[i]);
      }
    }
    if (!did_rewrite)
      al.add(configureSSL(null));
    Version version = new Version((byte) pi.major, (byte) pi.minor);
    // The plain IIOP port in the body is 0, so clients can reach this object only through the port
    // in the TLS transport component.
    ProfileBody_1_0 body = new ProfileBody_1_0(version, localHost,
        (short) 0, pi.key);
    TaggedProfile newProfile = marshalProfile(body, al);
    // The new profile goes after any existing profiles.
    ior.value.profiles = (TaggedProfile[]) Util.addArrayElement(
        ior.value.profiles, newProfile);
  }

  /**
   * Rewrites one profile in place, and only if its host string equals localHost; any other profile
   * is left as it was.
   */
  void rewriteTaggedProfile(IOR ior, int profile_index) {
    TaggedProfile[] tps = ior.profiles;

    {
      // The stream reads the profile's encapsulation; the body must be read first because the
      // component sequence follows it in the same stream.
      InputStream in = new InputStream(tps[profile_index], orb);
      ProfileBody_1_0 body = ProfileBody_1_0Helper.read(in);
      // if not for us, ignore it
      if (!sameHost(body.host))
        return;
      // if we require SSL, then erase any Plain IIOP port information
      if (target_requires != 0)
        body.port = 0;
      // For example, a profile at version 1.0 or 2.x is re-marshalled with an empty component
      // sequence and gets no TLS component. Versions 1.1 and later have their components read and
      // passed through setup_profile.
      if (body.iiop_version.minor < 1 || body.iiop_version.major != 1) {
        // old style profile. Fill it out
        tps[profile_index] = marshalProfile(body, new ArrayList());
      } else {
        TaggedComponent[] list = TaggedComponentSeqHelper.read(in);
        ArrayList components = new ArrayList();
        for (int j = 0; j < list.length; ++j)
          components.add(list[j]);
        setup_profile(body, components);
        tps[profile_index] = marshalProfile(body, components);
      }
    }
  }

  /**
   * Replaces only the first CSI mechanism list component and returns. If there is none, a new list
   * built from the null mechanism is appended at the end.
   */
  void setup_profile(ProfileBody_1_0 body, ArrayList components) {
    {
      for (int i = 0; i < components.size(); ++i) {
        TaggedComponent tc = (TaggedComponent) components.get(i);
        if (tc.tag == TAG_CSI_SEC_MECH_LIST.value) {
          components.set(i, configureSSL(tc));
          return;
        }
      }
    }

    components.add(configureSSL(null));
  }

  /**
   * Encodes the endian flag, then the body, then the component sequence into one encapsulation,
   * which is the layout that rewriteTaggedProfile and get_local_profiles read back.
   */
  TaggedProfile marshalProfile(ProfileBody_1_0 body, ArrayList components) {
    TaggedComponent[] list = new TaggedComponent[components.size()];
    components.toArray(list);
    OutputStream out = new OutputStream();
    out.__writeEndian();
    ProfileBody_1_0Helper.write(out, body);
    TaggedComponentSeqHelper.write(out, list);
    return new TaggedProfile(profileTag(), out.__getByteArray());
  }

  /**
   * Policy ids 39 and 15 are looked up and cast to the trust and QOP policy types. Either may be
   * absent, which leaves its bits zero.
   */
  public SSLIOPAcceptor(ORB orb, String address, int port, int backlog,
      Policies policies) {
    super(orb);

    localHost = address;
    this.policies = policies;

    // setup the trust properties
    EstablishTrustPolicy etp = (EstablishTrustPolicy) policies
        .get(39);
    if (etp != null) {
      // Any trust policy advertises both trust bits as supported; only the flags set in the policy
      // become required.
      target_supports |= 0x20;
      target_supports |= 0x40;
      EstablishTrust trust = ((EstablishTrustPolicyOperations) etp)
          .trust();
      if (trust.trust_in_client)
        target_requires |= 0x40;
      if (trust.trust_in_target)
        target_requires |= 0x20;
    }

    QOPPolicy qp = (QOPPolicy) policies
        .get(15);
    // Any QOP policy advertises bits 2 and 4 as supported. For example,
    // SecQOPIntegrityAndConfidentiality adds 6 to target_requires, while SecQOPNoProtection adds
    // nothing.
    if (qp != null) {
      target_supports |= 2;
      target_supports |= 4;
      QOP qop = ((QOPPolicyOperations) qp).qop();
      if (qop == QOP.SecQOPNoProtection) {
        // nothing
      } else if (qop == QOP.SecQOPIntegrity)
        target_requires |= 2;
      else if (qop == QOP.SecQOPConfidentiality)
        target_requires |= 4;
      else if (qop == QOP.SecQOPIntegrityAndConfidentiality) {
        target_requires |= 2;
        target_requires |= 4;
      }
    }

    // With no address, or when accepting on any interface is configured, localAddress stays null.
    // localHost, filled from the local host name if absent, is still the name written into
    // profiles and compared by sameHost.
    if (localHost == null || com.obnefen.eas.util.Util.acceptOnAnyInterface()) {
      if (localHost == null)
        localHost = com.obnefen.eas.util.Util.getLocalHost();
      localAddress = null;
    } else {
      try {
        localAddress = InetAddress.getByName(address);
      } catch (UnknownHostException ex) {
        // An unresolvable address aborts construction with COMM_FAILURE before any socket is
        // opened.
        throw Util.systemException(new COMM_FAILURE("unknown host: " + address));
      }
    }

    // A backlog of 0 is replaced by 50; any other value, including a negative one, passes through
    // unchanged.
    if (backlog == 0)
      backlog = 50;

    try {
      socket = SSLUtil.getServerSocket(new Integer(port),
          new Integer(backlog), localAddress, new Boolean(
              (target_requires & 4) != 0),
          new Boolean(
              (target_requires & 2) != 0),
          new Boolean(
              (target_requires & 0x40) != 0),
          new Boolean(
              (target_requires & 0x20) != 0));
      // Reading the port back means a requested port of 0 ends up as whatever port the socket was
      // given, and that value is what profiles advertise.
      localPort = socket.getLocalPort();
      // Starts with no timeout, matching isBlocking = true.
      socket.setSoTimeout(0);
      isBlocking = true;
    } catch (IOException ex) {
      log.error("failed to get SSLServerSocket", ex);
      throw Util.systemException(new COMM_FAILURE(ex.getMessage()));
    }

    // Client certificates are demanded only when the trust policy set trust_in_client, which is
    // bit 0x40.
    socket
        .setNeedClientAuth((target_requires & 0x40) != 0);
  }

  public void debug_local_profiles(Category log, IOR ior) {
  }

  /**
   * Adds one SelectedProfile per matching mechanism, so a profile whose mechanism list names this
   * acceptor twice appears twice. An IOR with no match yields an empty array.
   */
  public SelectedProfile[] get_local_profiles(IOR ior) {
    ArrayList profiles = new ArrayList();
    for (int i = 0; i < ior.profiles.length; ++i)
      get_local_profiles(ior.profiles[i], profiles, i);
    SelectedProfile[] result = new SelectedProfile[profiles.size()];
    profiles.toArray(result);
    return result;
  }

  void get_local_profiles(TaggedProfile tp, ArrayList selected,
      int profile_index) {
    // A wrong tag, a different host string or a pre-1.1 version each drop the profile without
    // error.
    if (tp.tag != profileTag())
      return;
    {
      InputStream in = new InputStream(tp, orb);
      ProfileBody_1_0 body = ProfileBody_1_0Helper.read(in);
      // if not for us, ignore it
      if (!sameHost(body.host))
        return;
      if (body.iiop_version.minor < 1 || body.iiop_version.major != 1) {
        // do nothing, since we do not know which port to talk to
      } else {
        TaggedComponent[] list = TaggedComponentSeqHelper.read(in);
        get_local_profile(body, list, selected, profile_index);
      }
    }
  }

  void get_local_profile(ProfileBody_1_0 body, TaggedComponent[] list,
      ArrayList selected, int profile_index) {
    int k = 0;
    {
      // Only the first CSI mechanism list component is examined, and a profile without one is not
      // selected.
      for (k = 0; k < list.length; ++k) {
        if (list[k].tag == TAG_CSI_SEC_MECH_LIST.value)
          break;
      }
      if (k >= list.length)
        return;
    }

    InputStream in = new InputStream(list[k], orb);
    CompoundSecMechList mech_list = CompoundSecMechListHelper.read(in);
    for (int i = 0; i < mech_list.mechanism_list.length; ++i) {
      CompoundSecMech mech = mech_list.mechanism_list[i];
      if (mech.transport_mech.tag == TAG_SSL_SEC_TRANS.value) {
        SSL ssl = IIOPUtil.unmarshalSSL(orb, mech.transport_mech);
        // An SSL entry matches on port alone; the TLS branch below also requires one of its
        // addresses to name this host.
        if (IIOPUtil.us2i(ssl.port) == localPort) {
          // this entry was for us
          SelectedProfile pi = new SelectedProfile();
          pi.major = body.iiop_version.major;
          pi.minor = body.iiop_version.minor;
          pi.key = body.object_key;
          // index lets callers find the profile again by its position in the IOR's profiles array.
          pi.index = profile_index;
          selected.add(pi);
        }
      } else if (mech.transport_mech.tag == TAG_TLS_SEC_TRANS.value) {
        TLS_SEC_TRANS tls = IIOPUtil.unmarshalTLS(orb, mech.transport_mech);
        boolean ok = false;
        {
          for (int h = 0; h < tls.addresses.length; ++h) {
            TransportAddress addr = tls.addresses[h];
            if (IIOPUtil.us2i(addr.port) == localPort) {
              if (sameHost(addr.host_name)) {
                ok = true;
                break;
              }
            }
          }
        }
        if (ok) {
          // this entry is for us
          SelectedProfile pi = new SelectedProfile();
          pi.major = body.iiop_version.major;
          pi.minor = body.iiop_version.minor;
          pi.key = body.object_key;
          pi.index = profile_index;
          selected.add(pi);
        }
        //ignore other transport mechanisms
      }
    }
  }

  // determine whether otherHost refers to this acceptor
  private boolean sameHost(String otherHost) {
    // Uses exact, case-sensitive string equality with no name resolution, so "localhost" and a
    // numeric address for the same machine do not match.
    if (localHost.equals(otherHost))
      return true;
    return false;
  }

  public String toString() {
    return "acceptor " + localAddress + ":" + localPort;
  }

  /**
   * Builds a mechanism whose AS and SAS contexts support and require nothing; transport_mech is
   * left unset here and filled in by configureSSL.
   */
  private CompoundSecMech constructNullSecMech() {
    CompoundSecMech mech = new CompoundSecMech();
    AS_ContextSec as_context_mech = new AS_ContextSec();
    as_context_mech.target_supports = 0;
    as_context_mech.target_requires = 0;
    as_context_mech.client_authentication_mech = new byte[0];
    as_context_mech.target_name = new byte[0];
    SAS_ContextSec sas_context_mech = new SAS_ContextSec();
    sas_context_mech.target_supports = 0;
    sas_context_mech.target_requires = 0;
    sas_context_mech.privilege_authorities = new ServiceConfiguration[0];
    sas_context_mech.supported_naming_mechanisms = new byte[0][];

    mech.target_requires = 0;
    mech.as_context_mech = as_context_mech;
    mech.sas_context_mech = sas_context_mech;

    return mech;
  }
  /**
   * Given a tagged component, add TLS to it.
   */
  TaggedComponent configureSSL(TaggedComponent tc) {
    if (Logging.isDebugEnabled(log)) {
      log.debug("configuring for SSL");
    }
    CompoundSecMechList sl = null;

    // setup the secmech list
    if (tc != null && tc.tag == TAG_CSI_SEC_MECH_LIST.value) {
      // unmarshal it and add our own sec mech
      InputStream in = new InputStream(tc, orb);
      // An existing list keeps its mechanisms and stateful flag; only their transport components
      // and required bits change below.
      sl = CompoundSecMechListHelper.read(in);
    } else if (tc == null) {
      // create from scratch
      sl = new CompoundSecMechList();
      sl.stateful = false;
      sl.mechanism_list = new CompoundSecMech[] { constructNullSecMech() };
    } else
      throw new INTERNAL("should not happen");

    // install the TLS transport mechanism
    for (int i = 0; i < sl.mechanism_list.length; ++i) {
      if (Logging.isDebugEnabled(log))
        log.debug("mechanism[" + i + "]");

      // Every mechanism gets the same TLS transport component, which replaces whatever transport
      // component it had before.
      sl.mechanism_list[i].transport_mech = constructTLSTransportMech();

      // OR-ing keeps the mechanism's own requirements. For example, a mechanism requiring 0x02 in
      // an acceptor requiring 0x44 ends with 0x46.
      sl.mechanism_list[i].target_requires |= target_requires;
      if (Logging.isDebugEnabled(log))
        log.debug("MECH.target_requires=" + sl.mechanism_list[i].target_requires);
    }

    OutputStream out = new OutputStream();
    out.__writeEndian();
    CompoundSecMechListHelper.write(out, sl);
    return new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value, out.__getByteArray());
  }

  /**
   * Sets target_supports bit 0x400 (the 1024 that is logged) and identity type bit 2, and adds bit
   * 8 when either trust bit is supported. supported_naming_mechanisms is replaced outright rather
   * than extended.
   */
  private void configureSASContextForGSSUP(SAS_ContextSec sas_context_mech) {
    // configure GSSUP
    sas_context_mech.target_supports |= 0x400;
    sas_context_mech.supported_naming_mechanisms = new byte[][] { IIOPUtil.GSSUP_OID };
    sas_context_mech.supported_identity_types |= 2;
    if ((target_supports & 0x40) != 0
        || (target_supports & 0x20) != 0) {
      sas_context_mech.supported_identity_types |= 8;
    }
    if (Logging.isDebugEnabled(log))
      log.debug("SAS.target_supports=1024");
  }

  private TaggedComponent constructSSLTransportMech() {
    SSL ssl = new SSL();
    // Casting to short keeps the low 16 bits, so port 40000 is stored as -25536.
    ssl.port = (short) localPort;
    ssl.target_supports = target_supports;
    ssl.target_requires = target_requires;
    OutputStream out = new OutputStream();
    out.__writeEndian();
    SSLHelper.write(out, ssl);
    return new TaggedComponent(TAG_SSL_SEC_TRANS.value, out.__getByteArray());
  }
  TaggedComponent constructTLSTransportMech() {
    TLS_SEC_TRANS tls = new TLS_SEC_TRANS();

    // setup transport address for this server
    TransportAddress address = new TransportAddress(localHost, (short) localPort);
    tls.addresses = new TransportAddress[] { address };

    // setup target requirements
    tls.target_supports = target_supports;
    tls.target_requires = target_requires;
    if (Logging.isDebugEnabled(log)) {
      log.debug("TLS.target_supports=" + tls.target_supports);
      log.debug("TLS.target_requires=" + tls.target_requires);
    }

    //marshal to IOP::TaggedComponent
    OutputStream out = new OutputStream();
    out.__writeEndian();
    TLS_SEC_TRANSHelper.write(out, tls);
    return new TaggedComponent(TAG_TLS_SEC_TRANS.value, out.__getByteArray());
  }
  String portString() {
    // For example, port 40000 prints as "port[40000/-25536]".
    return "port[" + localPort + "/" + (short) localPort + "]";
  }

  public boolean usesNIO() {
    return false;
  }
}
