/*
 * Holds the state of one HTTP request on a connection and serves it through the HTTPRequest
 * interface, reusing the same object for each request on that connection. The parsing side fills
 * in method, URI, protocol, headers and address details through the package-private setters and
 * addHeader, after init() has cleared the previous request. Getters derive most other values
 * lazily on first call and cache them in fields: the query string from the raw URI, parameters
 * from the query string plus a urlencoded POST body, locales from Accept-Language, cookies from
 * Cookie headers, and addresses from the socket. Parameter parsing reads the body from the same
 * input stream that getInputStream and getReader hand out.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.http.HTTPRequest;
import com.obnefen.util.BinarySearchMap;
import com.obnefen.util.CaseInsensitiveStringComparator;
import com.obnefen.util.CltnUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;

import org.apache.log4j.Category;

/**
 * Package-private; created per connection and reset with init() between requests rather than
 * reallocated.
 */
class HTTPRequestImpl
	implements HTTPRequest
{
	final static Category log = Category.getInstance( HTTPRequestImpl.class );

	/**
	 * Supplies the servlet input and output streams and the socket that the lazy address and port
	 * getters query.
	 */
	private ConnectionContext connectionContext;

	//
	// Reused while reading the incoming HTTP data, to avoid
	// the overhead of allocating a new buffer each time a header
	// line is read.
	//
	private char[] headerLineBuffer;

    //
    // Obtained from the connection context in init()
    //
    private ServletInputStreamImpl servletInputStream;

	//
	// The following fields are not reallocated and instead reused
	// on next request by clearing the content.
	//
	private ArrayList locales;
	/**
	 * Names compare case-insensitively, so getHeader("content-type") finds a "Content-Type" entry;
	 * getAll is used where a header may repeat, such as Cookie.
	 */
	private BinarySearchMap headers = new BinarySearchMap( new CaseInsensitiveStringComparator() );
	private String method;
	private boolean usingReader;
	private boolean usingInputStream;
	private boolean secure;
	private BufferedReader reader;
	private String requestURI;
	private String decodedRequestURI;
	/**
	 * Request attributes; cleared in init() so none survive into the next request.
	 */
	private Map attributes = new HashMap();
	private String queryString;
	/**
	 * Null means not yet built; each value is a String[] holding the values in the order they were
	 * found.
	 */
	private Map parameters;
	/**
	 * Null until getCookies builds it; addCookie behaves differently before and after that point.
	 */
	private Cookie[] cookies;
	/**
	 * Cookies added through addCookie before getCookies has built the array; getCookies appends
	 * them after the header cookies.
	 */
	private ArrayList addedCookies = new ArrayList();
	private String encoding;
	private String authType;
	private String contextPath;
	private String remoteUser;
	private String remoteAddr;
	private String remoteHost;
	private int remotePort;
	private String serverName;
	private int serverPort;
	private String localName;
	private String localAddr;
	private int localPort;
	private int majorVersion;
	private int minorVersion;
	private String sessionId;

	//
	// Extracts the charset parameter from a Content-Type header
	//
	static Pattern charsetPattern = Pattern.compile( "charset=[\"\']?((\\w|-)+)[\"\']?", Pattern.CASE_INSENSITIVE );

	HTTPRequestImpl( ConnectionContext connectionContext )
	{
		this.connectionContext = connectionContext;
	}

	/**
	 * Must run before each request is handled. method, requestURI and headerLineBuffer are not
	 * reset here; setRequestURI separately clears the cached query string and parameters.
	 */
	void init()
	{
        // Fetched again on each init so the field always refers to the stream the connection
        // context currently provides.
        servletInputStream = connectionContext.getServletInputStream();
        locales = null;
		headers.clear();
		usingReader = false;
		usingInputStream = false;
		secure = false;
		reader = null;
		decodedRequestURI = null;
		attributes.clear();
		queryString = null;
		parameters = null;
		cookies = null;
		addedCookies.clear();
		encoding = null;
		contextPath = null;
		authType = null;
		remoteUser = null;
		remoteAddr = null;
		remoteHost = null;
		remotePort = 0;
		serverName = null;
		serverPort = 0;
		localName = null;
		localAddr = null;
		localPort = 0;
		// Defaults to HTTP/1.1 until setProtocol records the version from the request line.
		majorVersion = 1;
		minorVersion = 1;
		sessionId = null;
	}

	/**
	 * bufSize only matters on the first call; later calls return the same array whatever size is
	 * asked for.
	 */
	char[] getHeaderLineBuffer( int bufSize )
	{
		if ( headerLineBuffer == null )
		{
			headerLineBuffer = new char[ bufSize ];
		}

		return headerLineBuffer;
	}

	public BinarySearchMap getHeaderMap()
	{
		return headers;
	}

	/**
	 * Builds the locale list ordered by descending quality, keeping header order among equal
	 * qualities. Example: "da, en-gb;q=0.8, en;q=0.7" becomes keys -1.0, -0.8 and -0.7, which the
	 * TreeMap orders ascending, giving da, then en with country gb, then en.
	 */
	protected void parseLocales( String value )
	{
		// A non-null list means this request's header was already parsed, so the work is done at
		// most once per request.
		if ( locales != null )
		{
			return;
		}

		//
		// Create result ArrayList
		//
		locales = new ArrayList();

		//
		// Check input
		//
		if ( value == null )
		{
			// An absent header leaves an empty list, which getLocale and getLocales turn into the
			// JVM default locale.
			return;
		}

		//
		// Step 1:
		//
		// Create a map from quality to a List of Locales.
		// The map should collate the quality in decreasing order,
		// so we must use a TreeMap and create a new Double value
		// with the quality reversed (times (-1)).
		//

		TreeMap treeLocales = new TreeMap();

		//
		// Remove any whitespace from value
		//
		StringBuffer sb = new StringBuffer();
		int len = value.length();
		for ( int i = 0; i < len; i++ )
		{
			char ch = value.charAt(i);
			// Whitespace is stripped first so that the ";q=" search below matches "en; q=0.5" as
			// well.
			if ( ch != ' ' && ch != '\t' )
			{
				sb.append( ch );
			}
		}
		value = sb.toString();

		//
		// Loop through all of the specified language identifiers
		// and add them to the tree
		//
		int length = value.length();
		int start = 0;
		while ( start < length )
		{
			//
			// Locate comma or end of buffer
			//
			int end = value.indexOf(',',start);
			String entry;
			if ( end == -1 )
			{
				entry = value.substring( start ).trim();
				start = length;
			}
			else
			{
				entry = value.substring( start, end ).trim();
				start = end + 1;
			}

			//
			// Locate optional quality field;
			// default is 1.0
			//
			double quality = 1.0;
			// A quality that does not parse becomes 0.0 and sorts last; entries with q=0 are still
			// kept in the list.
			int semi = entry.indexOf(";q=");
			if ( semi >= 0 )
			{
				try
				{
					quality = Double.parseDouble(entry.substring(semi+3));
				}
				catch ( NumberFormatException nfe )
				{
					quality = 0.0;
				}
				entry = entry.substring(0,semi);
			}

			//
			// Extract language and country
			//
			String language = null;
			String country = null;
			// Splits on the first dash only, so "zh-Hant-TW" gives language "zh" and country
			// "Hant-TW".
			int dash = entry.indexOf("-");
			if ( dash < 0 )
			{
				language = entry;
				country = "";
			}
			else
			{
				language = entry.substring( 0, dash );
				country = entry.substring( dash+1 );
			}

			//
			// Find or create locale list for this quality value
			//
			Locale locale = new Locale( language, country );

			// Negating the quality makes the ascending TreeMap iterate from highest to lowest
			// quality; entries with equal quality share one list.
			Double key = new Double( -quality );
			ArrayList values = (ArrayList) treeLocales.get( key );
			if( values == null )
			{
				values = new ArrayList();
				treeLocales.put( key, values );
			}

			//
			// Add Locale to list
			//
			values.add( locale );
		}

		//
		// Step 2:
		//
		// Create a sorted list of locales
		// from the created map
		//

		Iterator keys = treeLocales.keySet().iterator();
		while( keys.hasNext() )
		{
			Double key = (Double) keys.next();
			ArrayList list = (ArrayList) treeLocales.get( key );

			Iterator values = list.iterator();
			while( values.hasNext() )
			{
				Locale locale = (Locale) values.next();
				locales.add( locale );
			}
		}
	}

	/**
	 * Returns the previous value stored under the name, or null if there was none.
	 */
	public Object setAttribute( String name, Object value )
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "setAttribute(" + name + ") = " + ( value == null ? "null" : " [object of type " + value.getClass().getName() + "]" ) );
		}
		return attributes.put( name, value );
	}

	/**
	 * Returns the live map itself, so changes through it are visible to getAttribute.
	 */
	Map getAttributes()
	{
		return attributes;
	}

	public Object getAttribute( String name )
	{
		Object result = attributes.get( name );

		if ( log.isDebugEnabled() )
		{
			log.debug( "getAttribute(" + name + " -> " + result );
		}

		return result;
	}

	public Enumeration getAttributeNames()
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "getAttributeNames" );
		}

		// Copies the keys into an array so the enumeration is a snapshot that later attribute
		// changes do not affect.
		String[] names = new String[ attributes.size() ];
		attributes.keySet().toArray( names );
		return CltnUtil.createEnumeration( names );
	}

	public Object removeAttribute( String name )
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "removeAttribute(" + name + ")" );
		}

		return attributes.remove( name );
	}

	void setQueryString( String queryString )
	{
		this.queryString = queryString;
	}

	/**
	 * Unless setQueryString supplied a value, takes the text between the first '?' and the next
	 * '#' (or the end) of the raw URI and trims it. Example: "/a?x=1#top" gives "x=1". With no '?'
	 * the result stays null and is searched again on the next call; requestURI must be set before
	 * this runs.
	 */
	public String getQueryString()
	{
		if ( queryString == null )
		{
			int questionIdx = requestURI.indexOf( '?' );
			if ( questionIdx != -1 )
			{
				int fragmentIdx = requestURI.indexOf( '#', questionIdx );
				if ( fragmentIdx != -1 )
				{
					queryString = requestURI.substring( questionIdx+1, fragmentIdx ).trim();
				}
				else
				{
					queryString = requestURI.substring( questionIdx+1 ).trim();
				}
			}

		}
		return queryString;
	}

	public void setRemoteUser( String remoteUser )
	{
		this.remoteUser = remoteUser;
	}

	public String getRemoteUser()
	{
		return remoteUser;
	}

	/**
	 * Combines query-string parameters with form fields from a POST body; called lazily by the
	 * parameter getters the first time parameters is null.
	 */
	void buildParameters()
	{
		try
		{
			//
			// Parse the query string and add it to the parameters
			//
			String qs = getQueryString();
			if ( qs != null )
			{
				// Uses the charset from setCharacterEncoding or Content-Type, so changing the
				// encoding after this point does not affect parameters already built.
				parameters = parseQueryString(qs, getCharacterEncoding() );
			}
			else
			{
				parameters = new HashMap();
			}

			//
			// If this was a POST request, the body data is also added to the parameter set
			//
			if ( "POST".equalsIgnoreCase( method ) )
			{
				String contentType = getContentType();
				// A missing Content-Type counts as a form post; the prefix check is case-sensitive
				// and lets a trailing charset parameter through.
				if ( ( contentType == null ) || contentType.startsWith("application/x-www-form-urlencoded") )
				{
					//
					// 1. Parse the POST data
					//

					Map formData = parsePostData();

					if ( log.isDebugEnabled() )
					{
						log.debug ( "buildParameters, formData size " + formData.size() );
					}

					//
					// 2. Merge this data with the already parsed parameter data
					//
					Iterator formEntries = formData.entrySet().iterator();
					// Query values come first and body values follow. Example: query "a=1" and
					// body "a=2&b=3" give a=[1,2] and b=[3].
					while ( formEntries.hasNext() )
					{
						Map.Entry entry = (Map.Entry) formEntries.next();
						Object key = entry.getKey();

						String[] paramValue = (String[]) parameters.get(key);
						String[] formValue = (String[]) entry.getValue();

						if ( log.isDebugEnabled() )
						{
							log.debug( "buildParameters, key " + key + " paramvalue " + printStringArray( paramValue ) + " entryvalue " + printStringArray( formValue ) );
						}

						if ( paramValue == null )
						{
							//
							// When there are no previous values for the parameter;
							// add the POST parameters
							//
							parameters.put(key, formValue);
						}
						else
						{
							//
							// Create the merged String[]
							//
							String[] mergedValue = new String[ paramValue.length + formValue.length ];
							for ( int n = 0; n < paramValue.length; n++ )
							{
								mergedValue[n] = paramValue[n];
							}
							for ( int n = 0; n < formValue.length; n++ )
							{
								mergedValue[n+paramValue.length] = formValue[n];
							}

							if ( log.isDebugEnabled() )
							{
								log.debug( "buildParameters, key " + key + " mergedvalue " + printStringArray( mergedValue ) );
							}


							//
							// An entry already exists inserted from the query string,
							// so we now put these values after the loaded values then.
							//
							parameters.put(key,mergedValue);
						}
					}
				}
			}

		} catch (Throwable ex) {
			// Failures are logged instead of thrown; when one happens during body parsing,
			// parameters already holds the query-string values, so callers see those.
			log.error("buildParameters", ex);
		}

	}

	/**
	 * Formats values for debug logging as "[a][b]", or "(null)" when the array is absent.
	 */
	private String printStringArray ( String[] paramValue )
	{
		String result = "";
		if ( paramValue != null )
		{
			for ( int i = 0; i < paramValue.length; i++ )
			{
				result += "[" + paramValue[i] + "]";
			}
		}
		else
		{
			result = "(null)";
		}
		return result;
	}

	/**
	 * An encoding set through setCharacterEncoding wins; otherwise the charset is read from
	 * Content-Type and cached. Example: "text/html; charset=\"UTF-8\"" gives UTF-8, with the
	 * quotes outside the captured group. When nothing is found, null is returned and the header is
	 * checked again on the next call.
	 */
	public String getCharacterEncoding()
	{
		if ( encoding != null )
		{
			return encoding;
		}

		String type = getContentType();
		if ( ( type != null ) && ( type.indexOf( "charset" ) > -1 ) )
		{
			Matcher matcher = charsetPattern.matcher( type );
			if ( matcher.find() )
			{
				encoding = type.substring( matcher.start( 1 ), matcher.end( 1 ) );
				return encoding;
			}
		}

		return null;
	}

	public int getContentLength()
	{
		return servletInputStream.getContentLength();
	}

	public String getContentType()
	{
		return getHeader( "Content-Type" );
	}

	/**
	 * The stream and the reader are mutually exclusive; once getReader has been called this
	 * throws.
	 */
	public ServletInputStream getInputStream( )
	{
		if ( usingReader )
		{
			throw new IllegalStateException( "getReader() already called" );
		}

		usingInputStream = true;
		return servletInputStream;
	}

	/**
	 * Returns the highest-quality locale from Accept-Language, or the JVM default when the header
	 * is absent or yields no entries.
	 */
	public Locale getLocale()
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "getLocale" );
		}

		if ( locales == null )
		{
			parseLocales( getHeader( "Accept-Language" ) );
		}

		if ( locales.size() > 0 )
		{
			return (Locale) locales.get( 0 );
		}

		return Locale.getDefault();
	}

	public Enumeration getLocales()
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "getLocales" );
		}

		if ( locales == null )
		{
			parseLocales( getHeader( "Accept-Language" ) );
		}

		if ( locales.size() == 0 )
		{
			// The default is added to the list itself, so later calls in the same request also see
			// it.
			locales.add( Locale.getDefault() );
		}

		return CltnUtil.createEnumeration( locales );
	}

	/**
	 * Splits on '&', then on the first '='; both sides are URL-decoded and repeated names collect
	 * their values in order. A name without '=' is kept undecoded with an empty value, and empty
	 * segments are skipped. Example: "a=1&b&&a=%32" gives a=[1,2] and b=[""].
	 */
	static Map parseQueryString( String queryString, String encoding )
	{
		Map params = new HashMap();

		if ( log.isDebugEnabled() )
		{
			log.debug( "parseQueryString: " + queryString );
		}

		try
		{
			if( ( queryString == null ) || "".equals( queryString ) )
			{
				return params;
			}

			if( encoding == null )
			{
				// With no charset known, decoding falls back to Java's historical name for
				// ISO-8859-1.
				encoding = "ISO8859_1";
			}

			int idx = 0;
			int offset = 0;

			do
			{
				idx = queryString.indexOf( '&', offset );

				String param = null;
				if ( idx == -1 )
				{
					param = queryString.substring( offset );
					offset = queryString.length();
				}
				else
				{
					param = queryString.substring( offset, idx );
					offset = idx + 1;
				}

				if ( log.isDebugEnabled() )
				{
					log.debug( "parseQueryString: param " + param );
				}

				idx = param.indexOf( '=' );

				String key = null;
				String value = null;
				if ( idx == -1)
				{
					if ( param.length() == 0 )
					{
						//
						// Null parameter - ignore
						//
						continue;
					}
					key = param;
					value = "";

				}
				else
				{
					try
					{
						key = URLDecoder.decode( param.substring( 0, idx ), encoding );
						value = URLDecoder.decode( param.substring( idx + 1 ), encoding );
					}
					catch ( IllegalArgumentException e )
					{
						log.warn( "parseQueryString: skipping malformed param " + param );
						// A malformed percent escape drops only that pair, and parsing carries on
						// with the next segment.
						continue;
					}
				}

				if ( log.isDebugEnabled() )
				{
					log.debug( "parseQueryString: decoded param " + key + "=" + value );
				}

				Object oldValue = params.get( key );
				if ( oldValue == null )
				{
					String[] values = new String[] { value };
					params.put( key, values );
				}
				else
				{
					// Each repeat of a name copies the old array into one that is a single slot
					// longer.
					int length = ( (String[]) oldValue ).length + 1;
					String[] values = new String[ length ];
					System.arraycopy( oldValue, 0, values, 0, ( (String[]) oldValue ).length );
					values[ ( length-1 ) ] = value;
					params.put( key, values );
				}
			}
			while(offset < queryString.length() );
		}
		catch ( Exception e )
		{
			// An unknown encoding name ends up here; the pairs parsed before it are still
			// returned.
			log.error( "parseQueryString", e );
		}
		return params;
	}

	/**
	 * Reads the body byte by byte until end of stream; len only sizes the first buffer, capped at
	 * 8192 bytes, which doubles as needed. Bytes gathered before '=' form the name and bytes up to
	 * '&' or end form the value, so "a=b=c" yields value "b=c". Unlike the String overload, a name
	 * with no '=' is dropped. Bytes become a String with the platform default charset before
	 * URL-decoding.
	 */
	static Map parseQueryString( InputStream in, int len, String encoding ) throws IOException
	{
		int ch;
		int pos;
		byte[] buf;
		Map params = new HashMap();

		if ( log.isDebugEnabled() )
		{
			log.debug( "parseQueryString from InputStream" );
		}

		if( encoding == null )
		{
			encoding = "ISO8859_1";
		}

		if ( len > 0 )
		{
			buf = new byte[ Math.min( len, 8192 ) ];
		}
		else
		{
			buf = new byte[ 8192 ];
		}
		pos = 0;
		while( true )
		{
			ch = in.read();
			if ( ch == -1 )
			{
				break;
			}
			else if ( ch == '=' )
			{
				// An empty name is skipped, and the bytes after it then gather as the next name:
				// "=x&a=1" yields only a=[1].
				if ( pos == 0 )
				{
					continue;
				}

				String key = new String( buf, 0, pos );
				pos = 0;

				while ( true )
				{
					ch = in.read();
					if ( ( ch == -1 ) || ( ch == '&' ) )
					{
						break;
					}

					if ( pos == buf.length )
					{
						byte[] newBuf = new byte[ buf.length*2 ];
						System.arraycopy( buf, 0, newBuf, 0, buf.length );
						buf = newBuf;
					}
					buf[pos++] = ( (byte) ch );
				}

				String value = new String( buf, 0, pos );
				try
				{
					key = URLDecoder.decode( key, encoding );
					value = URLDecoder.decode( value, encoding );
				}
				catch ( IllegalArgumentException e )
				{
					log.warn( "parseQueryString: skipping malformed param " + key + "=" + value );
					// Clears the buffer before skipping so the rejected bytes do not leak into the
					// next name.
					pos = 0;
					continue;
				}

				if ( log.isDebugEnabled() )
				{
					log.debug( "parseQueryString: key=\"" +key + "\" value=\"" + value + "\"" );
				}

				Object oldValue = params.get( key );
				if ( oldValue == null )
				{
					String[] values = new String[] { value };
					params.put( key, values );
				}
				else
				{
					int length = ( (String[]) oldValue ).length + 1;
					String[] values = new String[ length ];
					System.arraycopy( oldValue, 0, values, 0, ( (String[]) oldValue ).length );
					values[ ( length-1 ) ] = value;
					params.put( key, values );
				}

				pos = 0;
			}
			else if (  ch == '&' )
			{
				// A segment that ends without '=' is discarded here.
				pos = 0;
			}
			else
			{
				if ( pos == buf.length )
				{
					byte[] newBuf = new byte[ buf.length*2 ];
					System.arraycopy( buf, 0, newBuf, 0, buf.length );
					buf = newBuf;
				}
				buf[pos++] = ( (byte) ch );
			}
		}
		return params;
	}

	/**
	 * Turns an unknown-encoding failure into IllegalArgumentException; other I/O errors pass up to
	 * buildParameters, which logs them.
	 */
	private Map parsePostData() throws IOException
	{
		int len = getContentLength();
		try
		{
			return parseQueryString( servletInputStream, len, getCharacterEncoding() );
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException( e.getMessage() );
		}
	}

	/**
	 * Returns only the first value of a repeated parameter; with query "a=1" and body "a=2" that
	 * is "1".
	 */
	public String getParameter(String name)
	{
		try
		{
			if( parameters == null )
			{
				buildParameters();
			}

			String result;
			Object obj = parameters.get(name);
			if(obj != null)
			{
				String[] value = (String[]) obj;
				result = value[0];
			}
			else
			{
				result = null;
			}

			if ( log.isDebugEnabled() )
			{
				log.debug( "getParameter(" + name + ") -> " + result );
			}
			return result;
		}
		catch ( java.lang.IllegalArgumentException ex )
		{
			log.error( "", ex );
			throw ex;
		}
	}

	/**
	 * Returns the internal map itself, so callers can see and alter the cached parameters.
	 */
	public Map getParameterMap()
	{

		if ( log.isDebugEnabled() )
		{
			log.debug( "getParameterMap" );
		}

		if( parameters == null )
		{
			buildParameters();
		}

		return parameters;
	}

	public Enumeration getParameterNames()
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "getParameterNames" );
		}

		if( parameters == null )
		{
			buildParameters();
		}

		return CltnUtil.createEnumeration( parameters.keySet() );
	}

	/**
	 * Returns the stored array itself, or null when the name is absent.
	 */
	public String[] getParameterValues( String name )
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "getParameterValues <- " + name );
		}

		if( parameters == null )
		{
			buildParameters();
		}

		String[] result = ( String[] ) null;

		Object obj = parameters.get( name );
		result = (String[])obj;

		if ( log.isDebugEnabled() )
		{
			if  (result != null )
			{
				for ( int i = 0; i< result.length; i++ )
				{
					log.debug( "getParameterValues -> [" + i + "] = " + result[ i ] );
				}
			}
		}
		return result;
	}

    void setProtocol( int major, int minor )
    {
        majorVersion = major;
        minorVersion = minor;
    }

    int getProtocolMajorVersion()
    {
        return majorVersion;
    }

    int getProtocolMinorVersion()
    {
        return minorVersion;
    }

    /**
     * True when the request version is at least the given one: for a 1.1 request, (1,0) gives true
     * and (2,0) false; a 2.0 request satisfies (1,1).
     */
    public boolean isProtocol( int majorVersion, int minorVersion )
    {
        if ( ( this.majorVersion > majorVersion ) || ( ( this.majorVersion == majorVersion ) && ( this.minorVersion >= minorVersion ) ) )
        {
            return true;
        }
        return false;
    }

    public String getProtocol()
    {
        return "HTTP/" + majorVersion + "." + minorVersion;
    }

	/**
	 * Repeated calls return the same reader; it decodes with the request charset, or ISO-8859-1
	 * when none is known.
	 */
	public BufferedReader getReader() throws IOException
	{
		if ( usingReader )
		{
			return reader;
		}

		if ( usingInputStream )
		{
			throw new IllegalStateException( "getInputStream() already called" );
		}

		usingReader = true;

		String encoding = getCharacterEncoding();
		if ( encoding == null )
		{
			encoding = "ISO-8859-1";
		}
		reader = new BufferedReaderImpl( servletInputStream, encoding );
		return reader;
	}

    void setRemoteAddr( String remoteAddr )
    {
        this.remoteAddr = remoteAddr;
    }

	/**
	 * A value from setRemoteAddr takes precedence; otherwise the peer's address is read from the
	 * socket once and cached.
	 */
	public String getRemoteAddr()
	{
	    if ( remoteAddr == null )
	    {
	        remoteAddr = connectionContext.getSocket().getInetAddress().getHostAddress();
	    }
	    return remoteAddr;
	}

    public int getRemotePort()
    {
        // Zero or a negative value counts as unset, so the socket port is fetched and cached.
        if ( remotePort <= 0 )
        {
            remotePort = connectionContext.getSocket().getPort();
        }
		return remotePort;
    }

    void setRemoteHost( String remoteHost )
    {
        this.remoteHost = remoteHost;
    }

    /**
     * Resolving the host name from the socket address can involve a reverse DNS lookup; the result
     * is cached for the request.
     */
    public String getRemoteHost()
    {
        if ( remoteHost == null )
        {
            remoteHost = connectionContext.getSocket().getInetAddress().getHostName();
        }
        return remoteHost;
    }

    /**
     * Based only on the secure flag set by the connection handling, not on the port number.
     */
    public String getScheme()
    {
        if ( secure )
        {
            return "https";
        }
        else
        {
            return "http";
        }
    }

    void setServerName( String serverName )
    {
        this.serverName = serverName;
    }

    public String getServerName()
    {
        return serverName;
    }

    void setServerPort( int serverPort )
    {
        this.serverPort = serverPort;
    }

    public int getServerPort()
    {
        return serverPort;
    }

	/**
	 * Reads the socket's local address on first use and caches it for the rest of the request.
	 */
	public String getLocalName()
	{
        if ( localName == null )
        {
            localName = connectionContext.getSocket().getLocalAddress().getHostName();
        }
        return localName;
	}

	public String getLocalAddr()
	{
        if ( localAddr == null )
        {
            localAddr = connectionContext.getSocket().getLocalAddress().getHostAddress();
        }
        return localAddr;
}

	/**
	 * Zero counts as unset, so the port is read from the socket once and then cached.
	 */
	public int getLocalPort()
	{
        if ( localPort == 0 )
        {
            localPort = connectionContext.getSocket().getLocalPort();
        }
		return localPort;
    }

    void setSecure( boolean secure )
    {
        this.secure = secure;
    }

    public boolean isSecure()
    {
        return secure;
    }

	/**
	 * Must be called before the parameters or the reader are first used, because both cache the
	 * encoding they saw.
	 */
	public void setCharacterEncoding( String encoding ) throws UnsupportedEncodingException
	{
		//
		// Fails with UnsupportedEncodingException if the encoding is unknown
		//
		byte[] b = new byte[ 0 ];
		new String( b, encoding );
		this.encoding = encoding;
	}

    void setAuthType( String authType )
    {
        this.authType = authType;
    }

    public String getAuthType()
    {
        return authType;
    }

	void setContextPath( String contextPath )
	{
		this.contextPath = contextPath;
	}

	public String getContextPath()
	{
		return contextPath;
	}

	/**
	 * Before getCookies has built its array, the cookie is queued and appended after the header
	 * cookies; afterwards it is added to the end of the cached array directly.
	 */
	public void addCookie( Cookie cookie )
	{
		if ( cookies == null )
		{
			addedCookies.add( cookie );
		}
		else
		{
			Cookie[] tmp = new Cookie[ cookies.length + 1 ];
			System.arraycopy( cookies, 0, tmp, 0, cookies.length );
			tmp[ cookies.length ] = cookie;
			cookies = tmp;
		}
	}

	/**
	 * Returns the header cookies followed by the added ones, or null when there are none. Only a
	 * non-empty result is cached, so an empty result is recomputed on the next call.
	 */
	public Cookie[] getCookies()
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "getCookies" );
		}

		if ( cookies != null )
		{
			return cookies;
		}

		ArrayList cookieList = new ArrayList( 1 );
		Object[] cookieHeaders = headers.getAll( "Cookie" );
		for( int i = 0; i < cookieHeaders.length; i++ )
		{
			handleCookieHeader( cookieList, (String) cookieHeaders[i] );
		}
		cookieList.addAll( addedCookies );

		if ( cookieList.size() == 0 )
		{
			return null;
		}

		cookies = new Cookie[ cookieList.size() ];
		cookieList.toArray( cookies );
		return cookies;
	}

	/**
	 * Parses name=value pairs separated by ';'. Example: "$Version=1; a=\"x\"; $Path=/p; b=y"
	 * yields cookie a with value x and path /p, and cookie b with value y, both at version 1.
	 */
	private void handleCookieHeader( ArrayList cookieList, String cookieHeader )
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "cookieHeader=" + cookieHeader );
		}

		int begin = 0;
		Cookie cookie = null;
		int version = 0;

		while ( begin < cookieHeader.length() )
		{
			int eqIdx = cookieHeader.indexOf( '=', begin );
			if ( eqIdx == -1 )
			{
				// A segment with no '=' ends parsing of this header; cookies already added from it
				// stay in the list.
				log.warn( "Invalid cookie definition: \"" + cookieHeader + "\" after character position " + begin );
				return;
			}

			String attrName;
			String attrValue;

			int sepIdx = cookieHeader.indexOf( ";", begin );
			if ( ( sepIdx == -1 ) || ( sepIdx > eqIdx ) )
			{
				int end = cookieHeader.indexOf( ';', eqIdx + 1 );
				if ( end == -1 )
				{
					end = cookieHeader.length();
				}

				attrName = cookieHeader.substring( begin, eqIdx ).trim();
				attrValue = cookieHeader.substring( eqIdx+1, end ).trim();

				// A value that starts with a double quote loses its first and last characters.
				if ( ( attrValue.length() >= 2 ) && ( attrValue.charAt( 0 ) == '"' ) )
				{
					attrValue = attrValue.substring( 1, attrValue.length() - 1 );
				}

				begin = end + 1;
			}
			else
			{
				attrName = cookieHeader.substring( begin, eqIdx ).trim();
				attrValue = "";
				begin = sepIdx + 1;
			}

			// Attributes that start with '$' never become cookies: $Path and $Domain apply to the
			// most recent cookie and are ignored before the first one, and unknown ones are
			// skipped.
			if ( attrName.startsWith( "$" ) )
			{
				if ( "$Version".equals( attrName ) )
				{
					version = Integer.parseInt( attrValue );
					continue;
				}
				else if ( "$Path".equals( attrName ) )
				{
					if ( cookie != null )
					{
						cookie.setPath( attrValue );
					}
					continue;
				}
				else if ( "$Domain".equals( attrName ) )
				{
					if ( cookie != null )
					{
						cookie.setDomain( attrValue );
					}
					continue;
				}

				continue;
			}




			// The version applies to this cookie and every later one until another $Version
			// appears.
			cookie = new Cookie( attrName, attrValue );
			cookie.setVersion( version );
			cookieList.add( cookie );

			if (log.isDebugEnabled())
			{
				log.debug( "addCookie adding name=" + attrName + " value=" + attrValue );
 			}

		}
	}

	/**
	 * Returns -1 when the header is absent and throws IllegalArgumentException when its value
	 * cannot be parsed as an HTTP date.
	 */
	public long getDateHeader( String name )
	{
		String value = getHeader( name );
		if ( value != null )
		{
			try
			{
				Date d = HeaderUtil.fromHeaderDate( value );
				return d.getTime();
			}
			catch ( ParseException e )
			{
				throw new IllegalArgumentException( "Not a valid date format:" + value );
			}
		}

		return -1;
	}

	public String getHeader( String name )
	{

		if ( log.isDebugEnabled() )
		{
			log.debug( "getHeader(" + name + ") -> " + headers.get( name ) );
		}

		return (String) headers.get( name );
	}

	public Enumeration getHeaderNames()
	{
		Object[] headerNames = new Object[ headers.size() ];
		headers.keySet().toArray( headerNames );
		return CltnUtil.createEnumeration( headerNames );
	}

	public Enumeration getHeaders( String name )
	{
		return CltnUtil.createEnumeration( headers.getAll( name ) );
	}

	/**
	 * Returns -1 when the header is absent; a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getIntHeader( String name )
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "getIntHeader(" + name + ")" );
		}

		String value = getHeader( name );
		if ( value != null )
		{
			return Integer.parseInt( value );
		}

		return -1;
	}

	public void addHeader( String name, String value )
	{
		headers.put( name, value );
	}

	public void setMethod( String method )
	{
		this.method = method;
        // Tells the output stream whether this is a HEAD request (compared case-insensitively)
        // before any response is written.
        connectionContext.getServletOutputStream().setHeadRequest( "HEAD".equalsIgnoreCase( method ) );
	}

	public String getMethod()
	{
		return method;
	}

	public void setRequestURI( String requestURI )
	{
		this.requestURI = requestURI;
		// Clears the cached query string and parameters so they are derived again from the new
		// URI.
		parameters = null;
		queryString = null;
	}

	/**
	 * Returns the path without the query or fragment: "/a/b?x=1" gives "/a/b" and "/a#f" gives
	 * "/a".
	 */
	public String getRequestURI()
	{
		if(requestURI != null)
        {
			int index = requestURI.indexOf('?');
			if(index == -1)
            {
                index = requestURI.indexOf('#');
            }
			if(index != -1)
            {
                return requestURI.substring(0, index);
            }
        }
		return requestURI;
	}


    /**
     * Always decodes as UTF-8, whatever the request charset, and caches the result; URLDecoder
     * also turns '+' into a space. When decoding fails the field stays null.
     */
    public String getDecodedRequestURI()
    {
		if ( decodedRequestURI == null )
		{
			try
			{
				String encoding = "UTF-8";
				decodedRequestURI = URLDecoder.decode( getRequestURI(),encoding);
			}
			catch( UnsupportedEncodingException e )
			{
			}
		}
		return decodedRequestURI;
    }

	public StringBuffer getRequestURL()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	public String getRequestedSessionId()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	public boolean isRequestedSessionIdFromCookie()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	public boolean isRequestedSessionIdFromURL()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	public boolean isRequestedSessionIdFromUrl()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	public boolean isRequestedSessionIdValid()
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Set by the caller; nothing in this class reads the session id from cookies or from the URL.
	 */
	public void setSessionId( String sessionId )
	{
		this.sessionId = sessionId;
    }

	public String getSessionId()
	{
		return sessionId;
    }
}
