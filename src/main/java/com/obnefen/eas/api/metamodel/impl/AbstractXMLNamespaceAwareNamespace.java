/*
 * Keeps the XML namespace declarations made on one model node and answers prefix-to-URI and
 * URI-to-prefix lookups. addNamespaceDeclaration indexes each declaration in both maps and adds it
 * as a child element. A lookup checks this node first, so a nearer declaration shadows an outer
 * one, and falls back up the owner chain.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.XMLNamespace;
import com.obnefen.eas.api.metamodel.XMLNamespaceAwareNamespace;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractXMLNamespaceAwareNamespace
    extends AbstractNamespace
    implements XMLNamespaceAwareNamespace {

    Map prefixLookupMap = new HashMap(); // Prefix -> XMLNamespace
    Map uriLookupMap = new HashMap();  // URI    -> XMLNamespace

    public void addNamespaceDeclaration(XMLNamespace ns) {

        // Redeclaring a prefix replaces only its prefix entry; if the URI differs, the old URI
        // entry remains, and both declarations stay children.
        prefixLookupMap.put(ns.getPrefix(), ns);
        uriLookupMap.put(ns.getURI(), ns);
        addModelElement(ns);
    }

    public String findNamespaceURIFromPrefix(String prefix) {
        if (prefixLookupMap.containsKey(prefix)) {
            return ((XMLNamespace)prefixLookupMap.get(prefix)).getURI();
        }
        else {
            Namespace owner = this.getOwner();
            // The search stops with null at the first owner that is not namespace-aware, even if a
            // further ancestor is.
            if (owner instanceof XMLNamespaceAwareNamespace) {
                return ((XMLNamespaceAwareNamespace)owner).findNamespaceURIFromPrefix(prefix);
            }
            else {
                return null;
            }
        }
    }

    public String findPrefixFromNamespaceURI(String URI) {
        if (uriLookupMap.containsKey(URI)) {
            return ((XMLNamespace)uriLookupMap.get(URI)).getPrefix();
        }
        else {
            Namespace owner = this.getOwner();
            if (owner instanceof XMLNamespaceAwareNamespace) {
                return ((XMLNamespaceAwareNamespace)owner).findPrefixFromNamespaceURI(URI);
            }
            else {
                return null;
            }
        }
    }

}
