/*
 * Holds the metadata of one portlet as a mutable bean in the meta-model: display name, titles,
 * scope, keywords, expiration time, resource bundle name, the portlet and validator classes, and
 * ordered string lists for locales, MIME types, modes, processing events, publishing events and
 * shared render parameters. Each list is handled by the same three calls. A set call clears the
 * list and refills it from an array, an add call appends one entry, and a get call copies the list
 * out to a new array. accept hands this element to a visitor and then walks its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortletComponent;

import java.util.ArrayList;

public class DefaultPortletComponent extends AbstractWebComponent implements PortletComponent
{

    ////////////////////////////////////////////////////////////////////////////
    // fields

    protected String displayName;
    
    /**
     * Stored and returned as given; nothing in this class loads or instantiates it.
     */
    protected Class validatorClass;
    protected ArrayList sharedRenderParameters = new ArrayList();
    /** A list of supported locales (as {@link String}s). */
    protected ArrayList supportedLocales = new ArrayList();
    /** A list of MIME-types (as {@link String}s). */
    protected ArrayList supportedMimeTypes = new ArrayList();
    /** A list of portlet modes (as {@link String}s). */
    protected ArrayList supportedModes = new ArrayList();
    /**
     * Raw list of event name strings, like the other supported lists. Entries keep insertion order
     * and may repeat, because the add methods never check for duplicates.
     */
    protected ArrayList supportedProcessingEvents = new ArrayList();
    protected ArrayList supportedPublishingEvents = new ArrayList();
    protected ArrayList supportedSharedRenderParameters = new ArrayList();

    protected String title;
    protected String shortTitle;
    protected String scope;
    protected Class portletClass;
    protected String keywords;
    /**
     * Expiration time, written by setExpirationCache and read by getExpirationTime despite the
     * differing names; it stays 0 until set.
     */
    protected long expTime; 
    protected String resourceBundleName;
    
    
    ////////////////////////////////////////////////////////////////////////////
    // DefaultPortletComponent-specific getters and setters


    /**
     * Sets the list of supported locales, replacing the
     * current list.
     */
    public void setSupportedLocales(String[] supportedLocales)
    {
        // Clearing first makes this a replace rather than a merge. A null array empties the list
        // and then throws NullPointerException at the length check.
        this.supportedLocales.clear();
        for (int i = 0; i < supportedLocales.length; i++)
        {
            this.supportedLocales.add(supportedLocales[i]);
        }
    }

    /**
     * Returns an array of Strings representing the locales
     * supported by the target portlet.
     */
    public String[] getSupportedLocales()
    {
        // Because the array is sized to the list, toArray fills it in place. The caller gets a new
        // copy, so editing it never changes the list, and an empty list yields a zero-length
        // array.
        String[] result = new String[supportedLocales.size()];
        supportedLocales.toArray(result);
        return result;
    }
    
    /**
     * Adds a supported locale to the list of supported locales.
     */
    public void addSupportedLocale(String supportedLocale)
    {
        // Appends to the end with no duplicate check, so adding "en" twice makes
        // getSupportedLocales return it twice.
        this.supportedLocales.add(supportedLocale);
    }

    /**
     * Sets the list of supported MIME types, replacing the current
     * list.
     */
    public void setSupportedMimeTypes(String[] supportedMimeTypes)
    {
        this.supportedMimeTypes.clear();
        for (int i = 0; i < supportedMimeTypes.length; i++)
        {
            this.supportedMimeTypes.add(supportedMimeTypes[i]);
        }
    }

    /**
     * Returns a list of Strings representing the MIME types 
     * supported by the target portlet.
     */
    public String[] getSupportedMimeTypes()
    {
        String[] result = new String[supportedMimeTypes.size()];
        supportedMimeTypes.toArray(result);
        return result;
    }

    /**
     * Adds a supported MIME type to the list of supported MIME types.
     */
    public void addSupportedMimeType(String supportedMimeType)
    {
        this.supportedMimeTypes.add(supportedMimeType);
    }

    /**
     * Sets the list of supported portlet modes, replacing the current
     * list.
     */
    public void setSupportedModes(String[] supportedModes)
    {
        this.supportedModes.clear();
        for (int i = 0; i < supportedModes.length; i++)
        {
            this.supportedModes.add(supportedModes[i]);
        }
    }

    public String[] getSupportedModes()
    {
        String[] result = new String[supportedModes.size()];
        supportedModes.toArray(result);
        return result;
    }

    /**
     * Adds a supported portlet mode to the list of supported modes.
     */
    public void addSupportedMode(String supportedMode)
    {
        this.supportedModes.add(supportedMode);
    }

    public void setSupportedProcessingEvents(String[] supportedProcessingEvents)
    {
        // Same replace semantics as setSupportedLocales: the old entries are dropped, then each
        // new entry is copied in array order.
        this.supportedProcessingEvents.clear();
        for (int i = 0; i < supportedProcessingEvents.length; i++)
        {
            this.supportedProcessingEvents.add(supportedProcessingEvents[i]);
        }
    }

    public String[] getSupportedProcessingEvents()
    {
        String[] result = new String[supportedProcessingEvents.size()];
        supportedProcessingEvents.toArray(result);
        return result;
    }

    public void addSupportedProcessingEvent(String supportedProcessingEvent)
    {
        // ArrayList accepts null, so a null event name is kept and comes back as a null entry in
        // getSupportedProcessingEvents.
        this.supportedProcessingEvents.add(supportedProcessingEvent);
    }

    public void setSupportedPublishingEvents(String[] supportedPublishingEvents)
    {
        this.supportedPublishingEvents.clear();
        for (int i = 0; i < supportedPublishingEvents.length; i++)
        {
            this.supportedPublishingEvents.add(supportedPublishingEvents[i]);
        }
    }

    public String[] getSupportedPublishingEvents()
    {
        String[] result = new String[supportedPublishingEvents.size()];
        supportedPublishingEvents.toArray(result);
        return result;
    }

    public void addSupportedPublishingEvent(String supportedPublishingEvent)
    {
        this.supportedPublishingEvents.add(supportedPublishingEvent);
    }

    public void setSupportedSharedRenderParameters(String[] supportedSharedRenderParameters)
    {
        this.supportedSharedRenderParameters.clear();
        for (int i = 0; i < supportedSharedRenderParameters.length; i++)
        {
            this.supportedSharedRenderParameters.add(supportedSharedRenderParameters[i]);
        }
    }

    public String[] getSupportedSharedRenderParameters()
    {
        String[] result = new String[supportedSharedRenderParameters.size()];
        supportedSharedRenderParameters.toArray(result);
        return result;
    }

    public void addSupportedSharedRenderParameter(String supportedSharedRenderParameter)
    {
        this.supportedSharedRenderParameters.add(supportedSharedRenderParameter);
    }

    public void setExpirationCache(long expirationTime)
    {
        // The value is stored without any unit conversion, so 3600 set here is exactly what
        // getExpirationTime returns.
        this.expTime = expirationTime;
    }

    public long getExpirationTime()
    {
        return this.expTime;
    }
    
    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    public String getKeywords()
    {
        return this.keywords;
    }

    public void setPortletClass(Class portletClass)
    {
        this.portletClass = portletClass;
    }

    public Class getPortletClass()
    {
        return this.portletClass;
    }

    public void setScope(String scope)
    {
        this.scope = scope;
    }

    public String getScope()
    {
        return this.scope;
    }

    public void setShortTitle(String sTitle)
    {
        this.shortTitle = sTitle;
    }

    public String getShortTitle()
    {
        return this.shortTitle;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setValidatorClass(Class validatorClass)
    {
        this.validatorClass = validatorClass;
    }

    public Class getValidatorClass()
    {
        return this.validatorClass;
    }

    public void setDisplayName(String lang, String dName)
    {
        // The lang argument is not consulted, so every language shares the single displayName
        // field. After setDisplayName("de", "A"), getDisplayName("fr") returns "A".
        this.displayName = dName;   
    }

    public String getDisplayName(String lang)
    {
        return this.displayName;
    }
    
    public void setDisplayName(String dName)
    {
        // Writes the same field as the language-specific overload, so whichever call ran last
        // wins.
        this.displayName = dName;
    }
    
    public String getDisplayName()
    {
        return this.displayName;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // MetaModelElement operations

    /**
     * Accepts the visitor.
     * 
     * @param visitor
     * the visitor
     */
    public void accept(MetaModelVisitor visitor)
    {
        // The element itself is visited before the visitor is passed to its children, so a visitor
        // sees this portlet before anything nested in it.
        visitor.visit(this);
        visitChildren(visitor);
    }

    public void setResourceBundleName(String portletInfoName)
    {
        this.resourceBundleName = portletInfoName;
    }

    public String getResourceBundleName()
    {
        return this.resourceBundleName;
    }




}
