package com.obnefen.jaxrpc.util.xml;

/**
 * A declared namespace: the prefix and the URI it is bound to.
 */
public class PrefixNamespaceURIPair {

    protected String prefix;

    protected String uri;

    public PrefixNamespaceURIPair(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }
}
