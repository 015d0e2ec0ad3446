/*
 * Builds a filter configuration, which creates and initializes its filter at once, and returns it
 * as Object, so callers cast it to FilterConfigImpl to reach the filter.
 */
package com.obnefen.eas.web.container;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class FilterFactory
{
    public static Object createFilterConfig(ClassLoader classloader, ServletContext servletContext,
                                     com.obnefen.eas.api.metamodel.Filter f) throws InstantiationException,
                                                                                     ServletException,
                                                                                     IllegalAccessException
    {
        return new FilterConfigImpl(classloader, servletContext, f);
    }
}
