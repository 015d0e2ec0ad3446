/*
 * Emits Java code that invokes a fragment through a getter named after it. The output is captured
 * into a page-context attribute named by var, as a String, or by varReader, as a StringReader, in
 * the given scope. Otherwise it is written with invoke(null). var wins when both are set.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;
import com.obnefen.util.StringUtil;

import javax.servlet.jsp.PageContext;

/**
 * Invokes a JspFragment.
 *
 */
public class JspInvoke
        extends ChunkBase
{
    protected String fragment;
    protected String var;
    protected String varReader;
    /**
     * Compared against the four PageContext scope constants to pick the name printed into
     * setAttribute.
     */
    protected int scope;

    public JspInvoke (FormattingPrintWriter out, String fragment,
                      String var, String varReader, int scope) {
        super(out);

        this.fragment  = fragment;
        this.var       = var;
        this.varReader = varReader;
        this.scope     = scope;
    }

    public void generate (boolean ignoreEL) {
        // The getter name is built from the fragment name, so the generated class must expose a
        // matching getter.
        String invokeGetter = "get" + StringUtil.capitalize(fragment) + "()";
        // A fragment that was not given produces no output.
        String invokeCall = "if (" + invokeGetter + " != null) " + invokeGetter;

        // A scope matching none of the four constants leaves scopeName null; it is only used in
        // the var and varReader branches.
        String scopeName = null;
        if (scope == PageContext.PAGE_SCOPE) {
            scopeName = "PageContext.PAGE_SCOPE";
        } else if (scope == PageContext.REQUEST_SCOPE) {
            scopeName = "PageContext.REQUEST_SCOPE";
        } else if (scope == PageContext.SESSION_SCOPE) {
            scopeName = "PageContext.SESSION_SCOPE";
        } else if (scope == PageContext.APPLICATION_SCOPE) {
            scopeName = "PageContext.APPLICATION_SCOPE";
        }

        if (var != null) {
            // The braces scope _jspTempWriter, so several invokes in one generated method do not
            // redeclare the same local.
            println("{");
            incr();
            println("StringWriter _jspTempWriter = new StringWriter();");
            // The emitted if guards only the invoke statement; when the getter returns null,
            // setAttribute still runs and stores an empty string.
            print(invokeCall);
            println(".invoke(_jspTempWriter);");
            print("pageContext.setAttribute(\"");
            print(var);
            print("\", _jspTempWriter.toString(), ");
            print(scopeName);
            println(");");
            decr();
            println("}");
        } else if (varReader != null) {
            println("{");
            incr();
            // Same capture as the var branch; only the stored value is wrapped in a StringReader.
            println("StringWriter _jspTempWriter = new StringWriter();");
            print(invokeCall);
            println(".invoke(_jspTempWriter);");
            print("pageContext.setAttribute(\"");
            print(varReader);
            print("\", new StringReader(_jspTempWriter.toString()), ");
            print(scopeName);
            println(");");
            decr();
            println("}");
        } else {
            print(invokeCall);
            // Under the JSP fragment API, invoke(null) writes the fragment output to the current
            // JspWriter.
            println(".invoke(null);");
        }
    }
}
