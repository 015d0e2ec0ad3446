/*
 * Adapts a TagLibrary metamodel object to the JSP TagLibraryInfo API, so that a JSP translator can
 * query its tags, functions and validator. Library-level getters read straight from the metamodel.
 * getTags, getTag and getTagFile all pass through createTagInfo, which turns a Tag into a TagInfo
 * and first translates a tag file into a class when the tag has none. Functions are looked up by
 * name and described by their declaring class and a text signature built from the reflected
 * Method. The validator is created once, during construction.
 */
package com.obnefen.eas.jspc;

import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Tag;
import com.obnefen.eas.api.metamodel.TagAttribute;
import com.obnefen.eas.api.metamodel.TagFunction;
import com.obnefen.eas.api.metamodel.TagLibrary;
import com.obnefen.eas.api.metamodel.TagValidator;
import com.obnefen.eas.api.metamodel.TagVariable;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;

import org.apache.log4j.Category;

/** A TagLibraryInfo implementation that is created on the fly 
 *  from a TagLibrary metamodel object.
*/
public class TagLibraryInfoImpl extends TagLibraryInfo {

    private static final Category log = Category.getInstance(TagLibraryInfoImpl.class);

    /**
     * getTag consults this name-to-TagInfo map before building a TagInfo from the metamodel.
     */
    protected HashMap name2TagInfo = new HashMap ();

    protected TagLibrary tagLib;
    /**
     * Stays null when the library declares no validator or its class could not be instantiated.
     */
    protected TagLibraryValidator tagLibraryValidator;
    /**
     * createTagInfo needs this to compile tag files.
     */
    protected WebApplication webApp;
    
    public TagLibraryInfoImpl(WebApplication webApp, TagLibrary tagLib, String prefix, String uri)  {
        super(prefix, uri);
        this.tagLib = tagLib;
        this.webApp = webApp;
        // Must run after tagLib is assigned, because it reads the validator from the library.
        initTagLibraryValidator();
    }
    
    protected TagInfo createTagInfo(Tag tag) {
        if (log.isDebugEnabled())
            log.debug("createTagInfo, tag=" + tag);
        String tagName = tag.getName();
        // A tag file without a class is translated on first use, and the resulting class is stored
        // on the tag so later calls skip translation. A failed translation yields null, which
        // getTag and getTags pass on to their callers.
        if (tag.isTagFile() && tag.getTagClass() == null) {
            // Translate the tag to a Java class
            JspCompiler jspCompiler = new JspCompiler(webApp, null);
            Class tagClass = jspCompiler.translateTagFile(tagLib.getLocation(), tag);
            if (tagClass == null)
                return null;
            tag.setTagClass(tagClass);
        }
        String tagClassName = tag.getTagClass().getName();
        String bodyContent = tag.getBodyContent();
        String infoString = tag.getDescription();
        TagExtraInfo tei = null;
        try {
            // An instantiation failure is logged, and the tag is then built without TagExtraInfo
            // instead of aborting.
            Class teiClass = tag.getTEIClass();
            if (teiClass != null)
                tei = (TagExtraInfo) teiClass.newInstance();
        } catch(Exception ex) {
            // This should never happen: tag is invalid
            log.error("", ex);
        }
        TagAttribute[] attributes = tag.getTagAttributes();
        TagAttributeInfo[] tai = new TagAttributeInfo[attributes.length];
        for (int i = 0; i < attributes.length; i++)
            tai[i] = createAttributeInfo(attributes[i]);
        // The display name and icons come from the library, not the individual tag, so every tag
        // of one library shares them.
        String displayName = tagLib.getDisplayName();
        String smallIcon = tagLib.getSmallIcon();
        String largeIcon = tagLib.getLargeIcon();
        TagVariable[] tagvars = tag.getTagVariables();
        TagVariableInfo[] tvi = new TagVariableInfo[tagvars.length];
        for (int i = 0; i < tagvars.length; i++)
            tvi[i] = createTagVariableInfo(tagvars[i]);
        TagInfo tagInfo = 
            new TagInfo (tagName, tagClassName, bodyContent, infoString, 
                         this, tei, tai, displayName, smallIcon, largeIcon,
                         tvi, tag.isDynamicAttributesEnabled());
        // Gives the TagExtraInfo a back reference to the TagInfo it describes.
        if (tei != null)
            tei.setTagInfo(tagInfo);
        return tagInfo;
    }
    
    private TagAttributeInfo createAttributeInfo(TagAttribute tagAttribute) {
        String name = tagAttribute.getName();
        boolean required = tagAttribute.getRequired();
        boolean rtexprvalue = tagAttribute.getRTExprValue();
        boolean fragment = tagAttribute.isFragment();
        // We want the type instead of expected_type:
        String type = tagAttribute.getType().getName();
        
        return new TagAttributeInfo(name, required, type, rtexprvalue, fragment);
    }
    
    /** A TagVariableInfo instance is constructed out of the tag 
        variable meta object.
    */
    private TagVariableInfo createTagVariableInfo(TagVariable var) {
        String nameGiven = var.getName();
        String nameFromAttribute = var.getNameFromAttribute();
        String className = var.getVariableClass().getName();
        boolean declare = var.getDeclare();
        int scope = var.getScope();
        return new TagVariableInfo(nameGiven, nameFromAttribute, className, declare, scope);
    }
    
    /**
     * Creates the declared TagLibraryValidator through its no-argument constructor and hands it
     * the init parameters. Nothing is created when there is no validator or no validator class.
     */
    protected void initTagLibraryValidator() {
        TagValidator tagValidator = tagLib.getValidator();
        if (tagValidator == null)
            return;
        Class validatorClass = tagValidator.getValidatorClass();
        Map initParams = tagValidator.getInitParams();
        if (validatorClass != null) {
            try {
                tagLibraryValidator = (TagLibraryValidator) validatorClass.newInstance();
            } catch(Exception ex) {
                    // This should never happen: Validator is invalid
                log.error("", ex);
            }
        }
        // Init parameters are applied only when instantiation succeeded.
        if (tagLibraryValidator != null)
            tagLibraryValidator.setInitParameters(initParams);
    }
    
    public String getShortName() {
        return tagLib.getName();
    }

    public String getReliableURN() {
        return tagLib.getURI();
    }

    public String getInfoString() {
        return tagLib.getDescription();
    }
    
    public String getRequiredVersion() {
        return tagLib.getJSPVersion();
    }

    public TagInfo[] getTags() { 
        // Each tag goes through getTag by name, so an entry is null when its tag file could not be
        // translated.
        Tag[] tags = (Tag[]) tagLib.selectModelElements(new TypePredicate(Tag.class), new Tag[0]);
        TagInfo[] result = new TagInfo[tags.length];
        for (int i = 0; i < tags.length; i++) {
            result[i] = getTag(tags[i].getName());
        }
        return result;
    }

    public TagFileInfo[] getTagFiles() { return null;}

    public TagInfo getTag(String name) {
        // Looks in name2TagInfo first. On a miss, it finds the Tag by name and type and builds its
        // TagInfo, returning null for an unknown name.
        TagInfo ti = (TagInfo)name2TagInfo.get(name);
        if (ti == null) {
            Tag tag = (Tag) tagLib.selectModelElement(new NameTypePredicate(name, Tag.class));
            if (tag == null)
                    return null;
            ti = createTagInfo(tag);
        }
        return ti;
    }

    public TagFileInfo getTagFile(String name) {
        // The path is passed as an empty string, and the TagInfo is null if the name is unknown.
        return new TagFileInfo(name, "", getTag(name));
    }

    public FunctionInfo[] getFunctions() {
        TagFunction[] functions = 
            (TagFunction[]) tagLib.selectModelElements(new TypePredicate(TagFunction.class), 
                                                     new TagFunction[0]);
        FunctionInfo[] result = new FunctionInfo[functions.length];
        for (int i = 0; i < functions.length; i++) {
            // The class name is the declaring class of the reflected method, and the signature
            // text comes from functionSignature.
            result[i] = new FunctionInfo(functions[i].getName(),
                                         functions[i].getMethod().getDeclaringClass().getName(),
                                         functionSignature(functions[i].getMethod()));
        }
        return result;    
    }
            
    /**
     * Builds the same description as getFunctions for a single name, and returns null when no
     * function of that name exists.
     */
    public FunctionInfo getFunction(String name) {
        TagFunction func = 
            (TagFunction) tagLib.selectModelElement(new NameTypePredicate(name, TagFunction.class));
        if (func != null)
            return new FunctionInfo(func.getName(),
                                    func.getMethod().getDeclaringClass().getName(),
                                    functionSignature(func.getMethod()));
        else
            return null;
    }

    /**
     * Builds "returnType name(paramTypes)" from reflected class names. For example, int max(int a,
     * int b) gives "int max(int,int)" and String trim(String s) gives "java.lang.String
     * trim(java.lang.String)". With no parameters the parentheses stay empty.
     */
    private String functionSignature(Method method) {
        StringBuffer sb = new StringBuffer();	
        sb.append(method.getReturnType().getName());
        sb.append(" ");
        sb.append(method.getName());
        sb.append('(');
        Class[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            sb.append(parameterTypes[i].getName());
            // Commas go only between parameters, with no trailing comma and no spaces.
            if (i < parameterTypes.length - 1)
                sb.append(",");
        }
        sb.append(')');
        return sb.toString();
    }

    public TagLibraryValidator getTagLibraryValidator() { 
        return tagLibraryValidator;
    }

    /** Get the underlying tag library */
    public TagLibrary getTagLibrary() {
        return tagLib;
    }
    
}
