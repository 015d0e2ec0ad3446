/*
 * Builds metamodel objects from the DOM elements of a portlet application descriptor and attaches
 * them to one WebApplication. Each visit method handles one element kind. visitPortlet fills the
 * PortletComponent on top of the inherited stack and registers it with webApp and by name.
 * Per-portlet child elements find their owner by reading the "portlet-name" child of an ancestor
 * element and resolving it through the model builder, so that name must already resolve when they
 * are visited. Application-wide elements get a fresh factory object that is added straight to
 * webApp, and every Java class name is resolved through webApp.loadClass.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.EventDefinition;
import com.obnefen.eas.api.metamodel.HasMultiLangDisplayName;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Parameter;
import com.obnefen.eas.api.metamodel.PortletComponent;
import com.obnefen.eas.api.metamodel.PortletMode;
import com.obnefen.eas.api.metamodel.PortletPreference;
import com.obnefen.eas.api.metamodel.PortletSecurityConstraint;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.SharedRenderParameter;
import com.obnefen.eas.api.metamodel.SharedSessionAttribute;
import com.obnefen.eas.api.metamodel.UserAttribute;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WindowState;
import com.obnefen.eas.modelbuilder.ModelBuilder;

import java.util.HashMap;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * Visit methods for Portlet Applications
 */
public class PortletVisitMethods extends AbstractVisitMethods
{
    private static final Category log = Category.getInstance(PortletVisitMethods.class);
    
    protected Element portletElement;
    private WebApplication webApp;
    /**
     * Maps each portlet-name text to the PortletComponent that visitPortlet built for it; a
     * repeated name replaces the earlier entry.
     */
    private HashMap portlets = new HashMap();
    
    /**
     * Constructor.
     * 
     * @param factory A MetaModelFactory
     * @param modelBuilder A ModelBuilder
     * @param webApp The WebApplication the portlets are added to
     */
    public PortletVisitMethods(MetaModelFactory factory, ModelBuilder modelBuilder, WebApplication webApp)
    {
        super(factory, modelBuilder);
        // Every element built here, and every class named in the descriptor, goes through this one
        // web application.
        this.webApp = webApp;
    }
    
    public void visitPortletApp(Element elm)
    {        
    }
    
    public void visitPortlet(Element elm)
    {
    	// Expects the builder to have pushed a PortletComponent before this visit; any other
    	// object on top makes the cast throw ClassCastException.
    	PortletComponent portlet = (PortletComponent)getTop(); 
    	
    	String portletName = getTextChild(elm, "portlet-name");
    	portlet.setName(portletName);
    	
    	if(log.isDebugEnabled())
    		log.debug("Added child " + portlet.getName());
        // The portlet is added to the web application before its class is loaded, so it is already
        // attached even if loading the class fails.
        webApp.addModelElement(portlet);
        
        portlets.put(portletName, portlet);
        String className = getTextChild(elm, "portlet-class");
        // The portlet-class text is resolved by the web application's loader, not by this class's
        // own loader.
        Class portletClass = webApp.loadClass(className);
        portlet.setPortletClass(portletClass);
        setDescription(elm, portlet);
        setDisplayName(elm, portlet);
    }
    
    public void visitExpirationCache(Element elm)
    {
        PortletComponent portlet = getParentPortlet(elm);
        String expirationCache = getTextTrim(elm);
        if(expirationCache != null)
        {
            // The text must be a plain decimal long, for example "300" gives 300L; other text
            // throws NumberFormatException and stops this visit before scope is read.
            long expTime = Long.parseLong(expirationCache);
            portlet.setExpirationCache(expTime);
        }

        // Scope is read on its own, so it is set even when the element has no text of its own.
        String scope = getTextChild(elm, "scope");
        if(scope != null)
        {
            portlet.setScope(scope);
        }
    }
    
    public void visitInitParam(Element elm)
    {
    	Parameter initParam = factory.createParameter();
        PortletComponent portlet = getParentPortlet(elm);
        portlet.addModelElement(initParam);
        
        String paramName = getTextChild(elm, "name");
        initParam.setName(paramName);
        
        String paramValue = getTextChild(elm, "value");
        // The value is trimmed here but the name is not; trim is called on whatever getTextChild
        // returns, so a value child is needed.
        initParam.setValue(paramValue.trim());
        setDescription(elm, initParam);
    }
    
    public void visitSupports(Element elm)
    {
        PortletComponent portlet = getParentPortlet(elm);
        // Each mime-type and portlet-mode child is added separately, in document order; the two
        // lists are not paired with each other.
        String[] mimeTypes = getTextChildren(elm, "mime-type");
        for(int i = 0; i < mimeTypes.length; i++)
        {
            portlet.addSupportedMimeType(mimeTypes[i]);
        }

        String[] modes = getTextChildren(elm, "portlet-mode");
        for(int i = 0; i < modes.length; i++)
        {
            portlet.addSupportedMode(modes[i]);
        }        
    }
    
    public void visitSupportedLocale(Element elm)
    {
        PortletComponent portlet = getParentPortlet(elm);
        // One locale per element; repeated supported-locale elements each add an entry.
        portlet.addSupportedLocale(getTextTrim(elm));
    }
    
    public void visitResourceBundle(Element elm)
    {
        PortletComponent portlet = getParentPortlet(elm);
        
        String resourceBundle = getTextTrim(elm);
        portlet.setResourceBundleName(resourceBundle);
    }
    
    public void visitPortletInfo(Element elm)
    {        
        PortletComponent portlet = getParentPortlet(elm);
        
        String title = getTextChild(elm, "title");
        if(title != null)
        {
            portlet.setTitle(title);
        }
        
        String shortTitle = getTextChild(elm, "short-title");
        if(shortTitle != null)
        {
            portlet.setShortTitle(shortTitle);
        }
        
        String keywords = getTextChild(elm, "keywords");
        if(keywords != null)
        {
            portlet.setKeywords(keywords);
        }
    }
    
    public void visitPreference(Element elm)
    {
        // Goes up one level first, so the portlet-name is read from this element's grandparent,
        // the element above the enclosing preferences container.
        PortletComponent portlet = getParentPortlet(getParent(elm));
        
        PortletPreference preference = factory.createPortletPreference();
        
        String name = getTextChild(elm, "name");
        preference.setName(name);
        
        String[] values = getTextChildren(elm, "value");
        preference.setValues(values);
        
        String readonly = getTextChild(elm, "read-only");
        // Only the exact text "true" makes the preference read-only; "TRUE" or "yes" give false,
        // and a missing read-only child leaves the preference's own default.
        if(readonly != null)
            preference.setReadonly("true".equals(readonly));
        
        portlet.addModelElement(preference);
    }
    
    public void visitPreferenceValidator(Element elm)
    {
        PortletComponent portlet = getParentPortlet(getParent(elm));

        String validatorClassName = getTextTrim(elm);
        Class validatorClass = webApp.loadClass(validatorClassName);
        portlet.setValidatorClass(validatorClass);
    }
    
    public void visitSecurityRoleRef(Element elm)
    {
        PortletComponent portlet = getParentPortlet(elm);
        // The role-link must name a role the model builder already knows; an unknown name is
        // logged and the mapping is skipped, and parsing goes on.
        SecurityRole roleLink = getSecurityRoleByName(getTextChild(elm, "role-link"));
        
        if(roleLink == null)
            log.error("Undeclared security role \"" + getTextChild(elm, "role-link") + "\" used in security-role-ref");
        else
            portlet.addSecurityRoleMapping(getTextChild(elm, "role-name"), roleLink);
    }

    public void visitSupportedProcessingEvent(Element elm)
    {
        // Like preferences, the owning portlet-name is read two levels up, not from the direct
        // parent.
        PortletComponent portlet = getParentPortlet(getParent(elm));
        portlet.addSupportedProcessingEvent(getTextTrim(elm));
    }

    public void visitSupportedPublishingEvent(Element elm)
    {
        PortletComponent portlet = getParentPortlet(getParent(elm));
        portlet.addSupportedPublishingEvent(getTextTrim(elm));
    }

    public void visitSupportedSharedRenderParameter(Element elm)
    {
        PortletComponent portlet = getParentPortlet(getParent(elm));
        portlet.addSupportedSharedRenderParameter(getTextTrim(elm));
    }

    public void visitSharedSessionAttribute(Element elm)
    {
        PortletComponent portlet = getParentPortlet(getParent(elm));
        // Built the same way as visitSharedApplicationSessionAttribute, but added to the owning
        // portlet instead of to the web application.
        SharedSessionAttribute attr = factory.createSharedSessionAttribute();
        setDescription(elm, attr);
        attr.setName(getTextChild(elm, "name"));
        String className = getTextChild(elm, "java-class");
        Class attrClass = webApp.loadClass(className);
        attr.setAttributeClass(attrClass);
        portlet.addModelElement(attr);
    }

    public void visitCustomPortletMode(Element elm)
    {
        // Custom portlet modes are declared for the whole web application, not for one portlet.
        PortletMode mode = factory.createPortletMode();
        mode.setName(getTextChild(elm, "portlet-mode"));
        setDescription(elm, mode);
        webApp.addModelElement(mode);
    }

    public void visitCustomWindowState(Element elm)
    {
        WindowState state = factory.createWindowState();
        state.setName(getTextChild(elm, "window-state"));
        setDescription(elm, state);
        webApp.addModelElement(state);
    }

    public void visitUserAttribute(Element elm)
    {
        // Only the name and descriptions are recorded for a user attribute.
        UserAttribute attr = factory.createUserAttribute();
        attr.setName(getTextChild(elm, "name"));
        setDescription(elm, attr);
        webApp.addModelElement(attr);
    }

    public void visitSecurityConstraint(Element elm)
    {
        PortletSecurityConstraint constraint = factory.createPortletSecurityConstraint();
        Element portletCollectionElm = getChild(elm, "portlet-collection");
        String[] portletNames = getTextChildren(portletCollectionElm, "portlet-name");
        // The array has one slot per portlet-name child, in document order; for two names "A" and
        // "B", slot 0 holds the lookup of "A" and slot 1 that of "B".
        PortletComponent[] portlets = new PortletComponent[portletNames.length];
        for(int i = 0; i < portletNames.length; i++)
        {
            // Each name is resolved through the model builder, so the named portlets need to
            // resolve when this constraint is visited.
            portlets[i] = getPortletComponentByName(portletNames[i]);
        }
        constraint.setPortletComponents(portlets);
        
        Element userDataConstraintElm = getChild(elm, "user-data-constraint");
        // The guarantee text is passed through as it stands, with no check against a set of
        // allowed values.
        String guarantee = getTextChild(userDataConstraintElm, "transport-guarantee");
        constraint.setTransportGuarantee(guarantee);
                
        // Display names are set after the portlet array and the guarantee, and the constraint is
        // added to the web application last.
        setDisplayName(elm, constraint);
        webApp.addModelElement(constraint);
    }
    
    public void visitEventDefinition(Element elm)
    {
        EventDefinition def = factory.createEventDefinition();
        def.setName(getTextChild(elm, "name"));
        String className = getTextChild(elm, "java-class");
        // The event payload type is loaded through the web application, like the portlet and
        // attribute classes.
        Class eventClass = webApp.loadClass(className);
        def.setEventClass(eventClass);
        webApp.addModelElement(def);
    }
    
    public void visitSharedApplicationSessionAttribute(Element elm)
    {
        SharedSessionAttribute attr = factory.createSharedSessionAttribute();
        setDescription(elm, attr);
        attr.setName(getTextChild(elm, "name"));
        String className = getTextChild(elm, "java-class");
        Class attrClass = webApp.loadClass(className);
        attr.setAttributeClass(attrClass);
        webApp.addModelElement(attr);
    }

    /**
     * Only name and descriptions are taken; the portlets that use this parameter record it by name
     * in visitSupportedSharedRenderParameter.
     */
    public void visitSharedRenderParameter(Element elm)
    {
        SharedRenderParameter param = factory.createSharedRenderParameter();
        param.setName(getTextChild(elm, "name"));
        setDescription(elm, param);
        webApp.addModelElement(param);
    }
    
    private void setDescription(Element elm, ModelElement modelElm)
    {
        // Each description child gives one setDescription call keyed by its lang attribute; two
        // children with the same lang are both passed, in document order.
        Element[] descriptionElements = getChildren(elm, "description");
        for(int i = 0; i < descriptionElements.length; i++)
        {
            String lang = descriptionElements[i].getAttribute("lang");
            modelElm.setDescription(lang, getTextTrim(descriptionElements[i]));
        }
    }
    
    private void setDisplayName(Element elm, HasMultiLangDisplayName modelElm)
    {
        // Same pattern as setDescription, applied to display-name children.
        Element[] displayNameElements = getChildren(elm, "display-name");
        for(int i = 0; i < displayNameElements.length; i++)
        {
            String lang = displayNameElements[i].getAttribute("lang");
            modelElm.setDisplayName(lang, getTextTrim(displayNameElements[i]));
        }
    }
    
    private PortletComponent getParentPortlet(Element elm)
    {
    	Element parentElm = getParent(elm);
        // Goes exactly one level up; the callers that pass getParent(elm) reach the grandparent
        // this way.
        return getPortletComponentByName(getTextChild(parentElm, "portlet-name"));
    }

    protected PortletComponent getPortletComponentByName(String name)
    {
        // Typed lookup through the model builder; the class argument chooses which kind of
        // registered element the name is matched against.
        return (PortletComponent)modelBuilder.modelLookup(name, PortletComponent.class);
    }

    protected SecurityRole getSecurityRoleByName(String name)
    {
        return (SecurityRole)modelBuilder.modelLookup(name, SecurityRole.class);
    }

}
