package com.obnefen.eas.jspc;

import com.obnefen.eas.api.metamodel.WebApplication;

import java.util.Map;
import java.util.Set;

/**
 * JspGenerator is an interface for components which can generate program
 * code for a JSP page.
 */
public interface JspGenerator {
    
    /**
     * Generate code for the page.
     */
    public void generate();
    
    /**
     * Called when adding a taglib definition to the page.
     * 
     * @param uri     the taglib URI
     * @param prefix  the prefix to use for this taglib (prefix:name)
     * @param location the location of the TLD file
     * 
     * @return the tag library info
     */
    public TagLibraryInfoImpl addTagLibrary(String uri,
	String prefix, String location);
    
    /**
     * Called when adding a tag to the page.
     * 
     * @param name
     * 
     * @param prefix
     * 
     * @param props  the tag attributes
     */
    public void addTag(String name, String prefix, Map props);
    
    /** Pop a level */
    public void endChunk();
    
    /**
     * Called when adding a bean to the page.
     * 
     * @param attrs      the bean attributes
     */
    public void addBean(Map attrs);
    
    /**
     * Called when adding a &lt;jsp:setProperty&gt; element.
     * 
     * @param props      a Map containing attributes for the set
     * action.
     * 
     * @see #addTag
     */
    public void addSetProperty(Map props);
    
    /** Called when adding a &lt;jsp:getProperty&gt; element.
     * 
     * @param props      a Map containing attributes for the get
     * action.
     * 
     * @see #addTag
     */
    public void addGetProperty(Map props);
    
    /** Add scriptlet code */
    public void addScriptlet(String code);
    
    /** Call when adding an expression. */
    public void addExpression(String code);
    
    /** Called when adding text to the page.
     * 
     * @param kind  the kind of text
     * 
     */
    public void addText(String text, int kind);
    
    /** Called when adding a declaration to the page. */
    public void addDeclaration(String code);
    
    /** Called when adding include action to the page. */
    public void addJspInclude(Map props, Map params);
    
    /** Called when adding forward action to the page. */
    public void addJspForward(Map props, Map params);
    
    /** Called when adding plugin action to the page. */
    public void addJspPlugin(Map props, Map paramVector);
    
    /** Hook method for page directives. */
    public void handlePageDirective(String k, String code);
    
    /** Hook method for tag file directives. */
    public void handleTagDirective(String k, String code);
    
    /**
     * Set the page language
     * 
     * @param lang
     */
    public void setPageLanguage(String lang);
    
    /**
     * Set the page extends.
     */
    public void setPageExtends(String s);
    
    /** Set the page imports. */
    public void setPageImport(String s);
    
    /** Set the page session. */
    public void setPageSession(String session);
    
    /** Set the page buffer. */
    public void setPageBuffer(String buffer);
    
    /** Set page buffer autoFlush. */
    public void setPageAutoFlush(String autoFlush);
    
    /** Set page isThreadSafe. */
    public void setPageIsThreadSafe(String isThreadSafe);
    
    /** Set page info. */
    public void setPageInfo(String pageInfo);
    
    /** Sets the page error page. */
    public void setPageErrorPage(String errorPage);
    
    /** Sets the page content type. */
    public void setPageContentType(String contentType);
    
    /** Sets whether the page is an error page. */
    public void setPageIsErrorPage(String isErrorPage);
    
    /** Get the web-application */
    public WebApplication getWebApp();
    
    /**
     * Get the JSP filename.
     * 
     * @return  the name of the JSP file.
     */
    public String getJspFilename();

    /**
     * Static-include tracking: a single file can be added, or the whole set replaced and read
     * back.
     */
    public void addStaticIncludedFile(String file);
    
    public void setStaticIncludedFiles(Set files);
    
    public Set getStaticIncludedFiles();
    
    /**
     * Takes a plain boolean, unlike the page setters, which receive directive values as Strings.
     */
    public void setIntrospectBeans(boolean b);

    public Map getTaglibs();
    
    /**
     * Like the other page and tag setters, this receives the directive value as a String, not a
     * parsed value.
     */
    public void setPageIsELIgnored(String value);
    
    public void setPageEncoding(String value);

    public void setTagBodyContent(String value);
    
    public void setTagDynamicAttributes(String value);
    
    public void setTagDisplayName(String value);
    
    public void setTagSmallIcon(String value);
    
    public void setTagLargeIcon(String value);
    
    public void setTagDescription(String value);
    
    public void setTagExample(String value);
    
    /**
     * Flags and type for one declared tag attribute. Description is free text.
     */
    public void addTagAttribute(String name, boolean required,
        boolean rtExpressionValue, boolean fragment, String type,
        String description);
    
    /**
     * Declares one tag variable. Declare and scope are passed as Strings, synchronize as a
     * boolean.
     */
    public void addTagVariable(String name, String alias, String className,
        String declare, boolean synchronize, String scope, String description);
    
    /**
     * Begin is the only numeric argument; the other invoke settings are Strings.
     */
    public void addInvoke(String name, String scope, String value, int begin);
    
    public void addElement(String string, Map ht);
    
    /**
     * The boolean chooses whether an XML declaration is written.
     */
    public void outputXmlDeclaration(boolean b);
    
    /**
     * Takes the three DOCTYPE parts separately: root name, public id and system id.
     */
    public void setDoctype(String rootName, String publicId, String systemId);
}
