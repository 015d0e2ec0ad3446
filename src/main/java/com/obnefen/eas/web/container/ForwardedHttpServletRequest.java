/*
 * Presents a request as seen by the target of a forward. The path getters return the nested values
 * computed for the target mapping, while the five javax.servlet.forward attributes report the
 * request URI, context path, servlet path, path info and query string of httpDelegate, the request
 * before the forward. Those attributes are computed on each read by resolvers in a shared static
 * table, are listed alongside the delegate's own attributes and cannot be set or removed; all
 * other attributes go to the delegate.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.ServletMappingResult;
import com.obnefen.util.CltnUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

class ForwardedHttpServletRequest extends com.obnefen.eas.web.container.NestedHttpServletRequest
{
    /**
     * Maps each forward attribute name to the resolver that reads it; shared by all instances and
     * filled once in the static block.
     */
    static HashMap attributeResolvers = new HashMap();

    static
    {
        attributeResolvers.put("javax.servlet.forward.request_uri",
                               new AttributeResolver()
                               {
                                   Object resolve(com.obnefen.eas.web.container.NestedHttpServletRequest req)
                                   {
                                       return req.httpDelegate.getRequestURI();
                                   }
                               });
        attributeResolvers.put("javax.servlet.forward.context_path",
                               new AttributeResolver()
                               {
                                   Object resolve(com.obnefen.eas.web.container.NestedHttpServletRequest req)
                                   {
                                       return req.httpDelegate.getContextPath();
                                   }
                               });
        attributeResolvers.put("javax.servlet.forward.servlet_path",
                               new AttributeResolver()
                               {
                                   Object resolve(com.obnefen.eas.web.container.NestedHttpServletRequest req)
                                   {
                                       return req.httpDelegate.getServletPath();
                                   }
                               });
        attributeResolvers.put("javax.servlet.forward.path_info",
                               new AttributeResolver()
                               {
                                   Object resolve(com.obnefen.eas.web.container.NestedHttpServletRequest req)
                                   {
                                       return req.httpDelegate.getPathInfo();
                                   }
                               });
        attributeResolvers.put("javax.servlet.forward.query_string",
                               new AttributeResolver()
                               {
                                   Object resolve(com.obnefen.eas.web.container.NestedHttpServletRequest req)
                                   {
                                       return req.httpDelegate.getQueryString();
                                   }
                               });
    }

    ForwardedHttpServletRequest(EasWebApplication webApplication,
                                javax.servlet.ServletRequest previous,
                                HttpServletRequest httpPrevious,
                                ServletMappingResult mapping)
    {
        super(webApplication, previous, httpPrevious, mapping);
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        // A path not starting with a slash is made relative to the directory of the nested servlet
        // path, for example servlet path /a/b.jsp and path c.jsp give /a/c.jsp; with no servlet
        // path, or one without a slash, the path is passed on unchanged. An empty path throws
        // StringIndexOutOfBoundsException here.
        if (path.charAt(0) != '/')
        {
            String local = getNestedServletPath();
            if (local != null)
            {
                int idx = local.lastIndexOf('/');
                if (idx != -1) path = local.substring(0, idx + 1) + path;
            }
        }
        return super.getRequestDispatcher(path);
    }

    public String getContextPath()
    {
        return getNestedContextPath();
    }

    public String getRequestURI()
    {
        return getNestedRequestURI();
    }

    public StringBuffer getRequestURL(){
    	return getNestedRequestURL();
    }
    
    public String getPathInfo()
    {
        return getNestedPathInfo();
    }

    public String getPathTranslated()
    {
        // No translated path without a context path or path info; otherwise the path info is
        // mapped to a real path by the web application.
        if (getContextPath() == null) return null;
        if (getPathInfo() == null) return null;
        return super.webApplication.getRealPath(getPathInfo());
    }

    public String getServletPath()
    {
        return getNestedServletPath();
    }

    public void setAttribute(String name, Object value)
    {
        // Any name with the forward prefix is refused, not only the five resolved ones.
        if (name.startsWith("javax.servlet.forward."))
        {
            throw new IllegalArgumentException(name + " is a readonly attribute");
        }
        super.delegate.setAttribute(name, value);
    }

    public Object getAttribute(String name)
    {
        // A resolved name never reaches the delegate, so a value the delegate holds under that
        // name stays hidden.
        AttributeResolver resolver = (AttributeResolver)attributeResolvers.get(name);
        if (resolver != null)
        {
            return resolver.resolve(this);
        }
        else
        {
            return super.delegate.getAttribute(name);
        }
    }

    public Enumeration getAttributeNames()
    {
        // A set, so a forward name the delegate already holds is listed once.
        Set all = new HashSet();
        Enumeration en = super.delegate.getAttributeNames();
        while (en.hasMoreElements())
        {
            all.add(en.nextElement());
        }
        all.add("javax.servlet.forward.request_uri");
        all.add("javax.servlet.forward.context_path");
        all.add("javax.servlet.forward.servlet_path");
        all.add("javax.servlet.forward.path_info");
        all.add("javax.servlet.forward.query_string");
        return CltnUtil.createEnumeration(all);
    }

    public void removeAttribute(String name)
    {
        if (name.startsWith("javax.servlet.forward."))
        {
            throw new IllegalArgumentException(name + " is a readonly attribute");
        }
        super.delegate.removeAttribute(name);
    }
}
