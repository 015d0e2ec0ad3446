/*
 * Stores IOR security settings. The four transport options and SAS caller propagation are each one
 * of "none", "supported" or "required". The AS auth method is "username_password" or "none". There
 * are also an AS realm, a required flag and two port numbers. The string setters check input
 * case-insensitively and store the lower-case form, e.g. "Required" is stored as "required", while
 * null means "none".
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.IORSecurityConfig;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultIORSecurityConfig extends AbstractModelElement implements IORSecurityConfig {

    String transport_integrity = "none"; // none, supported, required
    String transport_confidentiality = "none";
    String transport_trust_in_target = "none";
    String transport_trust_in_client = "none";
    /**
     * Defaults to "username_password", while every other string option defaults to "none".
     */
    String as_auth_method = "username_password";
    /**
     * Stays null until setASRealm is called; the realm is neither checked nor trimmed.
     */
    String as_realm = null;
    boolean as_required = false;
    /**
     * Both ports default to 0, and their setters store any int unchecked.
     */
    int iiop_port = 0;
    int ssl_iiop_port = 0;
    String sas_caller_propagation = "none";

    public DefaultIORSecurityConfig() {
    }

    // support methods
    private String support(String val) {
        if (val == null) {
            return "none";
        }

        if (val.equalsIgnoreCase("none")) {
            return "none";
        } else if (val.equalsIgnoreCase("supported")) {
            return "supported";
        } else if (val.equalsIgnoreCase("required")) {
            return "required";
        }

        throw new IllegalArgumentException("must be one of none, supported or required");
    }

    public void setTransportIntegrity(String value) {
        this.transport_integrity = this.support(value);
    }

    public String getTransportIntegrity() {
        return this.transport_integrity;
    }

    public void setTransportConfidentiality(String value) {
        this.transport_confidentiality = this.support(value);
    }

    public String getTransportConfidentiality() {
        return this.transport_confidentiality;
    }

    public void setTransportTrustInTarget(String value) {
        this.transport_trust_in_target = this.support(value);
    }

    public String getTransportTrustInTarget() {
        return this.transport_trust_in_target;
    }

    public void setTransportTrustInClient(String value) {
        this.transport_trust_in_client = this.support(value);
    }

    public String getTransportTrustInClient() {
        return this.transport_trust_in_client;
    }

    public void setASAuthMethod(String method) {
        // Null counts as "none", just as in support.
        if (method == null || method.equalsIgnoreCase("none")) {
            this.as_auth_method = "none";
        } else if (method.equalsIgnoreCase("username_password")) {this.as_auth_method = "username_password";}
        else {
            // Anything other than the two accepted names is rejected and the stored method stays
            // unchanged.
            throw new IllegalArgumentException("value must be username_password or none");
        }
    }

    public String getASAuthMethod() {
        return this.as_auth_method == null ? "none" : this.as_auth_method;
    }

    public void setASRealm(String realm) {
        this.as_realm = realm;
    }

    public String getASRealm() {
        return this.as_realm;
    }

    public void setASRequired(boolean val) {
        this.as_required = val;
    }

    public boolean getASRequired() {
        return this.as_required;
    }

    public void setSASCallerPropagation(String value) {
        this.sas_caller_propagation = this.support(value);
    }

    public String getSASCallerPropagation() {
        return this.sas_caller_propagation;
    }

    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
    }

    public void setIIOPPort(int port) {this.iiop_port = port;}
    public int getIIOPPort() {return this.iiop_port;}

    public void setSSLIIOPPort(int port) {this.ssl_iiop_port = port;}
    public int getSSLIIOPPort() {return this.ssl_iiop_port;}
}
