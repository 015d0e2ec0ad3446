/*
 * Models a resource adapter archive. Vendor, EIS type, version, license flag and resource adapter
 * class are plain fields, while config properties, security permissions and the inbound and
 * outbound adapters are found among the module's children by type. The two adapter getters keep
 * their first non-null lookup in a field, so they should be called only after the children are in
 * place. accept visits the connector first, then its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ConfigProperty;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.InboundResourceAdapter;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.OutboundResourceAdapter;
import com.obnefen.eas.api.metamodel.SecurityPermission;
import com.obnefen.eas.api.metamodel.TypePredicate;

import org.apache.log4j.Category;

public class DefaultConnector extends AbstractJ2EEModule implements Connector {
    private static final Category log = Category.getInstance(DefaultConnector.class);
    protected String      vendorName;
    protected String      eisType;
    protected String      version;
    protected boolean     licenseRequired = false;
    protected Class      resourceAdapterClass;
    protected InboundResourceAdapter  inboundResourceAdapter;
    protected OutboundResourceAdapter outboundResourceAdapter;

    public DefaultConnector() {
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setEISType(String eisType) {
        this.eisType = eisType;
    }

    public String getEISType() {
        return eisType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setLicenseRequired(boolean licenseRequired) {
        this.licenseRequired = licenseRequired;
    }

    public boolean getLicenseRequired() {
        return licenseRequired;
    }

    /**
     * Selects all ConfigProperty children; the typed empty array fixes the runtime type of the
     * returned array for the cast.
     */
    public ConfigProperty[] getConfigProperties() {
        return (ConfigProperty[])selectModelElements(
            new TypePredicate(
                ConfigProperty.class
            ),new ConfigProperty[0]
        );
    }

    public ConfigProperty getConfigProperty(String name) {
        return (ConfigProperty)selectModelElement(
            new NameTypePredicate(
                name,ConfigProperty.class
            )
        );
    }

    /**
     * Security permissions are children like the config properties, selected by type rather than
     * stored in a field.
     */
    public SecurityPermission[] getSecurityPermissions() {
        return (SecurityPermission[])selectModelElements(
            new TypePredicate(
                SecurityPermission.class
            ),new SecurityPermission[0]
        );
    }

    /**
     * Suffix for archives of this module kind; DefaultEjbJar returns ".jar" for the same method.
     */
    public String getArchivePostfix() {
        return ".rar";
    }

    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
        visitChildren(visitor);
    }

    public Class getResourceAdapterClass() {
        return resourceAdapterClass;
    }

    public void setResourceAdapterClass(Class resourceAdapterClass) {
        this.resourceAdapterClass = resourceAdapterClass;
    }

    /**
     * Looks up the child matched by the InboundResourceAdapter type and stores it in the field.
     * Once a non-null result is stored it is returned without searching again, so an adapter added
     * or replaced later is not seen; a null result leads to a new search on the next call.
     */
    public InboundResourceAdapter getInboundResourceAdapter() {
        if (inboundResourceAdapter==null) {
            inboundResourceAdapter = (InboundResourceAdapter)
                selectModelElement(
                    new TypePredicate(
                        InboundResourceAdapter.class
                    ));
        }
        return inboundResourceAdapter;
    }

    /**
     * Same caching as the inbound getter, applied to the OutboundResourceAdapter child.
     */
    public OutboundResourceAdapter getOutboundResourceAdapter() {
        if (outboundResourceAdapter==null) {
            outboundResourceAdapter = (OutboundResourceAdapter)
                selectModelElement(
                    new TypePredicate(
                        OutboundResourceAdapter.class
                    ));
        }
        return outboundResourceAdapter;
    }

}
