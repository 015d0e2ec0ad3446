/*
 * Implements the CORBA CSIv2 Security Attribute Service in stateless mode for the client side, the
 * server side and IOR creation. When an IOR is built, establish_components turns the POA's GSSUP
 * and delegation policies into one TAG_CSI_SEC_MECH_LIST component. On each remote outgoing
 * request, send_request reads that component from the target and asks getEstablishContext for an
 * EstablishContext carrying a GSSUP token, an asserted identity or an anonymous token. On the
 * server, receive_request_service_contexts0 reads the same policies, decodes the SAS context, and
 * acceptContext logs the caller in or adds a ContextError and throws NO_PERMISSION. A thread-local
 * CallStatus stack, pushed in send_request and popped in receive_reply, marks each call as local
 * or remote so that both sides can skip local calls.
 */
package com.obnefen.eas.csi;

import com.obnefen.eas.api.csi.GSSUPPolicy;
import com.obnefen.eas.api.csi.SecGSSUPPolicy;
import com.obnefen.eas.security.AuthenticationInfo;
import com.obnefen.eas.security.SecurityContext;
import com.obnefen.util.ClientUtil;
import com.obnefen.util.corba.Porting;

import dk.allavan.corba.IORTool;

import java.io.PrintWriter;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Category;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.ITTAbsent;
import org.omg.CSI.ITTAnonymous;
import org.omg.CSI.ITTDistinguishedName;
import org.omg.CSI.ITTPrincipalName;
import org.omg.CSI.ITTX509CertChain;
import org.omg.CSI.IdentityToken;
import org.omg.CSI.MTCompleteEstablishContext;
import org.omg.CSI.MTContextError;
import org.omg.CSI.MTEstablishContext;
import org.omg.CSI.MTMessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.IdentityAssertion;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_NULL_TAG;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.Security.DelegationDirective;
import org.omg.Security.RequiresSupports;
import org.omg.Security.SecDelegationDirectivePolicy;
import org.omg.Security.SecInvocationCredentialsPolicy;
import org.omg.Security.SecMechanismsPolicy;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.DelegationDirectivePolicy;
import org.omg.SecurityLevel2.DelegationDirectivePolicyOperations;
import org.omg.SecurityLevel2.InvocationCredentialsPolicy;
import org.omg.SecurityLevel2.InvocationCredentialsPolicyOperations;
import org.omg.SecurityLevel2.MechanismPolicy;
import org.omg.SecurityLevel2.MechanismPolicyOperations;

 /*
 
 This interceptor performs the following duties:

 1. On a request to a remote object: if the object
 has a security config tagged component and an applicable
 mechanism is found for the current security context,
 an EstablishContext message is added to the request.

 2. On a local request or reply, nothing is done.

 3. On the server side, a received EstablishContext message
 is accepted and answered with a CompleteEstablishContext
 or a ContextError.
 */
 public class CSIRequestInterceptor extends LocalObject implements ClientRequestInterceptor, ServerRequestInterceptor, IORInterceptor {

    /**
     * Static so that the static decodeGSSExportedName can also log through it.
     */
    private static final Category log = Category.getInstance(CSIRequestInterceptor.class.getName());
    
    /**
     * Shared empty arrays used as defaults in every message built here; constructMechList2
     * compares a target name with EMPTY_BARR by reference, so that this exact instance has to be
     * the one assigned.
     */
    final static AuthorizationElement[] EMPTY_AUTH_ELEMENT = new AuthorizationElement[]{};
    final static byte[] EMPTY_BARR = new byte[]{};

    /**
     * Used to open encapsulated input streams for every decode in this class, and cast to the
     * concrete ORB type for IORTool dumps.
     */
    ORB orb;
    
    /**
     * Mechanism identifier compared as a whole with Arrays.equals against the AS and SAS mechanism
     * fields, written after the 0x60 tag of GSSUP tokens and embedded in exported names; its
     * 8-byte length sets the size of those structures.
     */
    final static byte[] GSSUP_OID =  new byte[]{ 0x6,0x6, 0x67,(byte)0x81,0x2,0x1,0x1,0x1 };

    /**
     * One instance serves as client, server and IOR interceptor, and all of them share this ORB.
     */
    CSIRequestInterceptor(ORB orb) {
        this.orb = orb;
    }

    public String name() {
        return "SecurityService support";
    }

    public void destroy() {
    }

    /**
     * On a request to a remote object:
     * 
     * - if there is a security config tagged component and an applicable mechanism for the
     * current security context, an EstablishContext message is added to the request
     * 
     * - otherwise no message is added to the request.
     */
    public void send_request(ClientRequestInfo ri) throws ForwardRequest {
        // A target counts as local only when it is an ObjectImpl that reports _is_local(); any
        // other reference is treated as remote.
        org.omg.CORBA.Object refobj = ri.effective_target();
        boolean isLocal = refobj instanceof ObjectImpl && ((ObjectImpl) refobj)._is_local();
        // The push happens only when a reply is expected because receive_reply pops only under the
        // same condition, which keeps the per-thread stack balanced for oneway calls.
        if (ri.response_expected()) CallStatus.pushIsLocal(isLocal);
        if (isLocal) {
            return;
        }
        // remote request
        if (log.isDebugEnabled())
            log.debug("sending remote request " + ri.operation());
        // if there is a security mechanism list then
        // construct a request service context
        try {
            // get_effective_component throws BAD_PARAM when the IOR has no mechanism list; the
            // catch at the end turns that into a request with no SAS context.
            TaggedComponent tc = ri.get_effective_component(TAG_CSI_SEC_MECH_LIST.value);
            byte[] data = tc.component_data;
            // The component data is a CDR encapsulation, so it is decoded from offset 0 over its
            // full length.
            org.omg.CORBA.portable.InputStream in = Porting.open_encapsulated_input_stream(data, 0, data.length, orb);
            CompoundSecMechList sl = CompoundSecMechListHelper.read(in);
            // An IOR that carries the tag but lists no mechanisms is handled like one with no tag,
            // and nothing is added to the request.
            if (sl.mechanism_list.length == 0) {
                if (log.isDebugEnabled())
                    log.debug("empty sec mech list");
                // this is not a security enabled server
                return;
            }
            if (log.isDebugEnabled()) {
                // The IOR dump is built only when debug logging is on, because it needs the
                // concrete ORB type and a full walk of the reference.
                IORTool tool = new IORTool((dk.allavan.corba.core.ORB) orb);
                tool.dump_ior(log, refobj);
            }

            // May be null; getEstablishContext then treats the call as having no current user and
            // falls back to anonymous identity.
            AuthenticationInfo authInfo = SecurityContext.getAuthenticationInfo();

            // try the mechanisms one by one and use the first applicable one
            for (int i = 0; i < sl.mechanism_list.length; i++) {
                // A null result means this mechanism cannot carry the current credentials, so the
                // loop moves on; the list order decides which mechanism wins.
                EstablishContext ctx = getEstablishContext(authInfo, sl.mechanism_list[i]);
                if (ctx != null) {
                                    
                    // add the SAS message as as SC to the request
                    SASContextBody sasBody = new SASContextBody();
                    sasBody.establish_msg(ctx);
                    // Passing true replaces any SAS service context already on the request, so
                    // only this one goes out.
                    ri.add_request_service_context(encodeSASContextBody(sasBody), true);

                        if (log.isDebugEnabled()) {
                            java.io.CharArrayWriter cw = new java.io.CharArrayWriter();
                            PrintWriter pw = new PrintWriter(cw);
                            IORTool tool = new IORTool((dk.allavan.corba.core.ORB) orb);
                            tool.dump_establish_context(pw, "", ctx);
                            pw.flush();
                            log.debug("establish context\n" + cw.toString());
                        }
                        
                    // Returning here ensures that at most one EstablishContext is attached, from
                    // the first applicable mechanism.
                    return;
                }
            }
            // no applicable mechanism found.
            if (log.isDebugEnabled())
                log.debug("no establish context");
        } catch(BAD_PARAM e) {
            // no SEC_MECH_LIST tag
            if (log.isDebugEnabled())
                log.debug("no security mechanism");
        }
        if (log.isDebugEnabled())
            log.debug("-----------------------------");
    }

    /**
     * Works out what the client can send for one target mechanism, or returns null. For an
     * authenticated user it tries, in order, GSSUP username and password with an absent identity,
     * an asserted GSSUP principal name, and an asserted X.500 distinguished name. With no user, or
     * an anonymous one, it sends an anonymous identity token if the target lists that type. The
     * GSSUP username and password token is attached whenever a name and a password exist,
     * including in the assertion branches.
     */
    private EstablishContext getEstablishContext(AuthenticationInfo authInfo, CompoundSecMech mech) {
            log.debug("transport_mech tag = " + mech.transport_mech.tag);
            
            // AS_ContextSec
            boolean supports_gssup = false;
            boolean requires_gssup = false;
            String target_realm = null;
            AS_ContextSec as = mech.as_context_mech;
            if (as != null) {
                // The AS flags and realm are read only when the client authentication mechanism
                // equals GSSUP_OID; otherwise both flags stay false and target_realm stays null,
                // so any realm matches later.
                if (Arrays.equals(GSSUP_OID, as.client_authentication_mech)) {
                    // Each flag is a bit test: a target_requires value that contains the
                    // EstablishTrustInClient bit gives requires_gssup = true.
                    requires_gssup = (as.target_requires & EstablishTrustInClient.value) != 0;
                    supports_gssup = (as.target_supports & EstablishTrustInClient.value) != 0;
                    // Returns null when the target name is not a well-formed exported name; for
                    // example, an empty target_name is shorter than the 16-byte minimum and yields
                    // null.
                    target_realm = decodeGSSExportedName(as.target_name);
                    if (log.isDebugEnabled())
                        log.debug("decoded target name = " + target_realm);
                }
            }

            // SAS_ContextSec
            boolean support_gssup_identity = false;
            boolean support_x500_identity = false;
            boolean support_anonymous_identity = false;
            SAS_ContextSec sas = mech.sas_context_mech;
            // Principal-name assertion needs both a GSSUP entry among the naming mechanisms and
            // the ITTPrincipalName bit in the identity types; the loop stops at the first GSSUP
            // entry that has the bit.
            for (int i = 0; i < sas.supported_naming_mechanisms.length; i++) {
                if (Arrays.equals(GSSUP_OID, sas.supported_naming_mechanisms[i])) {
                    // check for delegation
                    if ((sas.supported_identity_types & ITTPrincipalName.value) != 0) {
                        support_gssup_identity = true;
                        if (log.isDebugEnabled())
                            log.debug("target supports GSSUP identity delegation");
                        break;
                    }
                }
            }
            
            // X.500 and anonymous support are read from the identity-type bits alone, whatever
            // naming mechanisms the target lists.
            if ((sas.supported_identity_types & ITTDistinguishedName.value) != 0) {
                support_x500_identity = true;
            }
            
            if ((sas.supported_identity_types & ITTAnonymous.value) != 0) {
                support_anonymous_identity = true;
            }
            if (log.isDebugEnabled())
                log.debug("AS/SAS SPEC: target_supports_gssup=" + supports_gssup +
                " target_requires_gssup=" + requires_gssup +
                " target_supports_gssup_identiy=" + support_gssup_identity +
                " target_supports_x500_identity=" + support_x500_identity +
                " target_supports_anonymous_identity=" + support_anonymous_identity);


            if (log.isDebugEnabled()) {
                if (authInfo == null) {
                    log.debug("auth info is null");
                } else {
                    // The password itself is never logged; only whether it is null is shown.
                    log.debug("AUTHINFO: user=" + authInfo.getPrincipalName() + " passwd=" + (authInfo.getPassword() == null ? "null" : "****") + " realm=" + authInfo.getRealm() +
                    " X500=\"" + authInfo.getX500Principal() + "\" anonymous=" + authInfo.isAnonymous());
                }
            }
            
            // Defaults for all branches: context id 0 for stateless use, no authorization elements
            // and an empty authentication token. identity_token stays unset until a branch picks
            // one, and no message is returned without one.
            EstablishContext establishMsg = new EstablishContext();
            establishMsg.client_context_id = 0;
            establishMsg.authorization_token = EMPTY_AUTH_ELEMENT;
            establishMsg.client_authentication_token = EMPTY_BARR;
            
           
            // An authenticated, non-anonymous user takes this block, which always returns from
            // within it; everyone else goes on to the anonymous check below.
            if ((authInfo != null) && (!authInfo.isAnonymous())) {            	
	            String name = authInfo.getPrincipalName();
	            String realm = authInfo.getRealm();
	            String password = authInfo.getPassword();
	            X500Principal x500principal = authInfo.getX500Principal();
	            // This only logs; the branches below still decide whether anything can be sent.
	            if (requires_gssup && name == null) {
	                if (log.isDebugEnabled())
	                    log.debug("target requires gssup, but no current user");
	            }
	
	            // if the target has a realm, check that it matches ours
	            boolean realms_match = true;
	            // A null or empty target realm accepts any client realm. Otherwise the realms must
	            // be equal, so target "sales" with a client realm of null gives false, because
	            // equals(null) is false.
	            if ((target_realm != null) && (!"".equals(target_realm))) {
	                // check that the realms match
	                realms_match = target_realm.equals(realm);
	            }
	            // the GSSUP name and password: sent for authentication, and with an identity token
	            // too, which is only honoured from a client that authenticates itself
	            if (name != null && password != null) {
	                // Built whenever a name and a password exist, so that the assertion branches
	                // below also carry client authentication, which the server's
	                // authenticateAssertingClient needs.
	                InitialContextToken gssupToken = new InitialContextToken();
	                // A user "u1" in realm "sales" is sent as "u1@sales"; with a null realm just
	                // "u1" is sent, which the server then places in its "default" realm.
	                gssupToken.username = utf8encode(name + ((realm == null) ? "" : "@" + realm));
	                // With a null realm, utf8encode yields an empty array, so this becomes an
	                // exported name whose name length is zero.
	                gssupToken.target_name = GSS_ExportedName(realm);
	                gssupToken.password = utf8encode(password);
	                establishMsg.client_authentication_token = encodeGSSUPToken(gssupToken);
	            }
	            //
	            // Authentication
	            if ((name != null) && (password != null) && ((requires_gssup | supports_gssup) && realms_match)) {
	                // send a GSSUP name and password (the token above)
	                String scopedUserName = name + ((realm == null) ? "" : "@" + realm);
	                // authentication only, no identity assertion
	                IdentityToken identityToken = new IdentityToken();
	                // An absent identity token tells the server that the GSSUP token alone names
	                // the caller, which selects the login branch of acceptContext.
	                identityToken.absent(true);
	                establishMsg.identity_token = identityToken;
	                if (log.isDebugEnabled())
	                    log.debug("send_request, name: \"" + scopedUserName + "\", pw: \"****\"");
	                return establishMsg;
	            }
	            //
	            // Delegation
	            if (support_gssup_identity && name != null && realms_match) {
	                // send a GSSUP name
	                String scopedUserName = name + ((realm == null) ? "" : "@" + realm);
	                IdentityToken identityToken = new IdentityToken();
	                // The exported name of "name@realm" is wrapped as a length-prefixed octet
	                // sequence; the server undoes this with uncapsulateByteArray followed by
	                // decodeGSSExportedName.
	                identityToken.principal_name(encapsulateByteArray(GSS_ExportedName(scopedUserName)));
	                establishMsg.identity_token = identityToken;
	                if (log.isDebugEnabled())
	                    log.debug("send_request, name: \"" + scopedUserName + "\"");
	                return establishMsg;
	            }
	            //
	            // X.500 identity
	            if (support_x500_identity && x500principal != null) {
	                IdentityToken it = new IdentityToken();
	                // getEncoded returns the DER form of the distinguished name, which the server
	                // passes straight to the X500Principal constructor after unwrapping it.
	                it.dn(encapsulateByteArray(x500principal.getEncoded()));
	                establishMsg.identity_token = it;
	                return establishMsg;
	            }
	            // we have a current user, but the target supports no applicable
	            // authentication or identity mechanism.
	            return null;
	            }

            // no current user
            // check that the target supports anonymous identity types
            if (!support_anonymous_identity) {
                // Without anonymous support a caller with no user cannot use this mechanism, so
                // null makes send_request try the next one.
                if (log.isDebugEnabled())
                    log.debug("no current user");
                return null;
            }
            
            // anonymous identity
            IdentityToken it = new IdentityToken();
            // The anonymous token goes out with the empty authentication token set above, since
            // there are no credentials to send.
            it.anonymous(true);
            establishMsg.identity_token = it;

        return establishMsg;
    }

    public void send_poll(ClientRequestInfo ri) {
    }

    public void receive_reply(ClientRequestInfo ri) {
        // The pop happens only when a reply was expected, matching the condition of the push in
        // send_request; because of the short-circuit, nothing is popped for oneway calls.
        if (ri.response_expected() && CallStatus.popIsLocal()) {
            return;
        }
        ServiceContext serviceContext;
        try {
        	// Get the reply service context
            serviceContext = ri.get_reply_service_context(org.omg.IOP.SecurityAttributeService.value);
        } catch(BAD_PARAM e) {
            // get_reply_service_context throws BAD_PARAM when the server sent no SAS context,
            // which is treated as an empty reply.
            serviceContext = null;
        }
        SASContextBody sasBody = null;
        if (serviceContext != null) {
            sasBody = decodeSASContextBody(serviceContext);
            // CompleteEstablishContext and ContextError are accepted without further action;
            // request-only message types are only logged, and the reply is not failed.
            switch (sasBody.discriminator()) {
                case MTCompleteEstablishContext.value:
                    break;
                case MTContextError.value:
                    break;
                case MTEstablishContext.value:
                case MTMessageInContext.value:
                    log.error("Unexpected message of type " + sasBody.discriminator());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Delegating to receive_reply makes exceptional completions pop the CallStatus stack too, so
     * it stays balanced.
     */
    public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
        if (log.isDebugEnabled())
            log.debug("receive_exception");
        receive_reply(ri);
    }

    /**
     * Same as receive_exception, for location forwards and other non-normal completions.
     */
    public void receive_other(ClientRequestInfo ri) throws ForwardRequest {
        if (log.isDebugEnabled())
            log.debug("receive_other");
        receive_reply(ri);
    }

    public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest {
        // All server-side work happens at the service-context point, before the target is invoked.
        receive_request_service_contexts0(ri);
    }

    public void receive_request_service_contexts0(ServerRequestInfo ri) throws ForwardRequest {
        if (log.isDebugEnabled())
            log.debug("receive_request_service_contexts " + ri.operation());

        // Looks at the top of this thread's CallStatus stack; an entry exists when a client-side
        // send_request on this thread pushed one for a call still in progress. An empty stack
        // reads as false, so the request is handled as remote.
        if (CallStatus.peekIsLocal()) {
            if (log.isDebugEnabled()) {
                log.debug("local call");
            }
            return;
    	}
    	
        // In a client container no server-side SAS checks are made, and requests pass with no
        // subject set.
        if (ClientUtil.isRunningAsClientContainer()) {
            return;
        }
        
        //
        // Get CSI policies from POA
        boolean support_gssup_authorization = false;
        boolean require_gssup_authorization = false;
        String gssup_domain = null;
        try {
            // A null result and INV_POLICY both leave GSSUP unsupported and not required, with no
            // domain.
            GSSUPPolicy gp = (GSSUPPolicy) ri.get_server_policy(SecGSSUPPolicy.value);
            if (gp == null) {
                if (log.isDebugEnabled())
                    log.debug("null GSSUPPolicy");
            } else {
                support_gssup_authorization = true;
                // Only SecRequires makes GSSUP mandatory; any other mode means supported but
                // optional.
                if (gp.mode() == RequiresSupports.SecRequires) {
                    require_gssup_authorization = true;
                }
                // This domain is later compared with the realm the client sends, so that a
                // mismatch is rejected.
                gssup_domain = gp.domain();
            }
        } catch (org.omg.CORBA.INV_POLICY e) {
            if (log.isDebugEnabled())
                log.debug("no GSSUPPolicy");
        }
        
        boolean support_gssup_principal_identity = false;
        try {
            // Identity assertion is accepted only when the delegation directive is Delegate; any
            // other directive, a null policy or INV_POLICY leaves it off.
            DelegationDirectivePolicy dd = (DelegationDirectivePolicy) ri.get_server_policy(SecDelegationDirectivePolicy.value);
            if (dd != null) {
                DelegationDirective dir = ((DelegationDirectivePolicyOperations) dd).delegation_directive();
                if (dir == DelegationDirective.Delegate) {
                    support_gssup_principal_identity = true;
                }
            }
        } catch (org.omg.CORBA.INV_POLICY e) {
        }

        if (log.isDebugEnabled()) {
            log.debug("support gssup authorization: " + support_gssup_authorization);
            log.debug("require gssup authorization: " + require_gssup_authorization);
            log.debug("support gssup identity: " + support_gssup_principal_identity);
        }



        //
        // Complete reading of request message
        ServiceContext serviceContext;
        try {
            // BAD_PARAM here means the client sent no SAS context.
            serviceContext = ri.get_request_service_context(org.omg.IOP.SecurityAttributeService.value);
        } catch(BAD_PARAM e) {
            // not there.
            serviceContext = null;
        }


        if (log.isDebugEnabled())
            log.debug("Received request service context: " + serviceContext);


        //
        // Check for GSSUP authentication if a CSI GSSUP policy is present
        if (require_gssup_authorization) {
            // The only case rejected without a SAS context; when GSSUP is optional, a request with
            // no context passes and no subject is set.
            if (serviceContext == null) {
                // GSSUP authorization is required but not provided by client
                throw new NO_PERMISSION("GSSUP authorization required (missing SAS EstablishContext message)");
            }
        }


        SASContextBody sasBody = null;
        if (serviceContext == null) {
            // Nothing to do
        } else {
            sasBody = decodeSASContextBody(serviceContext);

            if (log.isDebugEnabled())
                log.debug("received request of type " + sasBody.discriminator());

            // Only EstablishContext is processed. In-context messages need stateful contexts,
            // which are not kept, and the two reply-only types are protocol errors on a request.
            // Unknown discriminators are ignored.
            switch (sasBody.discriminator()) {
                case MTEstablishContext.value:
                    if (log.isDebugEnabled()) {
                        log.debug("MTEstablishContext");
                    }
                    acceptContext(ri,
                            sasBody.establish_msg(),
                            support_gssup_authorization,
                            require_gssup_authorization,
                            support_gssup_principal_identity,
                            gssup_domain
                            );
                    break;
                case MTMessageInContext.value:
                    if (log.isDebugEnabled()) {
                        log.debug("MTMessageInContext");
                    }
                    throw new NO_PERMISSION("Stateful SAS not supported");
                case MTCompleteEstablishContext.value:
                case MTContextError.value:
                    log.error("Unexpected message of type " + sasBody.discriminator());
                    throw new NO_PERMISSION("unexpected SAS message");
                default:
                    break;
            }
        }
    }
    
    public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
    }

    public void send_reply(ServerRequestInfo ri) {
        // Nothing is added at reply time, because acceptContext already placed the
        // CompleteEstablishContext or ContextError on the reply.
        if (CallStatus.peekIsLocal()) {
            return;
        }
    }

    public void send_exception(ServerRequestInfo ri) throws ForwardRequest {
        // Exceptional replies follow the same path as normal ones.
        send_reply(ri);
    }

    public void send_other(ServerRequestInfo ri) throws ForwardRequest {
        send_reply(ri);
    }

    /**
     * Encapsulate SASContextBody in a SAS ServiceContext
     */
    ServiceContext encodeSASContextBody(SASContextBody sasBody) {
        // The body is written as a CDR encapsulation and wrapped in a service context under the
        // SecurityAttributeService id, which both sides use to find it.
        org.omg.CORBA.portable.OutputStream out = Porting.create_encapsulated_output_stream();
        SASContextBodyHelper.write(out, sasBody);
        byte[] data = Porting.extract_data(out);
        return new ServiceContext(org.omg.IOP.SecurityAttributeService.value, data);
    }

    /**
     * Decode SASContextBody from SAS ServiceContext
     */
    SASContextBody decodeSASContextBody(ServiceContext sasSC) {
        // Reverses encodeSASContextBody over the whole context_data array.
        org.omg.CORBA.portable.InputStream in = Porting.open_encapsulated_input_stream(sasSC.context_data, 0, sasSC.context_data.length, orb);
        return SASContextBodyHelper.read(in);
    }

    CompoundSecMechList decodeCompoundSecMechList(TaggedComponent seccomp) {
        // Performs the same decode that send_request does inline on a mechanism-list component.
        org.omg.CORBA.portable.InputStream in = Porting.open_encapsulated_input_stream(seccomp.component_data, 0, seccomp.component_data.length, orb);
        return CompoundSecMechListHelper.read(in);
    }

    byte[] utf8encode(String s) {
        try {
            // A null string encodes as the shared empty array, so that optional names and realms
            // still yield valid byte arrays.
            if (s == null) {
                return EMPTY_BARR;
            }
            return s.getBytes("UTF8");
        } catch (java.io.UnsupportedEncodingException ex) {
            // The checked UnsupportedEncodingException is turned into a CORBA INTERNAL system
            // exception.
            throw new org.omg.CORBA.INTERNAL(ex.getMessage());
        }
    }

    String utf8decode(byte[] s) {
        try {
            // Reverses utf8encode for usernames and passwords taken from GSSUP tokens.
            return new String(s, "UTF8");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new org.omg.CORBA.INTERNAL(ex.getMessage());
        }
    }

    byte[] encapsulateByteArray(byte[] barr) {
        org.omg.CORBA.portable.OutputStream out = Porting.create_encapsulated_output_stream();
        // Writes a CDR long length followed by the octets, so a 19-byte exported name becomes the
        // length 19 followed by those 19 bytes inside the encapsulation.
        out.write_long(barr.length);
        out.write_octet_array(barr, 0, barr.length);
        return Porting.extract_data(out);
    }

    byte[] uncapsulateByteArray(byte[] barr) {
        org.omg.CORBA.portable.InputStream in = Porting.open_encapsulated_input_stream(barr, 0, barr.length, orb);
        // Reads back the length written by encapsulateByteArray and then exactly that many octets.
        int len = in.read_long();
        byte[] name = new byte[len];
        in.read_octet_array(name, 0, len);
        return name;
    }

    /**
     * Builds a GSSUP token: a 0x60 tag, then a length counting GSSUP_OID plus the encapsulated
     * InitialContextToken, then GSSUP_OID, then the encapsulation. The length takes 7 bits per
     * byte, high bits first, and every byte except the last has its 0x80 bit set. Lengths under
     * 0x80 take one byte, under 0x4000 two, under 0x200000 three; larger ones throw INTERNAL.
     */
    byte[] encodeGSSUPToken(InitialContextToken gssupToken) {
        org.omg.CORBA.portable.OutputStream out = Porting.create_encapsulated_output_stream();
        InitialContextTokenHelper.write(out, gssupToken);
        byte[] data = Porting.extract_data(out);
        byte[] result;
        int len = data.length + GSSUP_OID.length;
        if (len < 0x80) {
            // 0x60 len OID(...) data
            result = new byte[2 + len];
            result[0] = 0x60;
            // For example, a 50-byte encapsulation gives len 58, which fits in a single byte, and
            // the token is 60 bytes long.
            result[1] = (byte)len;
            System.arraycopy(GSSUP_OID, 0, result, 2, GSSUP_OID.length);
            System.arraycopy(data, 0, result, 2 + GSSUP_OID.length, data.length);
        } else if (len < 0x4000) {
            // 0x60 len(2 bytes) OID(...) data
            result = new byte[3 + len];
            result[0] = 0x60;
            // For example, len 200 gives 0x81 here (0x80 | 1) and 0x48 below (200 & 0x7F), and the
            // token is 203 bytes long.
            result[1] = (byte)( 0x80 | (byte)(len >> 7));
            result[2] = (byte)(0x7F & len);
            System.arraycopy(GSSUP_OID, 0, result, 3, GSSUP_OID.length);
            System.arraycopy(data, 0, result, 3 + GSSUP_OID.length, data.length);
        } else if (len < 0x200000) {
            // 0x60 len(3 bytes) OID(...) data
            result = new byte[4 + len];
            result[0] = 0x60;
            // The top 7 bits get the continuation bit, as does the middle group; only the final
            // byte leaves 0x80 clear.
            result[1] = (byte)( 0x80 | (byte)(0x7F & (len >> 14)));
            result[2] = (byte)( 0x80 | (byte)(0x7F & (len >> 7)));
            result[3] = (byte)(0x7F & len);
            System.arraycopy(GSSUP_OID, 0, result, 4, GSSUP_OID.length);
            System.arraycopy(data, 0, result, 4 + GSSUP_OID.length, data.length);
        } else {
            throw new org.omg.CORBA.INTERNAL("user/password too long");
        }
        return result;
    }
    
    /**
     * Reverses encodeGSSUPToken. Any first byte other than 0x60 throws MARSHAL, and the remaining
     * structure is checked before the InitialContextToken is read.
     */
    InitialContextToken decodeGSSUPToken(byte[] data) {
        if (data[0] != 0x60)
            throw new org.omg.CORBA.MARSHAL("Invalid Token");

        int idx = 1;
        int len = 0;
        // Gathers 7 bits per byte until a byte without the 0x80 bit appears; for the bytes 0x81
        // and 0x48 this gives 1, then (1 << 7) | 0x48 = 200, leaving idx at 3.
        for (;;) {
            byte b = data[idx++];
            len = len << 7;
            len |= b & 0x7F;
            if ((b & 0x80) == 0x80) {
            } else {
                break;
            }
        }
        // The decoded length must cover exactly the rest of the array (200 + 3 = 203 in the
        // example); a trailing or missing byte throws MARSHAL.
        if (len + idx != data.length) {
            throw new org.omg.CORBA.MARSHAL("Bad Token Size");
        }
        for (int i = 0; i < GSSUP_OID.length; i++) {
            // A token for another mechanism throws NO_PERMISSION rather than MARSHAL.
            if (data[idx + i] != GSSUP_OID[i])
                throw new org.omg.CORBA.NO_PERMISSION("Not GSSUP_OID");
        }
        idx += GSSUP_OID.length;
        // Everything after the identifier is the encapsulated InitialContextToken.
        byte[] token = new byte[data.length - idx];
        System.arraycopy(data, idx, token, 0, data.length - idx);
        org.omg.CORBA.portable.InputStream in = Porting.open_encapsulated_input_stream(token, 0, token.length, orb);
        return InitialContextTokenHelper.read(in);
    }

    /**
     * Handles one EstablishContext on the server. The branches are tested in order: GSSUP login,
     * rejection when GSSUP is required, principal-name assertion, anonymous, then X.500 assertion.
     * Each accepting branch sets an authenticated subject and adds a CompleteEstablishContext;
     * each rejection adds a ContextError to the reply and then throws NO_PERMISSION, so the client
     * gets both.
     */
    void acceptContext(ServerRequestInfo ri, EstablishContext establishMsg, boolean support_gssup_authorization, boolean require_gssup_authorization, boolean support_gssup_principal_identity, String gssup_domain) {
        //
        // Check for stateless mode
        if (establishMsg.client_context_id != 0) {
            log.error("Stateful security contexts not supported");
            throw new org.omg.CORBA.NO_PERMISSION("Stateful security contexts not supported");
        }

        if (log.isDebugEnabled())
            log.debug("accepting context...");

        InitialContextToken gssupToken;
        Subject subject;
        String name;
        String realm;
        String password;

        //
        // Check for GSSUP authentication (username & password)
        if (support_gssup_authorization
        && establishMsg.identity_token.discriminator() == ITTAbsent.value
        && establishMsg.client_authentication_token.length > 0) {
            // Extract GSSUP data from ServiceContext
            gssupToken = decodeGSSUPToken(establishMsg.client_authentication_token);
            // The username is split at the last '@': "u1@sales" gives name "u1" and realm "sales",
            // "a@b@c" gives "a@b" and "c", and a name with no '@' is placed in realm "default".
            String userAtDomain = utf8decode(gssupToken.username);
            int idx = userAtDomain.lastIndexOf('@');
            if (idx == -1) {
                name = userAtDomain;
                realm = "default";
            } else {
                name = userAtDomain.substring(0, idx);
                realm = userAtDomain.substring(idx + 1);
            }
            // The realm must equal the policy domain exactly; a name with no '@' passes only when
            // that domain is literally "default".
            if (!realm.equals(gssup_domain)) {
                returnContextError(ri, 1, 1);
                throw new org.omg.CORBA.NO_PERMISSION("bad domain");
            }

            password = utf8decode(gssupToken.password);

            if (log.isDebugEnabled())
                log.debug("GSSUP initial context token name=" + name + "; realm=" + realm + "; password=****");

            //
            // Perform GSSUP login using GSSUP data
            try {
                // The false flag asks for a real username and password login, unlike the anonymous
                // login further down, which passes true.
                subject = SecurityContext.login(name, realm, password, false);
                SecurityContext.setAuthenticatedSubject(subject);
                if (log.isDebugEnabled())
                    log.debug("Login succeeded");
                // The completion is added only after the subject has been set, so a failed login
                // never answers with CompleteEstablishContext.
                returnCompleteEstablishContext(ri);
            } catch(javax.security.auth.login.LoginException e) {
                log.error("Login failed", e);
                returnContextError(ri, 1, 1);
                throw new org.omg.CORBA.NO_PERMISSION("login failed");
            } catch(Exception e) {
            	// Any other failure during login is reported to the client the same way as a
            	// rejected password.
            	log.error("Exception occured: ", e);
                returnContextError(ri, 1, 1);
                throw new org.omg.CORBA.NO_PERMISSION("login failed");
            }
            //
            // Check for GSSUP identity delegation
        } else if (require_gssup_authorization) {
            // Reaching this branch while GSSUP is required means there was no usable GSSUP token
            // with an absent identity, so identity assertions and anonymous tokens are refused
            // whenever GSSUP is mandatory.
            returnContextError(ri, 1, 1);
            throw new org.omg.CORBA.NO_PERMISSION("GSSUP authorization required");
        } else if (support_gssup_principal_identity && establishMsg.identity_token.discriminator() == ITTPrincipalName.value) {
            // Principal-name assertion is accepted only when the POA's delegation directive allows
            // it.
            if (log.isDebugEnabled())
                log.debug("accepting ITTPrincipalName");
            byte[] name_data = establishMsg.identity_token.principal_name();
            // The identity token holds a length-prefixed exported name, which must be unwrapped
            // before the name can be decoded.
            byte[] exported_name = uncapsulateByteArray(name_data);
            String userAtDomain = decodeGSSExportedName(exported_name);
            if (log.isDebugEnabled())
                log.debug("establish ITTPrincipalName " + userAtDomain);
            // Split the same way as in the login branch: at the last '@', with "default" as the
            // domain when there is none.
            int idx = userAtDomain.lastIndexOf('@');
            String user = "";
            String domain;
            if (idx == -1) {
                user = userAtDomain;
                domain = "default";
            } else {
                user = userAtDomain.substring(0, idx);
                domain = userAtDomain.substring(idx + 1);
            }
            
            //
            // Check against CSI GSSUPPolicy (if present)
            if (gssup_domain != null) {
                // Checked only when a GSSUP policy supplied a domain; otherwise any domain is
                // accepted.
                if (!domain.equals(gssup_domain)) {
                    returnContextError(ri, 1, 1);
                    log.warn("request designates wrong domain: " + userAtDomain);
                    throw new org.omg.CORBA.NO_PERMISSION("bad domain");
                }
            }

            // The asserting client must first log in with its own GSSUP token, or this call adds a
            // ContextError and throws before any subject is set.
            authenticateAssertingClient(ri, establishMsg, gssup_domain);
            // The asserted user's subject becomes the authenticated one; the subject from the
            // client's own login in authenticateAssertingClient is not kept.
            subject = SecurityContext.delegate(user, domain);
            SecurityContext.setAuthenticatedSubject(subject);
            returnCompleteEstablishContext(ri);
        //
        // Check for anonymous identity
        } else if (establishMsg.identity_token.discriminator() == ITTAnonymous.value) {
            // Anonymous tokens are accepted under any policy except a GSSUP one in require mode,
            // which was already handled above.
            if (log.isDebugEnabled())
                log.debug("accepting ITTAnonymous");
            //
            //Perform silent anonymous login 
            try {
                // A LoginException here is swallowed and the context is still completed, in which
                // case no subject is set for this request.
                subject = SecurityContext.login(null, null, null, true);
                SecurityContext.setAuthenticatedSubject(subject);
            } catch(javax.security.auth.login.LoginException e) {
                // ignore
            }
            
            returnCompleteEstablishContext(ri);
        //
        // Check for X.500 identity
        } else if (support_gssup_principal_identity && establishMsg.identity_token.discriminator() == ITTDistinguishedName.value) {
            // X.500 assertion is gated by the same delegation directive as principal-name
            // assertion.
            if (log.isDebugEnabled())
                log.debug("accepting ITTDistinguishedName");
            byte[] name_data = establishMsg.identity_token.dn();
            byte[] x500name_data = uncapsulateByteArray(name_data);
            // As for principal names, the client must authenticate itself before the asserted
            // distinguished name is honoured.
            authenticateAssertingClient(ri, establishMsg, gssup_domain);
            try {
                // The subject holds only the X.500 principal; no login is made for the asserted
                // name.
                subject = new Subject();
                subject.getPrincipals().add(new X500Principal(x500name_data));
                SecurityContext.setAuthenticatedSubject(subject);
            } catch(IllegalArgumentException e) {
                if (log.isDebugEnabled())
                    log.debug("cannot decode X500 name", e);
                returnContextError(ri, 1, 1);
                throw new org.omg.CORBA.NO_PERMISSION("cannot decode X500 name");
            }
            returnCompleteEstablishContext(ri);
        } else {
            // Everything else lands here, for example an X.509 certificate chain token, or an
            // assertion while delegation is off; these get major status 2 instead of 1.
            returnContextError(ri, 2, 1);
            throw new org.omg.CORBA.NO_PERMISSION("Unsupported IdentityToken");
        }
    }

    /**
     * An identity token is honoured only from a client that authenticates itself in the same
     * message: its GSSUP token must log in (in the GSSUP policy's domain, if there is one).
     */
    void authenticateAssertingClient(ServerRequestInfo ri, EstablishContext establishMsg, String gssup_domain) {
        // Decodes the client's GSSUP token, checks its realm against the policy domain when there
        // is one, and logs in; the resulting subject is thrown away, because only success matters.
        // An empty token, a wrong domain or a failed login adds a ContextError and throws
        // NO_PERMISSION. Exceptions thrown by decodeGSSUPToken are not caught here and leave the
        // reply without a ContextError.
        try {
            if (establishMsg.client_authentication_token.length == 0)
                throw new javax.security.auth.login.FailedLoginException("no client authentication token");
            InitialContextToken gssupToken = decodeGSSUPToken(establishMsg.client_authentication_token);
            String userAtDomain = utf8decode(gssupToken.username);
            int idx = userAtDomain.lastIndexOf('@');
            // Same realm rule as acceptContext: text after the last '@', or "default" when there
            // is no '@'.
            String realm = idx == -1 ? "default" : userAtDomain.substring(idx + 1);
            if (gssup_domain != null && !realm.equals(gssup_domain))
                throw new javax.security.auth.login.FailedLoginException("bad domain");
            SecurityContext.login(idx == -1 ? userAtDomain : userAtDomain.substring(0, idx), realm, utf8decode(gssupToken.password), false);
        } catch(javax.security.auth.login.LoginException e) {
            log.warn("identity assertion refused: " + e.getMessage());
            returnContextError(ri, 1, 1);
            throw new org.omg.CORBA.NO_PERMISSION("identity assertion by an unauthenticated client");
        }
    }

    void returnCompleteEstablishContext(ServerRequestInfo ri) {
        // The reply uses context id 0 and marks the context as not stateful, with no final token,
        // in line with the stateless-only handling.
        SASContextBody sasBody = new SASContextBody();

        CompleteEstablishContext completeMsg = new CompleteEstablishContext();
        completeMsg.client_context_id = 0;
        completeMsg.context_stateful = false;
        completeMsg.final_context_token = EMPTY_BARR;
        sasBody.complete_msg(completeMsg);

        if (log.isDebugEnabled()) {
            log.debug("Adding SASContextBody, discriminator = " + sasBody.discriminator());        }
        // Passing true replaces any SAS reply context added earlier.
        ri.add_reply_service_context(encodeSASContextBody(sasBody), true);
    }

    void returnContextError(ServerRequestInfo ri, int major, int minor) {
        SASContextBody sasBody = new SASContextBody();

        // The major and minor values come from the callers: 1,1 for failed authentication or a
        // wrong domain, and 2,1 for an unsupported identity token.
        ContextError errorMsg = new ContextError();
        errorMsg.client_context_id = 0;
        errorMsg.major_status = major;
        errorMsg.minor_status = minor;
        errorMsg.error_token = EMPTY_BARR;
        sasBody.error_msg(errorMsg);

        if (log.isDebugEnabled()) {
            log.debug("Adding SASContextBody, discriminator = " + sasBody.discriminator());
        }
        ri.add_reply_service_context(encodeSASContextBody(sasBody), true);
    }

    /**
     * A linked stack kept per thread, so that nested calls made while a request is in progress
     * each get their own local-or-remote entry and restore the outer one when popped.
     */
    static class CallStatus {

        boolean isLocal;
        CallStatus prev;

        CallStatus(boolean l, CallStatus p) {
            isLocal = l;
            prev = p;
        }
        /**
         * Holds the top CallStatus of the current thread, or null when the stack is empty.
         */
        static ThreadLocal status = new ThreadLocal();

        static void pushIsLocal(boolean isLocal) {
            // The new entry links to the current top, which pop later restores.
            CallStatus cs = new CallStatus(isLocal, (CallStatus) status.get());
            status.set(cs);
        }

        /**
         * Reads the top without removing it; the server side uses this so that it leaves the
         * client's push and pop pairing untouched.
         */
        static boolean peekIsLocal() {
            CallStatus cs = (CallStatus) status.get();
            if (cs == null) {
                return false;
            }
            return cs.isLocal;
        }

        /**
         * On an empty stack this returns false and changes nothing, so an extra pop does not
         * throw.
         */
        static boolean popIsLocal() {
            CallStatus cs = (CallStatus) status.get();
            if (cs == null) {
                return false;
            }
            status.set(cs.prev);
            return cs.isLocal;
        }
    }

    // construct some additionnal information for the IOR
    // in particular, the TaggedComponent containing the MechList
    private TaggedComponent constructMechList2(IORInfo info) {
        // Builds the same single-mechanism component as constructMechList, with two differences: a
        // non-empty mechanisms policy or invocation-credentials policy also makes the object
        // security-enabled, and the GSSUP naming mechanism is advertised only when a realm-bearing
        // target name exists.
        short authentication_required = 0;
        short authentication_supported = 0;
        short delegation_required = 0;
        short delegation_supported = 0;
        GSSUPPolicy gp = null;
        String gssup_realm = null;
        boolean has_security = false;
        String[] mechanisms = new String[0];
        Credentials[] creds = new Credentials[0];
        try {
            // A missing policy leaves mechanisms empty; a policy with an empty list still counts
            // as no security.
            MechanismPolicy mp = (MechanismPolicy) info.get_effective_policy(SecMechanismsPolicy.value);
            mechanisms = ((MechanismPolicyOperations) mp).mechanisms();
            has_security = mechanisms.length != 0;
        } catch(org.omg.CORBA.INV_POLICY e) {
            ;
        }

        try {
            InvocationCredentialsPolicy icp = (InvocationCredentialsPolicy) info.get_effective_policy(SecInvocationCredentialsPolicy.value);
            // has_security is OR-combined, so credentials can enable security even when no
            // mechanisms were listed.
            creds = ((InvocationCredentialsPolicyOperations) icp).creds();
            has_security |= creds.length != 0;
        } catch(org.omg.CORBA.INV_POLICY e) {
            ;
        }

        // Add gssup policies
        try {
            gp = (GSSUPPolicy) info.get_effective_policy(SecGSSUPPolicy.value);
            // Requires mode sets the EstablishTrustInClient bit in both the required and the
            // supported masks; any other mode sets it only in the supported mask.
            if (gp.mode() == RequiresSupports.SecRequires) {
                authentication_required |= EstablishTrustInClient.value;
            }
            authentication_supported |= EstablishTrustInClient.value;
            gssup_realm = gp.domain();
            has_security = true;
        } catch(org.omg.CORBA.INV_POLICY e) {
        }

        // Add DelegationDirectivePolicy 
        try {
            DelegationDirectivePolicy delegatePolicy = (DelegationDirectivePolicy) info.get_effective_policy(SecDelegationDirectivePolicy.value);
            if (delegatePolicy != null) {
                if (((DelegationDirectivePolicyOperations) delegatePolicy).delegation_directive() == org.omg.Security.DelegationDirective.Delegate) {
                    // Delegate advertises identity-assertion support; no mode here sets
                    // delegation_required, so it stays 0.
                    delegation_supported |= IdentityAssertion.value;
                    has_security = true;
                }
            }
        } catch(org.omg.CORBA.INV_POLICY e) {
        }

        // Without any security policy no component is produced, and establishing code leaves the
        // IOR without a mechanism list.
        if (!has_security) {
            return null;
        }
        CompoundSecMech mech = new CompoundSecMech();
        AS_ContextSec as = new AS_ContextSec();
        as.target_supports = authentication_supported;
        as.target_requires = authentication_required;
        if (authentication_supported == 0) {
            as.target_name = EMPTY_BARR;
            as.client_authentication_mech = EMPTY_BARR;
        } else {
            // NOTE: the only authentication mechanism we support is GSSUP
            as.client_authentication_mech = GSSUP_OID;
            if (gssup_realm != null) {
                as.target_name = GSS_ExportedName(gssup_realm);
            } else {
                as.target_name = EMPTY_BARR;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("AS.target_requires=" + authentication_required);
            log.debug("AS.target_supports=" + authentication_supported);
            log.debug("SAS.target_requires=" + delegation_required);
            log.debug("SAS.target_supports=" + delegation_supported);
        }
        SAS_ContextSec sas = new SAS_ContextSec();
        sas.target_supports = delegation_supported;
        sas.target_requires = delegation_required;
        sas.privilege_authorities = new ServiceConfiguration[]{};
        // This is a reference comparison: target_name is EMPTY_BARR exactly when GSSUP is off or
        // has no realm, since GSS_ExportedName always returns a new array.
        if (delegation_supported == 0 || as.target_name == EMPTY_BARR) {
            sas.supported_naming_mechanisms = new byte[][]{};
        } else {
            sas.supported_naming_mechanisms = new byte[][]{
                    GSSUP_OID
            };
            sas.supported_identity_types |= ITTPrincipalName.value; // delegate current user
        }
        if (delegation_supported != 0) {
            sas.supported_identity_types |= ITTAnonymous.value;
            sas.supported_identity_types |= ITTDistinguishedName.value;
            sas.supported_identity_types |= ITTX509CertChain.value;
        }

        mech.transport_mech = new TaggedComponent(TAG_NULL_TAG.value, EMPTY_BARR);
        mech.target_requires = (short)(authentication_required | delegation_required);
        mech.as_context_mech = as;
        mech.sas_context_mech = sas;

        CompoundSecMechList mech_list = new CompoundSecMechList(false, new CompoundSecMech[]{
                    mech
                });
        org.omg.CORBA.portable.OutputStream out = Porting.create_encapsulated_output_stream();
        CompoundSecMechListHelper.write(out, mech_list);
        TaggedComponent seccomp
                = new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value,
                Porting.extract_data(out));

        return seccomp;
    }

    /**
     * Turns the effective GSSUP policy and delegation directive into a TAG_CSI_SEC_MECH_LIST
     * component holding one CompoundSecMech, or returns null when neither policy enables anything.
     * The client side reads this component back in send_request and getEstablishContext.
     */
    private TaggedComponent constructMechList(IORInfo info) {
        short authentication_required = 0;
        short authentication_supported = 0;
        short delegation_required = 0;
        short delegation_supported = 0;
        GSSUPPolicy gp = null;
        String gssup_realm = null;
        boolean has_security = false;

        // Add gssup policies
        try {
            // INV_POLICY means the POA has no GSSUP policy, so authentication stays neither
            // supported nor required.
            gp = (GSSUPPolicy) info.get_effective_policy(SecGSSUPPolicy.value);
            if (gp.mode() == RequiresSupports.SecRequires) {
                authentication_required |= EstablishTrustInClient.value;
            }
            // Requires mode sets the EstablishTrustInClient bit in both masks; supports mode sets
            // it only in the supported mask.
            authentication_supported |= EstablishTrustInClient.value;
            gssup_realm = gp.domain();
            has_security = true;
        } catch(org.omg.CORBA.INV_POLICY e) {
        }

        // Add DelegationDirectivePolicy 
        try {
            DelegationDirectivePolicy delegatePolicy = (DelegationDirectivePolicy) info.get_effective_policy(SecDelegationDirectivePolicy.value);
            if (delegatePolicy != null) {
                if (((DelegationDirectivePolicyOperations) delegatePolicy).delegation_directive() == org.omg.Security.DelegationDirective.Delegate) {
                    // Only the Delegate directive enables identity assertion; delegation_required
                    // is never set, so the SAS requires mask stays 0.
                    delegation_supported |= IdentityAssertion.value;
                    has_security = true;
                }
            }
        } catch(org.omg.CORBA.INV_POLICY e) {
        }

        // Returning null keeps the IOR free of a mechanism list, so clients send no SAS context to
        // this object.
        if (!has_security) {
            return null;
        }
        CompoundSecMech mech = new CompoundSecMech();
        AS_ContextSec as = new AS_ContextSec();
        as.target_supports = authentication_supported;
        as.target_requires = authentication_required;
        // With GSSUP off, the AS part advertises no mechanism and no target name, which the client
        // reads as no GSSUP support.
        if (authentication_supported == 0) {
            as.target_name = EMPTY_BARR;
            as.client_authentication_mech = EMPTY_BARR;
        } else {
            // NOTE: the only authentication mechanism we support is GSSUP
            as.client_authentication_mech = GSSUP_OID;
            // The realm is published as an exported name; the client decodes it and sends GSSUP
            // credentials only when its own realm matches.
            if (gssup_realm != null) {
                as.target_name = GSS_ExportedName(gssup_realm);
            } else {
                as.target_name = EMPTY_BARR;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("AS.target_requires=" + authentication_required);
            log.debug("AS.target_supports=" + authentication_supported);
            log.debug("SAS.target_requires=" + delegation_required);
            log.debug("SAS.target_supports=" + delegation_supported);
        }
        SAS_ContextSec sas = new SAS_ContextSec();
        sas.target_supports = delegation_supported;
        sas.target_requires = delegation_required;
        sas.privilege_authorities = new ServiceConfiguration[]{};
        // With delegation on, GSSUP naming and ITTPrincipalName are always advertised, together
        // making up the pair the client checks before it asserts a principal name.
        if (delegation_supported == 0) {
            sas.supported_naming_mechanisms = new byte[][]{};
        } else {
            sas.supported_naming_mechanisms = new byte[][]{
                    GSSUP_OID
            };
            sas.supported_identity_types |= ITTPrincipalName.value; // delegate current user
        }
        // With delegation on, anonymous, distinguished-name and certificate-chain identity types
        // are all advertised as well.
        if (delegation_supported != 0) {
            sas.supported_identity_types |= ITTAnonymous.value;
            sas.supported_identity_types |= ITTDistinguishedName.value;
            sas.supported_identity_types |= ITTX509CertChain.value;
        }

        // The null transport tag means no transport-level protection is described for this
        // mechanism.
        mech.transport_mech = new TaggedComponent(TAG_NULL_TAG.value, EMPTY_BARR);
        // Because delegation_required is always 0 here, this equals authentication_required.
        mech.target_requires = (short)(authentication_required | delegation_required);
        mech.as_context_mech = as;
        mech.sas_context_mech = sas;

        // false marks the mechanism list as not stateful, matching the stateless-only server.
        CompoundSecMechList mech_list = new CompoundSecMechList(false, new CompoundSecMech[]{
                    mech
                });
        org.omg.CORBA.portable.OutputStream out = Porting.create_encapsulated_output_stream();
        CompoundSecMechListHelper.write(out, mech_list);
        TaggedComponent seccomp
                = new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value,
                Porting.extract_data(out));

        return seccomp;
    }

    /**
     * Add a component to an IOR during creation
     *
     */
    public void establish_components(IORInfo info) {
        try {
            // A null result leaves the IOR unchanged, and clients then take the no-mechanism-list
            // path in send_request.
            TaggedComponent mechanism_list = constructMechList(info);
            if (mechanism_list != null) {
                info.add_ior_component(mechanism_list);
            }
        } catch(NullPointerException e) {
            throw e;
        }
    }

    /**
     * @return a "GSS Mechanisms Independent Exported Name Object"
     *         for client credentials ( GSS Mechanism + Simple GSSUP Exported Name ).
     */
    byte[] GSS_ExportedName(String simpleName) {
        // Layout: bytes 04 01, a two-byte big-endian OID length with the high byte 0, GSSUP_OID, a
        // four-byte big-endian name length, then the UTF-8 name. For example, realm "dom" gives 8
        // + 3 + 8 = 19 bytes, ending in 00 00 00 03 followed by the three name bytes. A null name
        // yields a zero-length name.
        byte[] name_data = utf8encode(simpleName);
        int len = 8 + name_data.length + GSSUP_OID.length;
        byte[] result = new byte[len];

        result[0] = 0x04;		// TOK_ID
        result[1] = 0x01;		// TOK_ID
        result[2] = 0x00;		// MECH OID LEN
        // The OID length takes only the low byte, with the high byte set to 0 above, so the layout
        // assumes an identifier shorter than 256 bytes.
        result[3] = (byte)GSSUP_OID.length;		// MECH OID LEN

        int i = 0;
        for (i = 0; i < GSSUP_OID.length; i++)
            result[4 + i] = GSSUP_OID[i];

        int name_len = name_data.length;
        int idx = 4 + GSSUP_OID.length;

        // The name length is written big-endian, most significant byte first.
        result[idx + 0] = (byte)(0xff & (name_len >> 24));
        result[idx + 1] = (byte)(0xff & (name_len >> 16));
        result[idx + 2] = (byte)(0xff & (name_len >> 8));
        result[idx + 3] = (byte)(0xff & (name_len >> 0));

        for (i = 0; i < name_len; i++) {
            result[idx + 4 + i] = name_data[i];
        }

        return result;
    }

    /**
     * Reverses GSS_ExportedName. A short array, a wrong header, a wrong identifier or a length
     * that disagrees with the remaining bytes all log at debug level and return null rather than
     * throw.
     */
    static String decodeGSSExportedName(byte[] data) {
        // 16 bytes is the size with an empty name: 4 header bytes, the 8-byte identifier and the
        // 4-byte length.
        if (data.length < 8 + GSSUP_OID.length) {
            log.debug("exported name too short len=" + data.length);
            return null;
        }
        if (data[0] != 0x04 || data[1] != 0x01 || data[2] != 0x00 || data[3] != GSSUP_OID.length) {
            log.debug("wrong name header");
            return null;
        }
        for (int i = 0; i < GSSUP_OID.length; i++) {
            if (data[4 + i] != GSSUP_OID[i]) {
                log.debug("wrong name OID @ " + i);
                return null;
            }
        }
        int idx = 4 + GSSUP_OID.length;

        // Each mask removes sign extension from the byte; for example, 0x81 shifted by 16 is
        // 0xFF810000 as an int, and the mask leaves 0x00810000.
        int word0 = (data[idx + 0] << 24) & 0xff000000;
        int word1 = (data[idx + 1] << 16) & 0x00ff0000;
        int word2 = (data[idx + 2] << 8) & 0x0000ff00;
        int word3 = (data[idx + 3] << 0) & 0x000000ff;

        int len = word0 | word1 | word2 | word3;
        // The declared length must equal exactly the bytes after the length field, so trailing
        // data is rejected.
        if (len != data.length - (idx + 4)) {
            log.debug("wrong name length=" + len);
            return null;
        }
        try {
            return new String(data, idx + 4, data.length - (idx + 4), "UTF8");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new org.omg.CORBA.INTERNAL(ex.getMessage());
        }
    }
}
