/*
 * Answers a portlet's configuration questions from its metamodel component. Init parameters are
 * read by treating the component as a servlet config, and the context is the one the container
 * passes in. When the component names no resource bundle, getResourceBundle builds one from the
 * component's title, short title and keywords. Otherwise it loads the named bundle.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.PortletComponent;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.servlet.ServletConfig;

public class PortletConfigImpl implements PortletConfig {
    private final PortletComponent component;
    private final PortletContextImpl portletContext;

    public PortletConfigImpl(PortletComponent component, PortletContextImpl portletContext) {
        this.component = component;
        this.portletContext = portletContext;
    }

    public String getInitParameter(String name) {
        return ((ServletConfig)component).getInitParameter(name);
    }

    public Enumeration getInitParameterNames() {
        return ((ServletConfig)component).getInitParameterNames();
    }

    public PortletContext getPortletContext() {
        return portletContext;
    }

    public String getPortletName() {
        return ((ModelElement)component).getName();
    }

    /**
     * The inline bundle ignores the locale and has exactly three keys. A null title, short title
     * or keywords stays null in the map, and ResourceBundle.getObject then treats that key as
     * missing and throws MissingResourceException.
     */
    public ResourceBundle getResourceBundle(Locale locale) {
        String resourceBundleName = component.getResourceBundleName();
        if (resourceBundleName == null) {
            final HashMap inlineResourceBundleMap = new HashMap();
            inlineResourceBundleMap.put("javax.portlet.title", component.getTitle());
            inlineResourceBundleMap.put("javax.portlet.short-title", component.getShortTitle());
            inlineResourceBundleMap.put("javax.portlet.keywords", component.getKeywords());
            // A new map and a new bundle are built on every call, so nothing is cached between
            // calls.
            return new ResourceBundle() {
                public Enumeration getKeys() {
                    final Iterator itor = inlineResourceBundleMap.keySet().iterator();
                    return new Enumeration() {
                        public boolean hasMoreElements() {
                            return itor.hasNext();
                        }

                        public Object nextElement() {
                            return itor.next();
                        }
                    };
                }

                protected Object handleGetObject(String key) {
                    return inlineResourceBundleMap.get(key);
                }
            };
        } else {
            // The calling thread's context class loader decides where the bundle is found. If no
            // bundle is found, MissingResourceException is thrown.
            return ResourceBundle.getBundle(resourceBundleName, locale, Thread.currentThread().getContextClassLoader());
        }
    }

    public Map getContainerRuntimeOptions() {
        return null;
    }

    public String getDefaultNamespace() {
        return null;
    }

    public Enumeration getProcessingEventQNames() {
        return null;
    }

    public Enumeration getPublicRenderParameterNames() {
        return null;
    }

    public Enumeration getPublishingEventQNames() {
        return null;
    }

    public Enumeration getSupportedLocales() {
        return null;
    }
}
