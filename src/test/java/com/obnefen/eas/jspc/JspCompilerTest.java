/*
 * Translates, compiles and runs pages through JspRunner over a temporary directory. write puts
 * sources under that directory, compile returns the compiled page or null with errors logged, and
 * run executes it with request parameters and returns the output. The two tag tests register a TLD
 * that must be validated, so they set a metamodel factory and a tag library loader and point
 * system properties at the install's schema and DTD directories. The other tests cover doctype
 * output from a jspx page and error reporting captured through log4j.
 */
package com.obnefen.eas.jspc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.modelbuilder.DefaultTagLibLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pages are translated, compiled and run in the small runtime of JspRunner. Pages compiled and run
 * by the web container of a booted server: web.container.WebContainerTest.
 */
class JspCompilerTest {

    /**
     * JUnit creates a fresh directory for each test, so files written by one test are not seen by
     * another.
     */
    @TempDir
    File dir;

    @Test
    void customTagsFromATldAndATagFileRun() throws Exception {
        JspRunner jsp = new JspRunner(dir);
        // Only the tests that use a TLD set the factory and loader; the jspx and error tests run
        // without them.
        jsp.webApp.setMetaModelFactory(new DefaultMetaModelFactory());
        jsp.webApp.setTagLibLoader(new DefaultTagLibLoader());
        // The TLD is validated against its schema, which is read from the install tree.
        System.setProperty("obnefen.xsd.dir", new File("install/lib/xsd").getAbsolutePath());
        // System properties are JVM-wide and stay set after this test ends.
        System.setProperty("obnefen.dtd.dir", new File("install/lib/dtd").getAbsolutePath());
        // The TLD declares hello (HelloTag, attribute name), upper (UpperTag, attribute times) and
        // the EL function up, mapped to HelloTag.up.
        jsp.write("WEB-INF/t.tld", "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee web-jsptaglibrary_2_0.xsd\" version=\"2.0\">"
            + "<tlib-version>1.0</tlib-version><short-name>t</short-name>"
            + "<tag><name>hello</name><tag-class>com.obnefen.eas.jspc.HelloTag</tag-class><body-content>scriptless</body-content>"
            + "<attribute><name>name</name><rtexprvalue>true</rtexprvalue></attribute></tag>"
            + "<tag><name>upper</name><tag-class>com.obnefen.eas.jspc.UpperTag</tag-class><body-content>JSP</body-content>"
            + "<attribute><name>times</name><rtexprvalue>true</rtexprvalue></attribute></tag>"
            + "<function><name>up</name><function-class>com.obnefen.eas.jspc.HelloTag</function-class>"
            + "<function-signature>java.lang.String up(java.lang.String)</function-signature></function></taglib>");
        // The tag file requires who, and jsp:doBody writes the body given at the call site.
        jsp.write("WEB-INF/tags/greet.tag", "<%@ attribute name=\"who\" required=\"true\" %>Hi ${who}<jsp:doBody/>!");
        jsp.write("tags.jsp", "<%@ taglib prefix=\"t\" uri=\"/WEB-INF/t.tld\" %><%@ taglib prefix=\"g\" tagdir=\"/WEB-INF/tags\" %>"
            + "${t:up(param.who)} <t:hello name=\"${param.who}\">${1 + 1}</t:hello> <t:upper times=\"2\">a<%= 1 %></t:upper> "
            + "<g:greet who=\"Bo\"/> <g:greet who=\"Cy\">, ${param.who}</g:greet>");
        // Traced with who=Al: t:up gives AL; hello writes "[hello Al:", then its body 1 + 1 = 2,
        // then "]"; upper with times 2 and body a1 is expected to give A1A1; greet Bo with no body
        // gives "Hi Bo!", and greet Cy with body ", Al" gives "Hi Cy, Al!".
        assertEquals("AL [hello Al:2] A1A1 Hi Bo! Hi Cy, Al!", jsp.run(jsp.compile("tags.jsp"), Collections.singletonMap("who", "Al")));
    }

    @Test
    void aSimpleTagBodyDeclaresTheTagsScriptingVariables() throws Exception {
        JspRunner jsp = new JspRunner(dir);
        jsp.webApp.setMetaModelFactory(new DefaultMetaModelFactory());
        jsp.webApp.setTagLibLoader(new DefaultTagLibLoader());
        System.setProperty("obnefen.xsd.dir", new File("install/lib/xsd").getAbsolutePath());
        System.setProperty("obnefen.dtd.dir", new File("install/lib/dtd").getAbsolutePath());
        // v is declared AT_BEGIN, so it stays visible after the tag; n is NESTED, so it is visible
        // only inside the body.
        jsp.write("WEB-INF/v.tld", "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee web-jsptaglibrary_2_0.xsd\" version=\"2.0\">"
            + "<tlib-version>1.0</tlib-version><short-name>v</short-name>"
            + "<tag><name>hello</name><tag-class>com.obnefen.eas.jspc.HelloTag</tag-class><body-content>scriptless</body-content>"
            + "<variable><name-given>v</name-given><scope>AT_BEGIN</scope></variable>"
            + "<variable><name-given>n</name-given><scope>NESTED</scope></variable>"
            + "<attribute><name>name</name><rtexprvalue>true</rtexprvalue></attribute></tag></taglib>");
        // The expression after the closing tag compiles only because v is declared from the tag's
        // start onward.
        jsp.write("v.jsp", "<%@ taglib prefix=\"v\" uri=\"/WEB-INF/v.tld\" %><v:hello name=\"x\">b</v:hello><%= v %>");
        // HelloTag never sets v, so the expression prints null.
        assertEquals("[hello x:b]null", jsp.run(jsp.compile("v.jsp"), Collections.EMPTY_MAP));
    }

    @Test
    void aDoctypeWithQuotedIdentifiersIsWritten() throws Exception {
        JspRunner jsp = new JspRunner(dir);
        // The doctype-system value contains &quot; entities, so the identifier itself arrives
        // wrapped in quotes.
        jsp.write("d.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\"><jsp:output omit-xml-declaration=\"true\""
            + " doctype-root-element=\"html\" doctype-system=\"&quot;x.dtd&quot;\"/><html>hi</html></jsp:root>");
        // The expected output holds the identifier in a single pair of double quotes, followed by
        // a newline and then the html element.
        assertEquals("<!DOCTYPE html SYSTEM \"x.dtd\">\n<html>hi</html>",
            jsp.run(jsp.compile("d.jspx"), Collections.EMPTY_MAP));
    }

    @Test
    void syntaxErrorsAreReported() throws Exception {
        JspRunner jsp = new JspRunner(dir);
        jsp.write("bad.jsp", "<html>\n<% int x = 1;\n</html>");
        // This page translates, but the generated Java fails to compile.
        jsp.write("bad2.jsp", "<%= 1 + %>");
        final List errors = new ArrayList();
        // Keeps the rendered messages of events at ERROR level or above.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
                    errors.add(event.getRenderedMessage());
                }
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // Attached to the com.obnefen.eas category so that events logged under its child loggers
        // also reach this appender.
        Category.getInstance("com.obnefen.eas").addAppender(appender);
        try {
            assertNull(jsp.compile("bad.jsp"));
            assertTrue(errors.toString().indexOf("Unterminated scriptlet starting at bad.jsp:2") != -1, errors.toString());
            // Cleared so that the next check sees only the errors from bad2.jsp.
            errors.clear();
            assertNull(jsp.compile("bad2.jsp"));
            assertTrue(errors.toString().indexOf("illegal start of expression") != -1, errors.toString());
        } finally {
            // Removed in finally so the appender does not stay attached for later tests.
            Category.getInstance("com.obnefen.eas").removeAppender(appender);
        }
    }
}
