/*
 * Pairs a Java package, held in packageType, with an XML namespace URI. Both are plain strings
 * that are set and read without checks, and null is kept as given. accept visits this node and
 * then its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PackageMapping;

public class DefaultPackageMapping extends AbstractXMLNamespaceAwareNamespace implements PackageMapping
{
    protected String packageType;
    protected String namespaceURI;

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
        visitChildren(visitor);
    }

    public void setPackageType(String packageType)
    {
        this.packageType = packageType;
    }

    public String getPackageType()
    {
        return packageType;
    }

    public void setNamespaceURI(String namespaceURI)
    {
        this.namespaceURI = namespaceURI;
    }

    public String getNamespaceURI()
    {
        return namespaceURI;
    }
}
