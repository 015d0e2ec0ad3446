/*
 * Prints human-readable dumps of interoperable object references and of CSIv2 security data. A
 * reference is turned into its IOR through its ObjectDelegate, and the IOR is then written profile
 * by profile into a PrintWriter. For logging, the text is gathered in memory and sent to the given
 * log4j category as one debug message. IIOP profile bodies and tagged components are decoded
 * through the ORB, and a decoding failure in one profile is printed in place of that profile's
 * details rather than ending the dump.
 */
package dk.allavan.corba;

import dk.allavan.corba.core.HexUtil;
import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.ObjectDelegate;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import org.apache.log4j.Category;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CSI.EstablishContext;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IOP.IOR;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;
import org.omg.IOP.TaggedProfile;

/**
 * Debug dumps of IORs and of the CSIv2 contexts sent with requests.
 */
public class IORTool
{
    /**
     * Handed to every InputStream built here, so profile and component bytes are decoded with this
     * ORB's settings.
     */
    private final ORB orb;

    public IORTool(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Logs the IOR of a reference made by this ORB.
     */
    public void dump_ior(Category log, org.omg.CORBA.Object obj)
    {
        // Works only for references whose delegate is this ORB's ObjectDelegate; any other object
        // fails one of the casts with a ClassCastException before anything is logged.
        dump_ior(log, ((ObjectDelegate) ((ObjectImpl) obj)._get_delegate()).__ior());
    }

    public void dump_ior(Category log, IOR ior)
    {
        CharArrayWriter cw = new CharArrayWriter();
        // The dump is built in memory and flushed before toString, so the whole IOR reaches the
        // log as a single debug entry under an "IOR" first line.
        PrintWriter pw = new PrintWriter(cw);
        dump_ior(pw, ior);
        pw.flush();
        log.debug("IOR\n" + cw.toString());
    }

    /**
     * The type id, and per profile its tag; IIOP profiles with version, address, key and
     * components, the CSIv2 mechanism list (tag 33) decoded.
     */
    void dump_ior(PrintWriter pw, IOR ior)
    {
        pw.println("type_id: " + ior.type_id);
        for (int i = 0; i < ior.profiles.length; i++) {
            TaggedProfile profile = ior.profiles[i];
            pw.println("profile[" + i + "] tag=" + profile.tag);
            // Profiles other than TAG_INTERNET_IOP show only their tag; their bodies are not
            // decoded.
            if (profile.tag != org.omg.IOP.TAG_INTERNET_IOP.value)
                continue;
            try {
                InputStream in = new InputStream(profile, orb);
                // The 1.0 body is read first because its fields lead every IIOP version; the
                // stream is then left after the key, where the components start.
                ProfileBody_1_0 body = ProfileBody_1_0Helper.read(in);
                pw.println("  IIOP " + body.iiop_version.major + "." + body.iiop_version.minor + " "
                        + body.host + ":" + (body.port & 0xffff));
                pw.println("  key: " + HexUtil.byteArrayToHex(body.object_key));
                // Components follow the key only from IIOP 1.1 on; a 1.0 body ends after the key.
                if (body.iiop_version.minor > 0) {
                    TaggedComponent[] components = TaggedComponentSeqHelper.read(in);
                    for (int j = 0; j < components.length; j++)
                        dump_component(pw, "  ", components[j]);
                }
            } catch (SystemException ex) {
                // A malformed profile ends only its own entry with this line; later profiles are
                // still dumped.
                pw.println("  cannot decode: " + ex);
            }
        }
    }

    void dump_component(PrintWriter pw, String indent, TaggedComponent component)
    {
        // Every component is printed in hex first; only the CSIv2 mechanism list is decoded
        // further.
        pw.println(indent + "component tag=" + component.tag + " data=" + HexUtil.byteArrayToHex(component.component_data));
        if (component.tag != org.omg.IOP.TAG_CSI_SEC_MECH_LIST.value)
            return;
        // Decoding errors here are not caught locally; when called from dump_ior they land in its
        // per-profile handler.
        CompoundSecMechList list = CompoundSecMechListHelper.read(new InputStream(component, orb));
        pw.println(indent + "  stateful=" + list.stateful);
        for (int i = 0; i < list.mechanism_list.length; i++) {
            CompoundSecMech mech = list.mechanism_list[i];
            // target_requires and the supports and requires fields below are association-option
            // bit masks, printed as decimal numbers.
            pw.println(indent + "  mechanism[" + i + "] target_requires=" + mech.target_requires
                    + " transport tag=" + mech.transport_mech.tag);
            // The authentication mechanism and target name are shown as raw hex octets, not
            // decoded.
            pw.println(indent + "    as_context supports=" + mech.as_context_mech.target_supports
                    + " requires=" + mech.as_context_mech.target_requires
                    + " mech=" + HexUtil.byteArrayToHex(mech.as_context_mech.client_authentication_mech)
                    + " target=" + HexUtil.byteArrayToHex(mech.as_context_mech.target_name));
            pw.println(indent + "    sas_context supports=" + mech.sas_context_mech.target_supports
                    + " requires=" + mech.sas_context_mech.target_requires
                    + " identity_types=" + mech.sas_context_mech.supported_identity_types);
        }
    }

    /**
     * Writes an EstablishContext one field per line under the given indent; unlike dump_ior it
     * does not log, so the caller owns the writer and its flushing.
     */
    public void dump_establish_context(PrintWriter pw, String indent, EstablishContext ctx)
    {
        pw.println(indent + "client_context_id=" + ctx.client_context_id);
        // Only the number of authorization elements is shown, not their contents.
        pw.println(indent + "authorization_token: " + ctx.authorization_token.length + " elements");
        // Prints the identity token union's discriminator, that is the identity type, without the
        // token body.
        pw.println(indent + "identity_token type=" + ctx.identity_token.discriminator());
        pw.println(indent + "client_authentication_token=" + HexUtil.byteArrayToHex(ctx.client_authentication_token));
    }
}
