/*
 * Runs the portlets of one web application. init collects every portlet component of the
 * application, gives each a config that shares one portlet context, and indexes the components by
 * name. doInteraction and getMarkup look a portlet up by name, wrap the servlet request and
 * response in action or render objects, publish these as request attributes and call the portlet.
 * init must run first, because both calls rely on the name map and the shared context.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.impl.AbstractModelElement;
import com.obnefen.eas.portlet.api.PortletContainer;
import com.obnefen.eas.web.container.EasWebApplication;
import com.obnefen.eas.web.metamodel.impl.ContainerPortletComponent;

import java.io.IOException;
import java.util.HashMap;

import javax.portlet.PortalContext;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class PortletContainerImpl implements PortletContainer {
    private static final Category log = Category.getInstance(PortletContainer.class);

    protected final EasWebApplication webApp;
    /**
     * Maps component names to their ContainerPortletComponent, and is rebuilt from scratch by each
     * init call.
     */
    protected HashMap portlets = new HashMap();
    private PortletContextImpl portletContext;

    public PortletContainerImpl(EasWebApplication webApp) {
        this.webApp = webApp;
    }
    
    /**
     * An unknown portlet name gives a null component and a NullPointerException on the next line.
     * The mode goes to the response, while the request gets null. The returned render URL carries
     * the render parameters that processAction set.
     */
    public PortletURL doInteraction(PortalContext portalContext, HttpServletRequest req, HttpServletResponse res, String portletName, String windowId, PortletMode mode) throws PortletException, IOException {
        ContainerPortletComponent component = (ContainerPortletComponent)portlets.get(portletName);
        Portlet portlet = component.getInstance();

        PortletPreferences preferences = new PortletPreferencesImpl(req, res, component, windowId);
        ActionRequestImpl portletRequest = new ActionRequestImpl(component, req, portalContext, portletContext, null, preferences, windowId);
        ActionResponseImpl portletResponse = new ActionResponseImpl(component, req, res, portalContext, windowId);
        portletResponse.setPortletMode(mode);

        // These attributes let pages or servlets that the portlet dispatches to find the portlet
        // objects under the names the portlet API defines.
        req.setAttribute("javax.portlet.request", portletRequest);
        req.setAttribute("javax.portlet.response", portletResponse);
        req.setAttribute("javax.portlet.config", component.getConfig());
        req.setAttribute("javax.portlet.lifecycle_phase", "ACTION_PHASE");
        
        // Any exception from the portlet propagates, and no render URL is built.
        portlet.processAction(portletRequest, portletResponse);

        return portletResponse.createRenderURL();
    }

    /**
     * Follows the same steps as doInteraction, but the mode also goes to the request, and the
     * portlet writes its markup to the response itself, so nothing is returned.
     */
    public void getMarkup(PortalContext portalContext, HttpServletRequest req, HttpServletResponse res, String portletName, String windowId, PortletMode mode) throws PortletException, IOException {
        ContainerPortletComponent component = (ContainerPortletComponent)portlets.get(portletName);
        Portlet portlet = component.getInstance();

        PortletPreferences preferences = new PortletPreferencesImpl(req, res, component, windowId);
        RenderRequestImpl portletRequest = new RenderRequestImpl(component, req, portalContext, portletContext, mode, preferences, windowId);
        RenderResponseImpl portletResponse = new RenderResponseImpl(component, req, res, portalContext, windowId);
        portletResponse.setPortletMode(mode);

        req.setAttribute("javax.portlet.request", portletRequest);
        req.setAttribute("javax.portlet.response", portletResponse);
        req.setAttribute("javax.portlet.config", component.getConfig());
        req.setAttribute("javax.portlet.lifecycle_phase", "RENDER_PHASE");
        
        portlet.render(portletRequest, portletResponse);
    }

    public void init() {
        // Selects model elements by type; the empty array argument gives the result array its
        // element type.
        ContainerPortletComponent[] portletComponents = (ContainerPortletComponent[])webApp.selectModelElements(new TypePredicate(ContainerPortletComponent.class), new ContainerPortletComponent[0]);

        portletContext = new PortletContextImpl(webApp);
        // Uses a fresh map, so components no longer in the application are dropped when init runs
        // again.
        portlets = new HashMap();
        for (int i = 0; i < portletComponents.length; i++) {
            PortletConfigImpl config = new PortletConfigImpl(portletComponents[i], portletContext);
            portletComponents[i].setConfig(config);
            portlets.put(((AbstractModelElement)portletComponents[i]).getName(), portletComponents[i]);
        }
    }
}
