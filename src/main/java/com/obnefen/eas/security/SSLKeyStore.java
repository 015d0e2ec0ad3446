package com.obnefen.eas.security;

import java.io.Serializable;

/**
 * The settings of a keystore or truststore of the Security kernlet (node keystores/&lt;name&gt;).
 * A local keystore's path is relative to the server's config directory.
 */
public class SSLKeyStore implements Serializable {

    private String name;
    private String path;
    private boolean local;
    private boolean trustStore;
    private String password;
    private String type;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public boolean isLocal() { return local; }

    public void setLocal(boolean local) { this.local = local; }

    public boolean isTrustStore() { return trustStore; }

    public void setTrustStore(boolean trustStore) { this.trustStore = trustStore; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }
}
