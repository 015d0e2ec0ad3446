/*
 * Gives archive converters the shared steps of turning an XML descriptor into a stored application
 * configuration, while subclasses decide which archives they handle and how to process them.
 * parseDocument builds a JDOM tree with a SAX parser whose validation follows xmlValidate.
 * parseAndTransformDocument passes that tree through an XSLT file from the install directory's
 * lib/xml folder and stamps a fixed doctype on the output. storeObnefenDescriptorInArchive writes
 * the result into the archive. Parse and transform failures are logged and come back as null,
 * while a failed store raises a RuntimeException.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.util.EASEntityResolver;
import com.obnefen.eas.util.Util;
import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.DefaultJDOMFactory;
import org.jdom.JDOMFactory;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Base for converters that parse an archive descriptor, rewrite it with an XSLT stylesheet and
 * store the result as META-INF/obnefen-app-conf.xml.
 */
public abstract class AbstractStylesheetConverter implements ArchiveConverter
{
     // Logging (Log4J)
    private final static Category log = Category.getInstance(AbstractStylesheetConverter.class.getName());

    /**
     * When false, the SAX parser skips DTD validation; subclasses set it before calling
     * parseDocument.
     */
    protected boolean xmlValidate = false;
    /**
     * Reassigned by each call to storeObnefenDescriptorInArchive and closed before that call
     * returns.
     */
    protected PrintWriter out;

    public abstract String getName();

    public abstract boolean detect(DirHandle archive);

    public abstract void process(DirHandle archive);

    protected Document parseDocument(InputStream xmlDesc)
    {
        // Parse problems go to the log through this handler, labelled with a fixed name rather
        // than the stream's source.
        final DOMErrorHandler	errorHandler =
            new DOMErrorHandler("obnefen descriptor");

        try
        {
            // Set the locale to English before parsing
            if(!Locale.ENGLISH.equals(Locale.getDefault()))
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Changing locale from " + Locale.getDefault() + " to " + Locale.ENGLISH);
                }
                // Locale.setDefault changes the default for the whole JVM, so later
                // locale-sensitive code in the process also sees English.
                Locale.setDefault(Locale.ENGLISH);

            }
            // Create the SAX parser
            final SAXBuilder	docBuilder = new SAXBuilder(null);
            // Validation is switched on the builder; with it on, validity errors are passed to
            // errorHandler.error and logged there.
            if(!xmlValidate)
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Running without XML validation " + this);
                }
                docBuilder.setValidation(false);
            }
            else
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Running with XML validation " + this);
                }
                docBuilder.setValidation(true);
            }
            // The resolver is consulted for every external entity the parser has to look up, such
            // as a declared DTD.
            docBuilder.setEntityResolver(new EASEntityResolver());
            docBuilder.setErrorHandler(errorHandler);

            // Read the obnefen file
            final Document	doc = docBuilder.build(xmlDesc);

            return doc;
        }
        catch (final Exception ex)
        {
            // Any failure, including I/O and JDOM errors, is logged and the caller gets null.
            log.error("parseDocument", ex);
        }
        return null;
    }

    protected Document parseAndTransformDocument(InputStream xmlDesc, String stylesheetFile)
    {
        try
        {
            Document doc = parseDocument(xmlDesc);
            log.debug("Install dir: " + System.getProperty("obnefen.install.dir"));
            // The stylesheet path is the directory Util.getFile gives for obnefen.install.dir plus
            // lib/xml/<stylesheetFile>, built with the platform separator.
            Document result = transformDocument(doc, new File(Util.getFile("obnefen.install.dir"), "lib" + File.separator + "xml" + File.separator + stylesheetFile));
            if (log.isDebugEnabled())
            {
                log.debug("Result: " + result);
            }
            JDOMFactory jdomFactory = new DefaultJDOMFactory();
            // This replaces any doctype the stylesheet produced, so a stored result declares the
            // obnefen-app-conf DTD.
            result.setDocType(jdomFactory.docType("obnefen-app-conf", "-//Obnefen Technologies//DTD Obnefen Application Descriptor1.0//EN", "http://obnefen.com/j2ee/dtds/obnefen-app-conf_1_0.dtd"));
            return result;
        }
        catch (Exception ex)
        {
            log.error("parseDocument", ex);
        }
        return null;
    }

    /**
     * Runs the stylesheet over the JDOM tree and collects the output as a new JDOM document; a new
     * factory and transformer are built on each call, and a TransformerException is logged and
     * yields null.
     */
    protected Document transformDocument(Document in, File stylesheet) throws JDOMException
    {
        try
        {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer(new StreamSource(stylesheet));
            JDOMResult jdomResult = new JDOMResult();
            transformer.transform(new JDOMSource(in), jdomResult);
            return jdomResult.getDocument();
        }
        catch (TransformerException ex)
        {
            log.error("XSLT Transformation failed", ex);
            return null;
        }
    }

    protected void storeObnefenDescriptorInArchive(Document doc, DirHandle archive)
    {
        // Raw format with a one-space indent string for nested elements.
        final XMLOutputter	xmlOutputter = new XMLOutputter(Format.getRawFormat().setIndent(" "));

        try
        {
            // The path is relative to the archive root, so the descriptor is always written under
            // META-INF.
            out = new PrintWriter(archive.createFile("META-INF/obnefen-app-conf.xml").getOutputStream());
            // PrintWriter does not throw on write errors, so its error state is checked after writing.
            out.write(xmlOutputter.outputString(doc));
            if (out.checkError())
            {
                throw new IOException("Writing META-INF/obnefen-app-conf.xml failed");
            }
        }
        catch (final Exception ex)
        {
            // Errors are logged and rethrown unchecked, so the caller's conversion stops instead
            // of carrying on without a stored descriptor.
            log.error("process", ex);
            throw new RuntimeException("Storing META-INF/obnefen-app-conf.xml failed", ex);
        }
        finally
        {
            // Closes the writer whether or not writing succeeded.
            if (out != null)
            {
                out.close();
            }
        }
    }


    /**
     * Sends SAX errors, fatal errors and warnings to the class log; none of its methods rethrows
     * the exception it receives.
     */
    class DOMErrorHandler implements ErrorHandler
    {
        String	filename;

        public DOMErrorHandler(final String file)
        {
            this.filename = file;
        }

        public void error(final SAXParseException ex)
        {
            log.error("Parse error "+filename+", line "+ex.getLineNumber()+
                (ex.getColumnNumber()==-1 ? "" :
                    (", column "+ex.getColumnNumber()))+": "+ex.getMessage());
        }

        public void fatalError(final SAXParseException ex)
        {
            log.error("Fatal parse error "+filename+", line "+ex.getLineNumber()+
                (ex.getColumnNumber()==-1 ? "" : (", column "+ex.getColumnNumber()))+": "+ex.getMessage());
        }

        public void warning(final SAXParseException ex)
        {
            log.warn("Parse warning "+filename+", line "+ex.getLineNumber()+
                (ex.getColumnNumber()==-1 ? "" : (", column "+ex.getColumnNumber()))+": "+ex.getMessage());
        }
    }
}
