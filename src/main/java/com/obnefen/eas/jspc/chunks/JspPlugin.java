/*
 * Emits Java code that writes an applet or bean embedding. It produces an OBJECT element with
 * PARAM children and, inside a COMMENT, an EMBED element carrying the same settings as attributes.
 * The fallback chunks' output goes inside NOEMBED. Attributes come from the tag's map through
 * getAttribute, which applies defaults and rejects runtime expressions where they are not allowed.
 * Only width, height and param values go through parseAttributeValue and become runtime
 * expressions. addContent collects the fallback chunks that generate replays in order.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;
import com.obnefen.eas.jspc.JSPCompileException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

public class JspPlugin
        extends ChunkBase
{
    static Category log = Category.getInstance(JspPlugin.class.getName());

    static Set validAttributes;

    Map attributes;
    Map params;
    /**
     * Chunks added through addContent, emitted in insertion order inside NOEMBED.
     */
    ArrayList fallbackContents = new ArrayList();
    Map taglibs;

    /**
     * Compared by reference in getAttribute, so only this exact constant marks an attribute as
     * required; an equal string from elsewhere counts as an ordinary default.
     */
    static final String MANDATORY = "_mandatory_attribute";

    static
    {
        validAttributes = new HashSet();

        validAttributes.add("type");
        validAttributes.add("code");
        validAttributes.add("codebase");
        validAttributes.add("align");
        validAttributes.add("archive");
        validAttributes.add("height");
        validAttributes.add("hspace");
        validAttributes.add("jreversion");
        validAttributes.add("name");
        validAttributes.add("vspace");
        validAttributes.add("title");
        validAttributes.add("width");
        validAttributes.add("nspluginurl");
        validAttributes.add("iepluginurl");
        validAttributes.add("mayscript");
    }

    public JspPlugin
            (FormattingPrintWriter out, Map attributes, Map params, Map taglibs)
    {
        super(out);
        this.attributes = attributes;
        this.params = params;
        this.taglibs = taglibs;
    }


    public void generate (boolean ignoreEL)
    {
        // A missing type, code or codebase throws JSPCompileException before any code is printed.
        // A runtime-expression value for them is logged and also throws.
        String type    = getAttribute("type"    , MANDATORY, false);
        String code    = getAttribute("code"    , MANDATORY, false);
        String codebase= getAttribute("codebase", MANDATORY, false);

        // The outer braces wrap all generated statements in one block.
        println("{");
        incr();
        // Text printed here is the body of a Java string literal, so \\\" becomes \" in the
        // generated source and a plain quote in the HTML output.
        print("out.println(\"<OBJECT classid=\\\"");
        print(getIEClassId() + "\\\"");

        String name = getAttribute("name", null, false);
        if (name != null)
        {
            print(" name=\\\"");
            print(name);
            print("\\\"");
        }

        // Called once for OBJECT and once for EMBED, so width and height expressions are emitted,
        // and evaluated at runtime, twice.
        generateFormatting(ignoreEL);

        print(" codebase=\\\"");
        // An iepluginurl attribute overrides the default from getIEPluginUrl, which subclasses can
        // override.
        print(getAttribute("iepluginurl", getIEPluginUrl(), false));
        println("\\\">\");");

        print("out.println(\"<PARAM name=\\\"java_code\\\"");
        // code and codebase are pasted as static text, since getAttribute was called with
        // runtimeOk false for them.
        println(" value=\\\"" + code + "\\\">\");");

        print("out.println(\"<PARAM name=\\\"java_codebase\\\"");
        println(" value=\\\"" + codebase + "\\\">\");");

        String archive = getAttribute("archive", null, false);
        if (archive != null)
        {
            print("out.println (\"<PARAM name=\\\"java_archive\\\"");
            println(" value=\\\"" + archive + "\\\">\");");
        }

        print("out.println (\"<PARAM name=\\\"type\\\" value=\\\"");
        // type picks the MIME prefix; with jreversion defaulting to "1.2" an applet yields
        // value="application/x-java-applet;version=1.2".
        if (type.equals("applet")) {
            print("application/x-java-applet;");
        } else if (type.equals("bean")) {
            print("application/x-java-bean;");
        } else {
            log.error("Type: " + type + " is invalid");
        }

        // jreversion also rejects runtime expressions and falls back to "1.2" when absent or
        // rejected.
        String jreversion = getAttribute("jreversion", "1.2", false);
        print("version=" + jreversion);

        println("\\\">\");");

        // Params go into OBJECT as PARAM elements here, and into EMBED as attributes further down,
        // each built from its parsed value.
        generateIEParameters(ignoreEL);

        println("out.println (\"<COMMENT>\");");
        print("out.print(\"<EMBED type=\\\"");
        if (type.equals("applet")) {
            print("application/x-java-applet;");
        } else if (type.equals("bean")) {
            print("application/x-java-bean;");
        } else {
            log.error("Type: " + type + " is invalid");
        }

        if (jreversion != null) {
            print("version=" + jreversion);
        }
        print("\\\"");

        if (name != null) {
            print(" name=\\\"");
            print(name);
            print("\\\"");
        }

        generateFormatting(ignoreEL);

        print(" pluginspage=\\\"");
        print(getAttribute("nspluginurl", getNSPluginUrl(), false));
        print("\\\" ");

        print("java_code=\\\"" + code + "\\\" ");

        if (codebase != null)
            print("java_codebase=\\\"" + codebase + "\\\" ");

        if (archive != null)
            print("java_archive=\\\"" + archive + "\\\" ");

        generateNSParameters(ignoreEL);

        // Closes the out.print literal opened at the EMBED line; the closing '>' is written
        // separately so fallback output comes after it.
        println("\");");

        println("out.println (\">\");");
        println("out.println (\"<NOEMBED>\");");

        // Fallback chunks emit their own statements between the NOEMBED opening and closing
        // writes.
        for (Iterator fallback = fallbackContents.iterator(); fallback.hasNext(); )
        {
            Chunk chunk = (Chunk) fallback.next();
            chunk.generate(ignoreEL);
        }

        // Closing tags are written in reverse order of opening: NOEMBED and EMBED, then COMMENT,
        // then OBJECT.
        println("out.println (\"</NOEMBED></EMBED>\");");
        println("out.println (\"</COMMENT>\");");
        println("out.println (\"</OBJECT>\");");

        decr();
        println("}");
    }

    /**
     * If the attribute is missing, this returns defaultVal, or throws when defaultVal is
     * MANDATORY. When runtimeOk is false, a value starting with "${" or "<%" is logged and
     * defaultVal is returned instead, or an exception is thrown when defaultVal is MANDATORY.
     */
    protected String getAttribute (String name, String defaultVal, boolean runtimeOk)
    {
        String val = (String) attributes.get(name);
        if (val == null)
        {
            if (defaultVal == MANDATORY)
            {
                log.error("Attribute \"" + name + "\" must be specified for jsp:plugin");
                throw new JSPCompileException();
            }
            else
                return defaultVal;
        }
        else if (!runtimeOk && (val.startsWith("${") || val.startsWith("<%")))
        {
            log.error("jsp:plugin attribute \"" + name + "\" does not accept runtime expression values");
            if (defaultVal == MANDATORY)
                throw new JSPCompileException();
            return defaultVal;
        }
        else
            return val;
    }

    /**
     * Shared by the OBJECT and EMBED paths; each attribute is printed only when present, preceded
     * by a space, in the order width, height, hspace, vspace, align.
     */
    protected void generateFormatting (boolean ignoreEL)
    {
        // width and height may be runtime values. Each is parsed into an expression spliced into
        // the literal, so width gives ` width=\"" + EXPR + "\"` in the generated code.
        String width = getAttribute("width", null, true);
        if (width != null)
        {
            width = this.parseAttributeValue(width, ignoreEL, true, true, String.class, taglibs, null);
        }

        String height = getAttribute("height", null, true);
        if (height != null)
        {
            height = this.parseAttributeValue(height, ignoreEL, true, true, String.class, taglibs, null);
        }

        // hspace, vspace and align are called with runtimeOk false and are pasted as static text.
        String hspace  = getAttribute("hspace", null, false);
        String vspace  = getAttribute("vspace", null, false);
        String align   = getAttribute("align",  null, false);

        if (width != null) {
            print(" width=\\\"\" + " + width + " + \"\\\""); }

        if (height != null) {
            print(" height=\\\"\" + " + height + " + \"\\\""); }

        if (hspace != null) {
            print(" hspace=\\\"" + hspace + "\\\"");}

        if (vspace != null) {
            print(" vspace=\\\"" + vspace + "\\\""); }

        if (align != null) {
            print(" align=\\\"" + align + "\\\""); }
    }

    /**
     * Returns false and logs when the value is null or starts with "${" or "<%"; otherwise true.
     */
    boolean isValidStaticAttribute(String value)
    {
        if ((value == null) || value.startsWith ("${") || value.startsWith("<%")) {
            log.error("jsp:plugin attribute \"" + value + "\" does not accept runtime expression values");
            return false;
        } else
            return true;
    }

    /**
     * For each param, emits one out.println of a PARAM element whose value is a runtime expression
     * spliced into the literal.
     */
    protected void generateIEParameters (boolean ignoreEL)
    {
        String key = null;
        String value = null;

        if (params != null)
        {
            for (Iterator itor = params.keySet().iterator(); itor.hasNext();)
            {
                key = (String) itor.next();
                value = (String) params.get(key);
                value = this.parseAttributeValue(value, ignoreEL, true, true, String.class, taglibs, null);

                print("out.println(\"<PARAM name=\\\"");
                // Param names object and type, in any letter case, are written as java_object and
                // java_type, keeping them apart from the type PARAM printed earlier.
                if (key.equalsIgnoreCase("object")) {
                    print("java_object");
                } else if (key.equalsIgnoreCase("type")) {
                    print("java_type");
                } else
                    print(key);

                println("\\\" value=\\\"\" + " + value + " + \"\\\">\");");
            }
        }
    }

    /**
     * Prints each param as an attribute inside the open EMBED literal, adding no statements of its
     * own.
     */
    protected void generateNSParameters (boolean ignoreEL)
    {
        String key = null;
        String value = null;

        if (params != null)
        {
            for (Iterator itor = params.keySet (). iterator (); itor.hasNext();)
            {
                key = (String) itor.next();
                value = (String) params.get(key);
                value = this.parseAttributeValue(value, ignoreEL, true, true, String.class, taglibs, null);
                // Names are printed as given here, so key color with parsed value X gives
                // color=\"" + X + "\" followed by a space.
                print("" + key + "=\\\"\" + " + value + " + \"\\\" ");
            }
        }
    }

    /**
     * Fixed value placed in OBJECT's classid; subclasses may override it.
     */
    protected String getIEClassId ()
    {
        return "clsid:8AD9C840-044E-11D1-B3E9-00805F499D93";
    }

    /**
     * Default codebase for OBJECT when no iepluginurl attribute is given.
     */
    protected String getIEPluginUrl ()
    {
        return "http://java.sun.com/products/plugin/1.2.2/jinstall-1_2_2-win.cab#Version=1,2,2,0";
    }

    protected String getNSPluginUrl ()
    {
        // Default pluginspage for EMBED when no nspluginurl attribute is given.
        return "http://java.sun.com/products/plugin/";
    }

    public void addContent (Chunk chunk)
    {
        fallbackContents.add(chunk);
    }
}
