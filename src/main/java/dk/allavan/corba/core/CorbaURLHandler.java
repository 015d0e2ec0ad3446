/*
 * Turns a CORBA object URL into an IOR when the object is constructed. The constructor first calls
 * getScheme, which records the colon position in schemeEnd. It then hands the url to one parser
 * chosen by the lowercased scheme, and that parser fills the ior field that getIOR returns. ior:
 * urls are decoded from hex into a CDR stream, and corbaloc: urls are built into one IIOP profile
 * per listed address. iiop: and corbaname: urls look a name up through a NameService reference
 * that the ORB resolves from a corbaloc url. Malformed input that the parsers detect is reported
 * by throwing BAD_PARAM.
 */
package dk.allavan.corba.core;

import com.obnefen.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Category;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.IIOP.ProfileBody_1_1;
import org.omg.IIOP.ProfileBody_1_1Helper;
import org.omg.IIOP.Version;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;

/**
 * Resolves ior:, iiop:, corbaloc: and corbaname: urls to an IOR.
 * <p>
 * <pre>
 * corbaloc      = "corbaloc:" obj_addr_list ["/" key_string]
 * corbaname     = "corbaname:" obj_addr_list ["/" key_string] ["#" string_name]
 * obj_addr_list = obj_addr ["," obj_addr_list]
 * obj_addr      = ("iiop:" | ":") [version "@"] host [":" port]
 *----------------------------------------------------------------------
 * host          = &lt;host name, domain name, or IP address&gt;
 * port          = &lt;portnumber&gt;
 * key_string    = &lt;URL-encoded string&gt;
 * string_name   = &lt;string in stringified name format&gt;
 * version       = &lt;decimal major-number&gt; "." &lt;decimal minor-number&gt;
 * </pre>
 */
public class CorbaURLHandler {

    static Category log = Category.getInstance(CorbaURLHandler.class);

    /**
     * Holds the result; each constructor path that completes assigns it once, and an unsupported
     * scheme throws before any assignment.
     */
    protected IOR ior;

    protected ORB orb;

    /**
     * Index of the first ':' in the url last passed to getScheme; parseIOR relies on it to skip
     * the "ior:" prefix, so getScheme must run before any parser.
     */
    int schemeEnd;

    IOR getIOR() {
        return ior;
    }

    /**
     * Lowercases the text before the first colon so "IOR:" and "ior:" match alike; for
     * "corbaloc:iiop:h:900/k" it sets schemeEnd to 8 and returns "corbaloc". A url with no colon
     * throws BAD_PARAM.
     */
    private String getScheme(String url) {
        schemeEnd = url.indexOf(':');
        if (schemeEnd == -1) {
            throw new BAD_PARAM(url);
        }
        return url.substring(0, schemeEnd).toLowerCase();
    }

    CorbaURLHandler(ORB orb, String url) {
        // Determine the url scheme.
        String scheme = getScheme(url);
        // The orb is stored before dispatch because the parsers use it to build CDR streams or to
        // resolve a NameService reference.
        this.orb = orb;

        if (log.isDebugEnabled()) {
            log.debug("resolving " + url);
        }

        if (scheme.equals("ior")) {
            parseIOR(url);
        } else if (scheme.equals("iiop")) {
            parseIIOP(url);
        } else if (scheme.equals("corbaloc")) {
            parseCORBALOC(url);
        } else if (scheme.equals("corbaname")) {
            parseCORBANAME(url);
        } else {
            throw new BAD_PARAM(url);
        }
    }

    /**
     * The hex text after the colon becomes the bytes of a CDR encapsulation; its leading
     * byte-order octet is handled by __readEndian before IORHelper.read decodes the type id and
     * profiles.
     */
    private void parseIOR(String url) {
        String hexString = url.substring(schemeEnd + 1);
        byte[] data = HexUtil.hexToByteArray(hexString);
        InputStream in = new InputStream(new ByteBuffer(data, 0, data.length),
                orb, false);
        in.__readEndian();
        ior = IORHelper.read(in);
    }

    // iiop://host:port/path/path/path/etc
    private void parseIIOP(String url) {
        if (!url.startsWith("iiop://")) {
            throw new BAD_PARAM();
        }

        // Extract hostAndPort and name from url
        int idx = url.indexOf('/', 7);
        String hostAndPort = null;
        String name = "";
        if (idx == -1) {
            hostAndPort = url.substring("iiop://".length());
        } else {
            hostAndPort = url.substring("iiop://".length(), idx);
            name = url.substring(idx + 1);
        }

        // Fill in missing parts for hostAndPort
        if (hostAndPort.length() == 0 || hostAndPort.charAt(0) == ':') {
            // We got a missing host or a missing host and port.
            // Fill in local host.
            hostAndPort = com.obnefen.eas.util.Util.getLocalHost() + hostAndPort;
        }

        // By now an empty or ':'-leading hostAndPort has had the local host name prepended, so
        // ":900" becomes the local host followed by ":900"; a value still without a colon then
        // gets the default port, so "h" becomes "h:2809".
        if (hostAndPort.indexOf(':') == -1) {
            // We got a missing port
            // Fill in default port 2809
            hostAndPort += ":2809";
        }

        // Parse name or parse NameService
        if (name.equals("")) {
            // parse NameService
            parseCORBALOC("corbaloc:iiop:" + hostAndPort + "/NameService");
            return;
        }

        // Parse "name"

        // Resolve Name component
        // Get NamingContext given host and port from hostAndPort
        org.omg.CORBA.Object nsRef = orb.string_to_object("corbaloc:iiop:"
                + hostAndPort + "/NameService");
        // The ORB resolves the NameService on the same host and port, and narrow gives the context
        // that the path is resolved against.
        NamingContext ns = NamingContextHelper.narrow(nsRef);

        // Name can be written as a/b/c.
        String[] names = StringUtil.split(name, '/');
        // Each slash-separated segment becomes one NameComponent with an empty kind, so "a/b"
        // becomes ("a","") followed by ("b","").
        NameComponent[] nc = new NameComponent[names.length];
        for (int i = 0; i < names.length; i++) {
            nc[i] = new NameComponent(names[i], "");
        }

        // Every failure here, including NotFound from the lookup and a ClassCastException when the
        // result is not a PlainObject or its delegate not an ObjectDelegate, is rethrown as
        // BAD_PARAM carrying only the message.
        try {
            // resolve the name component relative to "ns" which is
            // on the host specified in hostAndPort.
            PlainObject obj = (PlainObject) ns.resolve(nc);
            // Then get IOR from it.
            ObjectDelegate delegate = (ObjectDelegate) obj._get_delegate();
            ior = delegate.__ior();
        } catch (Exception ex) {
            throw new BAD_PARAM(ex.getMessage());
        }
    }

    private void parseCORBALOC(String url) {
        if (!url.regionMatches(true, 0, "corbaloc:", 0, "corbaloc:".length())) {
            throw new BAD_PARAM("invalid url");
        }

        /*
         * corbaloc:[obj_addr_list][/url-encoded key-string]
         * obj_addr_list = objaddr,objaddr,....objaddr objaddr = iiop:1.0@host:port
         * or :host:port
         * if port is missing, assume 2809.
         * if protocol is missing, assume its iiop.
         */
        int idx = url.indexOf('/');
        // The first '/' in the url ends the address list, because the grammar allows none in the
        // prefix or the addresses. Everything after it is the key, passed through decode, so
        // "corbaloc::h:900/Name" gives the address list ":h:900" and the bytes of "Name". With no
        // slash the key is empty.
        String obj_addr_list;
        byte[] keyData;
        if (idx != -1) {
            keyData = decode(url.substring(idx + 1));
            obj_addr_list = url.substring("corbaloc:".length(), idx);
        } else {
            obj_addr_list = url.substring("corbaloc:".length());
            keyData = new byte[0];
        }

        // Each comma-separated address becomes the profile at the same index. The type id is the
        // generic Object id, so the reference names no more specific interface.
        String[] obj_addrs = StringUtil.split(obj_addr_list, ',');
        ior = new IOR();
        ior.type_id = "IDL:omg.org/CORBA/Object:1.0";
        ior.profiles = new TaggedProfile[obj_addrs.length];
        // Parse all obj_addrs (profiles)
        for (int profile_idx = 0; profile_idx < obj_addrs.length; profile_idx++) {
            // As a worked case, "iiop:1.2@h:900" gives version 1.2, host "h" and port 900, while
            // ":h" gives version 1.0, host "h" and port 2809.
            String obj_addr = obj_addrs[profile_idx];
            String iiop_addr;

            // version defaults to 1.0
            int major = 1;
            int minor = 0;
            String host;
            // port defaults to 2809
            short port = 2809;

            // Handle missing protocol
            if (obj_addr.startsWith(":")) {
                iiop_addr = obj_addr.substring(1);
            }
            // Handle iiop protocol
            else if (obj_addr.startsWith("iiop:")) {
                iiop_addr = obj_addr.substring("iiop:".length());
            } else {
                // Only the empty protocol (a leading ':') and "iiop:" are accepted.
                throw new BAD_PARAM("unknown protocol " + obj_addr);
            }

            // Parse version and host part
            idx = iiop_addr.indexOf('@');
            // The version is the text before '@', split at its first '.'. "1.2" gives major 1 and
            // minor 2, while "1" (no dot) and "1.x" (a part that does not parse) both throw
            // BAD_PARAM.
            if (idx != -1) {
                // version number is specified
                String version = iiop_addr.substring(0, idx);
                iiop_addr = iiop_addr.substring(idx + 1);

                idx = version.indexOf('.');
                if (idx == -1) {
                    throw new BAD_PARAM("invalid url, version has no '.'");
                }

                try {
                    major = Integer.parseInt(version.substring(0, idx));
                    minor = Integer.parseInt(version.substring(idx + 1));
                } catch (NumberFormatException e) {
                    throw new BAD_PARAM("invalid url, cannot parse version "
                            + version);
                }
            }

            // Both numbers are narrowed to bytes, so a part above 127 wraps; 300, for example, is
            // stored as 44.
            Version version = new Version((byte) major, (byte) minor);

            // Parse port and host
            idx = iiop_addr.indexOf(':');
            // The host is everything before the first ':' and the port everything after it. An
            // empty host, as in "::900", is kept as is; unlike parseIIOP, no local host is filled
            // in here.
            if (idx != -1) {
                try {
                    // Stored as the profile's unsigned short: "40000" becomes (short) 40000.
                    port = (short) Integer.parseInt(iiop_addr.substring(idx + 1));
                } catch (NumberFormatException e) {
                    throw new BAD_PARAM("invalid url, cannot parse port "
                            + iiop_addr.substring(idx + 1));
                }

                host = iiop_addr.substring(0, idx);
            } else {
                host = iiop_addr;
            }

            // All profiles share the same keyData array and carry no tagged components.
            ProfileBody_1_1 body = new ProfileBody_1_1(version, host, port,
                    keyData, new TaggedComponent[0]);

            // The endian marker is written before the body because profile_data must be an
            // encapsulation that begins with its byte-order octet; the bytes are then tagged as an
            // IIOP profile.
            OutputStream out = new OutputStream();
            out.__writeEndian();
            ProfileBody_1_1Helper.write(out, body);
            ior.profiles[profile_idx] = new TaggedProfile(
                    org.omg.IOP.TAG_INTERNET_IOP.value, out.__getByteArray());
        }
    }

    // url-encoded = *( 1*unreserved-enc | reserved-enc |
    // times-enc )
    // unreserved-enc = alphanum | safechar
    // reserved-enc = "%" ( reserved | "2B" | "3D")
    // times-enc = "%" "25"
    // safechar = $-_.!~*'()
    // alphanum = digit | alpha
    public static byte[] decode(String s) {
        com.obnefen.util.ByteBuffer sb = null;
        int length = s.length();

        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '+':
                    if (sb == null) {
                        sb = new com.obnefen.util.ByteBuffer();
                        for (int j = 0; j < i; j++) {
                            sb.append(s.charAt(j)); // copy previous chars
                        }
                    }
                    sb.append(' ');
                    break;

                case '%':
                    if (sb == null) {
                        sb = new com.obnefen.util.ByteBuffer();
                        for (int j = 0; j < i; j++) {
                            sb.append(s.charAt(j)); // copy previous chars
                        }
                    }
                    // The two characters after '%' must be hex digits. "%zz" fails to parse, and a
                    // "%4" at the end of the string runs past it; both are rethrown as BAD_PARAM
                    // naming the offending text.
                    try {
                        sb
                                .append((byte) Integer.parseInt(s.substring(i + 1, i + 3),
                                        16));
                    } catch (NumberFormatException e) {
                        throw new BAD_PARAM(
                                "invalid url, cannot parse "
                                        + s.substring(i + 1, i + 3));
                    } catch (StringIndexOutOfBoundsException e) {
                        throw new BAD_PARAM(
                                "invalid url, cannot parse "
                                        + s.substring(i + 1));
                    }
                    // Together with the loop's own increment, this moves past the '%' and both
                    // digits.
                    i += 2; // skip escaped chars too
                    break;

                default:
                    if (sb != null) {
                        sb.append(c);
                    }
            }
        }
        if (sb != null) {
            return sb.getContents();
        }

        // No escapes: the string maps one character to one byte
        try {
            return s.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // US-ASCII is a charset every Java platform must support, so this branch only reports
            // a broken runtime.
            throw new INTERNAL("unsupported encoding");
        }
    }

    private static int parseHexDigit(char digit) {
        if (digit >= '0' && digit <= '9') {
            return digit - '0';
        }
        if (digit >= 'a' && digit <= 'f') {
            return digit + 10 - 'a';
        }
        if (digit >= 'A' && digit <= 'F') {
            return digit + 10 - 'A';
        }
        throw new NumberFormatException("Illegal hex digit: '" + digit + "'");
    }

    private void parseCORBALOCold(String url) {
        String elements[] = StringUtil.split(url, ':');

        if (!elements[0].equals("corbaloc") || elements.length != 4) {
            throw new BAD_PARAM("invalid url");
        }

        String protocol = "iiop";
        if (elements[1].length() != 0) {
            protocol = elements[1];
        }

        if (!protocol.equals("iiop")) {
            throw new BAD_PARAM("unsupported protocol: " + protocol);
        }

        String host = com.obnefen.eas.util.Util.getLocalHost();
        int major = 1;
        int minor = 0;
        if (elements[2].length() != 0) {
            host = elements[2];
            int idx;
            if ((idx = host.indexOf('@')) != -1) {
                host = host.substring(idx + 1);
                int dotidx = elements[2].indexOf('.');
                try {
                    String major_number = (new StringBuffer(elements[2]
                            .substring(0, dotidx)).toString());
                    String minor_number = (new StringBuffer(elements[2]
                            .substring(dotidx + 1, idx)).toString());
                    major = Short.parseShort(major_number);
                    minor = Short.parseShort(minor_number);
                } catch (NumberFormatException e) {
                    throw new BAD_PARAM("invalid protocol");
                }
            }
        }

        String port = "2809";
        String portAndKey = elements[3];
        int idx = portAndKey.indexOf('/');
        if (idx == -1) {
            throw new BAD_PARAM("invalid url");
        }

        if (idx != 0) {
            port = portAndKey.substring(0, idx);
        }

        String key = portAndKey.substring(idx + 1);
        byte keyData[] = new byte[key.length()];
        for (int i = 0; i < key.length(); i++) {
            keyData[i] = (byte) key.charAt(i);
        }

        short portData = 0;
        try {
            portData = Short.parseShort(port);
        } catch (NumberFormatException e) {
            throw new BAD_PARAM("cannot parse port number");
        }
        String hostData = host.toString();

        Version version = new Version((byte) major, (byte) minor);
        ProfileBody_1_1 body = new ProfileBody_1_1(version, hostData, portData,
                keyData, new TaggedComponent[0]);

        OutputStream out = new OutputStream();
        out.__writeEndian();
        ProfileBody_1_1Helper.write(out, body);
        TaggedProfile profile = new TaggedProfile(
                org.omg.IOP.TAG_INTERNET_IOP.value, out.__getByteArray());

        ior = new IOR();
        ior.type_id = "IDL:omg.org/CORBA/Object:1.0";
        ior.profiles = new TaggedProfile[1];
        ior.profiles[0] = profile;
    }

    private void parseCORBANAME(String url) {
        if (!url.regionMatches(true, 0, "corbaname:", 0, "corbaname:".length())) {
            throw new BAD_PARAM("invalid url");
        }

        // The url splits at the first '#', so "corbaname::h:900#a/b" gives the address part
        // ":h:900" and the name "a/b". Without a '#' the name stays empty.
        int idx = url.indexOf('#');
        String corbaloc_obj;
        String string_name = "";
        if (idx == -1) {
            corbaloc_obj = url.substring("corbaname:".length());
        } else {
            corbaloc_obj = url.substring("corbaname:".length(), idx);
            string_name = url.substring(idx + 1);
        }

        // Only the part before '#' is checked for a '/', so a slash inside the name does not count
        // as a key; ":h:900" becomes ":h:900/NameService".
        if (corbaloc_obj.indexOf('/') == -1) {
            // no key, assume default service
            corbaloc_obj += "/NameService";
        }

        org.omg.CORBA.Object nsRef = orb
                .string_to_object("corbaloc:" + corbaloc_obj);
        NamingContext ns = NamingContextHelper.narrow(nsRef);

        // Decoding runs before the split at '/', so "%2F" turns into a separator: "a%2Fb" yields
        // the two components a and b. URLDecoder also turns '+' into a space.
        try {
            string_name = URLDecoder.decode(string_name, "iso-8859-1");
        } catch (UnsupportedEncodingException ex) {
            throw new INTERNAL("unknown encoding iso-8859-1");
        }

        String[] names = StringUtil.split(string_name, '/');
        NameComponent[] nc = new NameComponent[names.length];
        for (int i = 0; i < names.length; i++) {
            nc[i] = new NameComponent(names[i], "");
        }

        ObjectDelegate delegate;
        // The catch order matters. NotFound becomes OBJECT_NOT_EXIST, and CORBA system exceptions,
        // which are runtime exceptions, are rethrown unchanged before the general clause can wrap
        // them. Any other failure, such as a failed cast, becomes BAD_PARAM.
        try {
            ObjectImpl obj;
            obj = (ObjectImpl) ns.resolve(nc);

            delegate = (ObjectDelegate) obj._get_delegate();
            ior = delegate.__ior();
        } catch (NotFound e) {
            throw new OBJECT_NOT_EXIST(url);
        } catch (SystemException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BAD_PARAM(ex.getMessage());
        }
    }

    private void parseCORBANAMEold(String url) {
        String[] elements = StringUtil.split(url, ':');

        if (!elements[0].equals("corbaname")) {
            throw new BAD_PARAM("invalid url");
        }

        String protocol = elements[1];
        String versionAtHost = elements[2];
        String portAndName = elements[3];

        if ("".equals(protocol)) {
            protocol = "iiop";
        }

        if (!protocol.equals("iiop")) {
            throw new BAD_PARAM("unsupported protocol \"" + protocol
                    + "\"");
        }

        int idx = portAndName.indexOf('#');
        if (idx == -1) {
            throw new BAD_PARAM("missing # in corbaname");
        }

        String port = portAndName.substring(0, idx);
        String name = portAndName.substring(idx + 1);

        org.omg.CORBA.Object nsRef = orb.string_to_object("corbaloc:"
                + protocol + ":" + versionAtHost + ":" + port + "/NameService");
        NamingContext ns = NamingContextHelper.narrow(nsRef);

        String[] names = StringUtil.split(name, '/');

        NameComponent[] nc = new NameComponent[names.length];

        for (int i = 0; i < names.length; i++) {
            nc[i] = new NameComponent(names[i], "");
        }

        ObjectDelegate delegate;
        try {
            ObjectImpl obj = (ObjectImpl) ns.resolve(nc);

            delegate = (ObjectDelegate) obj._get_delegate();
            ior = delegate.__ior();
        } catch (NotFound e) {
            throw new OBJECT_NOT_EXIST(url);
        } catch (SystemException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BAD_PARAM(ex.getMessage());
        }
    }
}
