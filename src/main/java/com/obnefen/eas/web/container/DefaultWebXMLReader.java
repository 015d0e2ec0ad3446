/*
 * Reads a web application descriptor with a validating JDOM builder and passes its session
 * timeout, mime mappings and welcome file lists to handler methods. One of the init overloads must
 * run before parse, which uses the file and builder they store. The no-argument form points at
 * default-web.xml in the configured directory. During validation the nested resolver serves the
 * web-app 2.3 DTD from a local file.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Reader of the default-web.xml file. */
 public class DefaultWebXMLReader {

	final static String FILE_NAME = "default-web.xml";

    static Category log = Category.getInstance(DefaultWebXMLReader.class.getName());

    final static String DEFAULT_SAX_DRIVER_CLASS = null;

    File xmlFile;
    SAXBuilder builder;



    DefaultWebXMLReader()
	{

	}

	public void init()
	    {
		// The directory comes from Util under the key CONFIG_DIR.
		File configDir = Util.getFile( "CONFIG_DIR" );
		init( new File( configDir, FILE_NAME ) );
	    }

	public void init( final File xmlFile )
	    {
		init( xmlFile, DEFAULT_SAX_DRIVER_CLASS );
	    }

	public void init( final File xmlFile, final String saxDriverClass )
	    {
		this.xmlFile = xmlFile;
		this.builder   = new SAXBuilder( saxDriverClass );
		// With validation on, a descriptor that does not match its DTD makes parse throw.
		this.builder.setValidation( true );
		this.builder.setEntityResolver( new MyResolver() );
	    }

    public class MyResolver implements EntityResolver
        {
	    public MyResolver()
		{

		}

	    /**
	     * Matches on either the system id or the public id; returning null lets the parser resolve
	     * any other entity itself.
	     */
	    public InputSource resolveEntity( final String publicId, final String systemId )
		throws java.io.IOException
		{
		    // Serve the web-app 2.3 DTD from a local copy
		    if( systemId.equals( "http://java.sun.com/dtd/web-app_2_3.dtd" ) ||
			"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN".equals( publicId ) )
			{
			    File localDTD = Util.getFile( "WEB_APP_2_3_DTD" );
			    return new InputSource( new BufferedReader( new FileReader( localDTD ) ) );
			}
		    else
			{
			    return null;
			}
		}
        }

	/**
	 * Read the configuration file.
	 */
	public void parse() throws Exception
	    {
		final Document doc = builder.build( xmlFile );
		final Element root = doc.getRootElement();

		final Element sessconfig = root.getChild( "session-config" );
		if( sessconfig!=null )
		    {
			// Both elements are optional; the handler runs only when session-timeout has text,
			// which it receives trimmed.
			final String timeout = sessconfig.getChildTextTrim( "session-timeout" );
			if( timeout != null )
			    handleSessionTimeout( timeout );
		    }

		// mime-mappings
		final List mimeMappings = root.getChildren( "mime-mapping" );
		handleMimeMappings( mimeMappings );

		// getChildren yields an empty list when no element matches, so the handlers receive an
		// empty list rather than null.
		final List welcomeFiles = root.getChildren( "welcome-file-list" );
		handleWelcomeFilelist( welcomeFiles );

	    }

	void handleSessionTimeout( String timeout )
	    {
	    }

	void handleMimeMappings( List mimeMappings )
	    {
	    }

	void handleWelcomeFilelist( List welcomeFiles )
	    {
	    }

    }
