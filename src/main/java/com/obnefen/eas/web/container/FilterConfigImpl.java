/*
 * Holds the configuration of one filter from the meta model and the filter instance built from it.
 * The constructor copies the model filter's parameters into a table and then creates the filter,
 * so the filter's init already sees its init parameters; afterwards getFilter returns that same
 * instance.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Parameter;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public class FilterConfigImpl implements FilterConfig
{
    protected javax.servlet.Filter filter;
    protected com.obnefen.eas.api.metamodel.Filter modelFilter;
    protected javax.servlet.ServletContext servletContext;
    protected Hashtable initParameters;
    protected java.lang.ClassLoader classloader;

    FilterConfigImpl(java.lang.ClassLoader classloader, javax.servlet.ServletContext servletContext, com.obnefen.eas.api.metamodel.Filter f) throws ServletException,
                                                                                                                                           InstantiationException,
                                                                                                                                           IllegalAccessException
    {
        this.modelFilter = f;
        this.servletContext = servletContext;
        this.classloader = classloader;
        initParameters = new Hashtable();
        setInitParametersMap();
        this.filter = getFilter();
    }

    public String getFilterName()
    {
        return this.modelFilter.getName();
    }

    public String getInitParameter(String param)
    {
        return (String)initParameters.get(param);
    }

    public Enumeration getInitParameterNames()
    {
        return initParameters.keys();
    }

    public javax.servlet.ServletContext getServletContext()
    {
        return this.servletContext;
    }

    private void setInitParametersMap()
    {
        ModelElement[] nodes = modelFilter.getModelElements();
        // Every child element of the model filter is cast to Parameter, and a later parameter with
        // the same name replaces an earlier one; Hashtable rejects a null name or value with a
        // NullPointerException.
        for (int i = 0; i < nodes.length; i++)
            initParameters.put(((Parameter)nodes[i]).getName(), ((Parameter)nodes[i]).getValue());
    }

    protected Filter getFilter() throws ServletException, InstantiationException,
                                        IllegalAccessException
    {
        if (filter != null) return filter;
        Class filterClass = modelFilter.getFilterClass();
        // A model filter without a class fails here with the filter's name in the message.
        if (filterClass == null) throw new InstantiationException("Failed to initialize filter: " + getFilterName());
        // The class needs an accessible no-argument constructor; init runs only once because the
        // instance is cached in the field.
        filter = (Filter)filterClass.newInstance();
        filter.init(this);
        return filter;
    }
}
