/*
 * Holds a servlet filter's display name, icon and filter Class as plain fields that are set and
 * returned unchanged. accept visits the filter first and then any children held by the inherited
 * namespace.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.Filter;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultFilter extends AbstractNamespace implements Filter {

    public void setIcon(String icon) {

        this.icon = icon;
    }

    public String getIcon() {

        return this.icon;
    }
    /*
     * api simple-property displayName.
     */
    protected String displayName;

    public void setDisplayName(String displayName) {

        this.displayName = displayName;
    }

    public String getDisplayName() {

        return this.displayName;
    }
    /*
     * api simple-property filterClass.
     */
    protected Class filterClass;

    /**
     * The Class is stored as given; nothing checks what it implements.
     */
    public void setFilterClass(Class filterClass) {

        this.filterClass = filterClass;
    }

    public Class getFilterClass() {

        return this.filterClass;
    }
    /*
     * api simple-property icon.
     */
    protected String icon;

    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
        this.visitChildren(visitor);
    }

}
