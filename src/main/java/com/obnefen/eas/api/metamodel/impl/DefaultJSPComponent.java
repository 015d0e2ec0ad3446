/*
 * Web component backed by a JSP file, whose file name is stored unchecked next to the inherited
 * web component data; accept visits it and then its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.JSPComponent;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultJSPComponent extends AbstractWebComponent implements JSPComponent {

    protected String jspFilename;

    public void setJSPFilename(String fn) {

        this.jspFilename = fn;
    }

    public String getJSPFilename() {

        return this.jspFilename;
    }

    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
        this.visitChildren(visitor);
    }
}
