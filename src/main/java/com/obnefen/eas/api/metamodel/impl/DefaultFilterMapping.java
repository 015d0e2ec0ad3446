/*
 * Ties a filter to a URL pattern or a servlet name, plus a list of dispatcher names. The
 * dispatcher array starts empty through the instance initializer. addDispatcher grows it by
 * copying into a new array one longer, and getDispatchers falls back to a single "REQUEST" entry
 * while the array is empty.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.Filter;
import com.obnefen.eas.api.metamodel.FilterMapping;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultFilterMapping extends AbstractModelElement implements FilterMapping {

    public void setFilter(Filter filter) {

        this.filter = filter;
    }

    public Filter getFilter() {

        return this.filter;
    }
    /*
     * api simple-property urlPattern.
     */
    protected String urlPattern;

    public void setUrlPattern(String urlPattern) {

        this.urlPattern = urlPattern;
    }

    public String getUrlPattern() {

        return this.urlPattern;
    }
    /*
     * api simple-property servletName.
     */
    protected String servletName;

    public void setServletName(String servletName) {

        this.servletName = servletName;
    }

    public String getServletName() {

        return this.servletName;
    }

    public void addDispatcher(String dispatcher) {

        // Each call copies into a new array one slot longer, e.g. ["FORWARD"] plus "INCLUDE" gives
        // ["FORWARD", "INCLUDE"]; duplicates are not checked.
        String[] tmp = new String[this.dispatchers.length + 1];

        System.arraycopy(this.dispatchers, 0, tmp, 0, this.dispatchers.length);
        tmp[this.dispatchers.length] = dispatcher;
        this.dispatchers = tmp;
    }

    public void setDispatchers(String[] dispatchers) {

        // The given array is stored as is and must not be null, because addDispatcher and
        // getDispatchers read its length.
        this.dispatchers = dispatchers;
    }

    public String[] getDispatchers() {

        if (this.dispatchers.length == 0) {
            // With no dispatchers stored, a new one-element array is returned on each call and the
            // field stays empty.
            return new String[]{"REQUEST"};
        }

        return this.dispatchers;
    }

    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
    }
    /*
     * Internal.
     */
    protected Filter filter;
    protected String[] dispatchers;

    {
        // Starting from an empty array lets addDispatcher and getDispatchers read length without a
        // null test.
        this.dispatchers = new String[0];
    }
}
