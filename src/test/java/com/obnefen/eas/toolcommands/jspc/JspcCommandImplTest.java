/*
 * Tests the JSP compile command by writing a page into a temporary directory, aiming a
 * JspcCommandImpl at it with a stage and an output path, and checking which files execute leaves
 * behind. The helper builds and validates each command, so the tests only call execute and then
 * look at the directory.
 */
package com.obnefen.eas.toolcommands.jspc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.util.Log4jManagementCommandLog;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Category;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JspcCommandImplTest {

    @TempDir
    File dir;

    /**
     * Each call overwrites page.jsp, so the page a command compiles is the one given to its own
     * call, as long as it runs before the next call.
     */
    JspcCommandImpl jspc(String page, String stage, String output) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, "page.jsp"));
        out.write(page.getBytes("UTF-8"));
        out.close();
        JspcCommandImpl jspc = new JspcCommandImpl();
        jspc.setManagementCommandLog(new Log4jManagementCommandLog(Category.getInstance(JspcCommandImplTest.class)));
        jspc.setInputFile(new File(dir, "page.jsp").getPath());
        jspc.setStage(stage);
        jspc.setOutputFile(new File(dir, output).getPath());
        assertTrue(jspc.validate());
        return jspc;
    }

    @Test
    void writesTheServletSourceAndClassAndTheXmlView() throws Exception {
        // The class stage leaves both the generated servlet source and its compiled class beside
        // the named output.
        jspc("<% int n = 2; %>n=<%= n %> ${n}", "class", "out/Page.class").execute();
        assertTrue(new File(dir, "out/Page.java").isFile());
        assertTrue(new File(dir, "out/Page.class").isFile());
        jspc("<% int n = 2; %>n=<%= n %>", "xml", "xml/Page.xml").execute();
        assertTrue(new File(dir, "xml/Page.xml").isFile());
        // The xml stage writes only the XML view; no servlet source appears next to it.
        assertTrue(!new File(dir, "xml/Page.java").exists());
    }

    @Test
    void aPageWithASyntaxErrorFails() throws Exception {
        // The useBean tag is opened but never closed, so execute must throw.
        JspcCommandImpl jspc = jspc("<jsp:useBean id=\"b\" class=\"java.util.Date\">", "java", "out/Bad.java");
        assertThrows(Exception.class, () -> jspc.execute());
    }
}
