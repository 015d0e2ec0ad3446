/*
 * Runs a request through a list of filter configurations and then a servlet. Each doFilter call
 * takes the next filter from an iterator kept on the chain and passes the chain itself to that
 * filter, so the filter continues by calling doFilter again. Once no filter is left, the servlet
 * is invoked and its elapsed time is recorded on the web component. Filters, servlet and web
 * component must be set before the first doFilter call.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.WebComponent;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;

public class FilterChainImpl implements FilterChain {
    final static org.apache.log4j.Category log = org.apache.log4j.Category.getInstance(FilterChainImpl.class.getName());
    protected java.util.ArrayList filters = new java.util.ArrayList();
    protected java.util.Iterator iterator;
    protected Servlet servlet;
    protected WebComponent webComp;
    
    FilterChainImpl() { }

    public void doFilter(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response) throws java.io.IOException, javax.servlet.ServletException
    {
        if (log.isDebugEnabled()) log.debug("doFilter");
        // The iterator is created once and kept, so the filters are walked only once per chain;
        // after they are used up, every further call goes straight to the servlet.
        if (iterator == null)
        {
            iterator = filters.iterator();
        }
        if (iterator.hasNext())
        {
            // get next filter
            FilterConfigImpl filterConfig = (FilterConfigImpl)iterator.next();
             Filter filter = null;
            // An exception from a filter, including one raised further down the chain, is logged
            // and rethrown.
            try {
                filter = filterConfig.getFilter();
                filter.doFilter(request, response, this);
            } catch (Exception e) {
                log.error("doFilter", e);
                if (e instanceof java.io.IOException) throw (java.io.IOException)e;
                if (e instanceof javax.servlet.ServletException) throw (javax.servlet.ServletException)e;
                if (e instanceof RuntimeException) throw (RuntimeException)e;
                // Other checked exceptions, such as InstantiationException from creating the
                // filter, are wrapped here.
                throw new javax.servlet.ServletException(e);
            }
        }
        else
        {
            // no filters left, call servlet
            long startInvocationTime = System.currentTimeMillis();
            long endInvocationTime = startInvocationTime;
            servlet.service(request, response);
            endInvocationTime = System.currentTimeMillis();
            // Elapsed time is in milliseconds; if service throws, this update is skipped.
            webComp.updateStatistics(endInvocationTime - startInvocationTime);
        }
    }

    public void addFilter(FilterConfigImpl f)
    {
        if (log.isDebugEnabled()) log.debug("addFilter: " + f.getFilterName());
        filters.add(f);
    }

    public void setServlet(Servlet s)
    {
        if (log.isDebugEnabled()) log.debug("setServlet: " + s);
        servlet = s;
    }

    
    public void setWebComponent(WebComponent wc)
    {
    	webComp = wc;
    }
}
