/*
 * Builds JMX object name strings for the server's managed resources, each shaped as
 * domain:j2eeType=Type,name=X, then parent keys, then extra keys supplied by the caller. Every
 * builder starts with the shared static default domain, which is read at call time, so a change
 * made through setDefaultDomainName only affects names built after it. Each builder ends by
 * handing its buffer to appendProperties, which adds any extra key=value pairs from the given
 * Hashtable. getNamePart works in the other direction: it parses a name and returns its name key.
 * A separate helper maps kernlet lifecycle codes to integer state codes.
 */
package com.obnefen.eas.api.management.servermodel;

import com.obnefen.kernlet.Kernlet;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Declared abstract and holding only static members, so it is used through the class name and
 * never as an instance.
 */
public abstract class Util
{
	/**
	 * Domain prefix shared by every builder below. It is static, so one value holds across all
	 * callers until setDefaultDomainName replaces it, and names built earlier keep the old domain.
	 */
	static String defaultDomainName = "Acme";

	static public void setDefaultDomainName( String name )
	{
		// No check is made, so a null name is stored as given. StringBuffer.append then writes it
		// as the text null at the start of every later name.
		defaultDomainName = name;
	}

	static public String getDefaultDomainName()
	{
		return defaultDomainName;
	}

	static public String getNamePart( String objectName ) throws MalformedObjectNameException
	{
		// The ObjectName constructor validates the syntax and throws MalformedObjectNameException
		// for input it cannot parse, for example text with no domain colon. That exception passes
		// straight to the caller.
		ObjectName on = new ObjectName( objectName );
		// Returns null when the parsed name has no name key. For D:j2eeType=J2EEServer,name=s1 it
		// returns s1.
		return on.getKeyProperty("name");
	}

	/**
	 * Writes each entry as ,key=value, so it must follow text that already ends in a key=value
	 * pair, as in every builder here. A null or empty table adds nothing.
	 */
	static void appendProperties( StringBuffer target, Hashtable properties )
	{
		if( properties != null )
		{
			// Hashtable defines no key order, so the extra keys can come out in any order.
			// ObjectName compares names by their canonical form, in which keys are sorted, so this
			// order does not change equality.
			Iterator keys = properties.keySet().iterator();

			while( keys.hasNext() )
			{
				// Keys and values are cast to String, so a table holding other types throws
				// ClassCastException here. Values are appended unquoted and unescaped, so they
				// must already be valid ObjectName value text.
				String key = (String)keys.next();
				String value = (String)properties.get( key );

				target.append( "," );
				target.append( key );
				target.append( "=" );
				target.append( value );
			}
		}
	}

	/**
	 * The default domain fills both the domain part and the name key. With domain D and no
	 * properties the result is D:j2eeType=J2EEDomain,name=D.
	 */
	static public String createDomainName( Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=J2EEDomain,name=" );
		sb.append( defaultDomainName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * Example: with domain D, namePart s1 and a table holding k=v, the result is
	 * D:j2eeType=J2EEServer,name=s1,k=v.
	 */
	static public String createServerName( String namePart, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=J2EEServer,name=" );
		sb.append( namePart );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * serverName becomes the value of the J2EEServer key, which links this container name to the
	 * server name built from the same name part.
	 */
	static public String createSystemContainerName( String serverName, String systemContainerName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=J2EESystemContainer,name=" );
		sb.append( systemContainerName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createJVMName( String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=JVM,name=" );
		// The name part is the running VM's java.vm.name property. Within one VM every JVM name
		// therefore has the same name key, and only serverName and the properties change it.
		sb.append( System.getProperty( "java.vm.name" ) );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createHSQLDBName( String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		// The name part is fixed to hypersonic, so every call with the same server and properties
		// gives the same name.
		sb.append( ":j2eeType=EmbeddedDB,name=hypersonic" );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createNodeName( String serverName, Hashtable properties )
	{
		// A null table is replaced by an empty one. appendProperties already skips null, so the
		// output is the same either way.
		if( properties == null )
		{
			properties = new Hashtable();
		}

		// This fallback stays in place when the host lookup below fails.
		String namePart = "localhost";

		try
		{
			// Any exception from the local host lookup is caught and ignored, which leaves the
			// fallback. Name resolution problems therefore never reach the caller.
			namePart = InetAddress.getLocalHost().getHostName();
		}
		catch( Exception e )
		{
		}

		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=Node,name=" );
		sb.append( namePart );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		// This is the same helper the other builders call; the class qualifier makes no
		// difference.
		Util.appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createJTAName( String jtaname, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=JTAResource,name=" );
		// jtaname is appended as given, so a null becomes the text null.
		sb.append( jtaname );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createThreadPoolResourceName( String threadpoolResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=ThreadPoolResource,name=" );
		// This name part is the value a thread pool name must repeat in its ThreadPoolResource key
		// to refer to this resource.
		sb.append( threadpoolResourceName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * The pool is keyed under both its server and its ThreadPoolResource. Output order is name,
	 * J2EEServer, ThreadPoolResource, which differs from the parameter order.
	 */
	static public String createThreadPoolName( String threadPoolName, String threadpoolResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=ThreadPool,name=" );
		sb.append( threadPoolName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",ThreadPoolResource=" );
		sb.append( threadpoolResourceName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createORBResourceName( String ORBResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=ORBResource,name=" );
		sb.append( ORBResourceName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createJDBCResourceName( String jdbcResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=JDBCResource,name=" );
		sb.append( jdbcResourceName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createStatisticsKernletName( String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=Statistics,name=" );
		// The name part is the fixed text StatisticsKernlet, so only serverName and the properties
		// tell two statistics names apart.
		sb.append( "StatisticsKernlet" );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * The data source name carries a JDBCResource parent key after J2EEServer. The CMP type
	 * mapping, JDBC driver and pooled data source builders below follow the same pattern.
	 */
	static public String createJDBCDataSourceName( String jdbcDataSourceName, String jdbcResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=JDBCDataSource,name=" );
		sb.append( jdbcDataSourceName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",JDBCResource=" );
		sb.append( jdbcResourceName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createCMPTypeMappingName( String cmpTypeMappingName, String jdbcResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=CMPTypeMapping,name=" );
		sb.append( cmpTypeMappingName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",JDBCResource=" );
		sb.append( jdbcResourceName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createJDBCDriverName( String driverName, String jdbcResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=JDBCDriver,name=" );
		sb.append( driverName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",JDBCResource=" );
		sb.append( jdbcResourceName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createHTTPResourceName( String endpointResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=HTTPResource,name=" );
		// endpointResourceName is the name part that HTTP endpoint names repeat in their
		// HTTPResource key.
		sb.append( endpointResourceName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * The endpoint is keyed under J2EEServer and then HTTPResource. The resource name is the
	 * second parameter but is written last.
	 */
	static public String createHTTPEndpointName( String endpointName, String endpointResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=HTTPEndpoint,name=" );
		sb.append( endpointName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",HTTPResource=" );
		sb.append( endpointResourceName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createMailResourceName( String mailResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=MailResource,name=" );
		sb.append( mailResourceName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * MailConf names sit under a MailResource key, whose value should match the name part given to
	 * createMailResourceName.
	 */
	static public String createMailConfName( String mailConfName, String mailResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=MailConf,name=" );
		sb.append( mailConfName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",MailResource=" );
		sb.append( mailResourceName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createJDBCPooledDataSourceName( String jdbcDataSourceName, String jdbcResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=JDBCPooledDataSource,name=" );
		sb.append( jdbcDataSourceName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",JDBCResource=" );
		sb.append( jdbcResourceName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createJMSResourceName( String jdbcResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=JMSResource,name=" );
		// The parameter jdbcResourceName fills the JMSResource name key here.
		sb.append( jdbcResourceName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * The destination and connection factory builders both key their names under J2EEServer and
	 * then JMSResource.
	 */
	static public String createJMSDestinationName( String destinationName, String jmsResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=JMSDestination,name=" );
		sb.append( destinationName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",JMSResource=" );
		sb.append( jmsResourceName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createJMSConnectionFactoryName( String connectionFactoryName, String jmsResourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=JMSConnectionFactory,name=" );
		sb.append( connectionFactoryName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",JMSResource=" );
		sb.append( jmsResourceName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createSecurityResourceName( String name, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=SecurityResource,name=" );
		sb.append( name );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * The realm is keyed under its SecurityResource after J2EEServer, with resourceName as that
	 * key's value.
	 */
	static public String createSecurityRealmName( String name, String resourceName, String serverName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=SecurityRealm,name=" );
		sb.append( name );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",SecurityResource=" );
		sb.append( resourceName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * The application carries both J2EEServer and J2EESystemContainer keys; module, servlet and
	 * bean names repeat the same values.
	 */
	static public String createJ2EEApplicationName( String appName, String serverName, String systemContainerName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=J2EEApplication,name=" );
		sb.append( appName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",J2EESystemContainer=" );
		sb.append( systemContainerName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createEJBModuleName( String ejbModuleName, String appPartName, String serverName, String systemContainerName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=EJBModule,name=" );
		sb.append( ejbModuleName );

		// J2EEApplication is added only for a non-null, non-empty appPartName. With domain D,
		// createEJBModuleName("m", "", "s", "c", null) gives
		// D:j2eeType=EJBModule,name=m,J2EEServer=s,J2EESystemContainer=c.
		if( ( appPartName != null ) && ( appPartName.length() > 0 ) )
		{
			sb.append( ",J2EEApplication=" );
			sb.append( appPartName );
		}

		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		// The temporary StringBuffer produces the same text as two direct appends.
		sb.append( new StringBuffer( ",J2EESystemContainer=" ).append( systemContainerName ).toString() );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createWebModuleName( String webModuleName, String appPartName, String serverName, String systemContainerName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=WebModule,name=" );
		sb.append( webModuleName );

		// Unlike the EJB module builder, this one always writes the J2EEApplication key.
		if( ( appPartName != null ) && ( appPartName.length() > 0 ) )
		{
			sb.append( ",J2EEApplication=" );
			sb.append( appPartName );
		}
		else
		{
			// A null or empty appPartName is written as the literal value null, giving for example
			// ...,name=w,J2EEApplication=null,J2EEServer=s,...
			sb.append( ",J2EEApplication=null" );
		}

		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		sb.append( ",J2EESystemContainer=" );
		sb.append( systemContainerName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * The parameter order (server, container, war, application) differs from the output order,
	 * which is name, WebModule, J2EEApplication, J2EEServer, J2EESystemContainer.
	 */
	static public String createServletName( String servletName, String serverNamePart, String systemContainerName, String warNamePart, String appPartName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=Servlet,name=" );
		sb.append( servletName );
		sb.append( ",WebModule=" );
		sb.append( warNamePart );

		if( ( appPartName != null ) && ( appPartName.length() > 0 ) )
		{
			sb.append( ",J2EEApplication=" );
			sb.append( appPartName );
		}
		else
		{
			// This writes the same literal null that createWebModuleName writes when there is no
			// application, so for the same inputs a servlet name and its module name agree on this
			// key.
			sb.append( ",J2EEApplication=null" );
		}

		sb.append( ",J2EEServer=" );
		sb.append( serverNamePart );
		sb.append( ",J2EESystemContainer=" );
		sb.append( systemContainerName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createResourceAdapterName( String rarName, String serverName, String systemContainerName, String connectorResourceName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=ResourceAdapter,name=" );
		sb.append( rarName );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );
		// Output order is name, J2EEServer, J2EESystemContainer, J2EEConnectorResource.
		// systemContainerName and connectorResourceName are appended as given, null included.
		sb.append( new StringBuffer( ",J2EESystemContainer=" ).append( systemContainerName ).toString() );
		sb.append( new StringBuffer( ",J2EEConnectorResource=" ).append( connectorResourceName ).toString() );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * This builder takes appPartName before ejbJarNamePart, the reverse of the session and
	 * message-driven bean builders below. Arguments must follow each method's own order.
	 */
	static public String createEntityBeanName( String ejbName, String serverNamePart, String systemContainerName, String appPartName, String ejbJarNamePart, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=EntityBean,name=" );
		sb.append( ejbName );
		sb.append( ",EJBModule=" );
		sb.append( ejbJarNamePart );

		// A missing application leaves the key out, as for EJB modules, instead of writing null as
		// web modules and servlets do.
		if( ( appPartName != null ) && ( appPartName.length() > 0 ) )
		{
			sb.append( ",J2EEApplication=" );
			sb.append( appPartName );
		}

		sb.append( ",J2EEServer=" );
		sb.append( serverNamePart );
		sb.append( ",J2EESystemContainer=" );
		sb.append( systemContainerName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * Output order is name, EJBModule, optional J2EEApplication, J2EEServer, J2EESystemContainer;
	 * the stateful and message-driven builders below use the same order.
	 */
	static public String createStatelessSessionBeanName( String ejbName, String serverNamePart, String systemContainerName, String ejbJarNamePart, String appPartName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=StatelessSessionBean,name=" );
		sb.append( ejbName );

		sb.append( ",EJBModule=" );
		sb.append( ejbJarNamePart );

		if( ( appPartName != null ) && ( appPartName.length() > 0 ) )
		{
			sb.append( ",J2EEApplication=" );
			sb.append( appPartName );
		}

		sb.append( ",J2EEServer=" );
		sb.append( serverNamePart );
		sb.append( ",J2EESystemContainer=" );
		sb.append( systemContainerName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	static public String createStatefulSessionBeanName( String ejbName, String serverNamePart, String systemContainerName, String ejbJarNamePart, String appPartName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=StatefulSessionBean,name=" );
		sb.append( ejbName );

		sb.append( ",EJBModule=" );
		sb.append( ejbJarNamePart );

		if( ( appPartName != null ) && ( appPartName.length() > 0 ) )
		{
			sb.append( ",J2EEApplication=" );
			sb.append( appPartName );
		}

		sb.append( ",J2EEServer=" );
		sb.append( serverNamePart );
		sb.append( ",J2EESystemContainer=" );
		sb.append( systemContainerName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * This has the same parameter order and the same rule for a missing application as the session
	 * bean builders; only the j2eeType differs.
	 */
	static public String createMessageDrivenBeanName( String ejbName, String serverNamePart, String systemContainerName, String ejbJarNamePart, String appPartName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=MessageDrivenBean,name=" );
		sb.append( ejbName );

		sb.append( ",EJBModule=" );
		sb.append( ejbJarNamePart );

		if( ( appPartName != null ) && ( appPartName.length() > 0 ) )
		{
			sb.append( ",J2EEApplication=" );
			sb.append( appPartName );
		}

		sb.append( ",J2EEServer=" );
		sb.append( serverNamePart );
		sb.append( ",J2EESystemContainer=" );
		sb.append( systemContainerName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	// Maps a kernlet state code to the corresponding state-manageable code.
	static public int convertKernletStateToStateManageable( int kernletState )
	{
		// Mapping: STATE_STARTED gives 1, STATE_STARTING gives 0, STATE_STOPPING gives 2, and
		// STATE_STOPPED, STATE_DESTROYING and STATE_DESTROYED all give 3. Because three
		// inputs share one result, the original code cannot be recovered from the output.
		if( kernletState == Kernlet.STATE_STARTED )
		{
			return 1;
		}
		else if( kernletState == Kernlet.STATE_STARTING )
		{
			return 0;
		}
		else if( kernletState == Kernlet.STATE_STOPPING )
		{
			return 2;
		}
		else if( kernletState == Kernlet.STATE_STOPPED )
		{
			return 3;
		}
		else if( kernletState == Kernlet.STATE_DESTROYING )
		{
			// The destroying and destroyed codes give the same result as stopped, so callers
			// cannot tell these three phases apart.
			return 3;
		}
		else if( kernletState == Kernlet.STATE_DESTROYED )
		{
			return 3;
		}

		// Any code not matched above, including a value outside the kernlet constants, falls
		// through to 4.
		return 4;
	}

	/**
	 * Output puts J2EEResourceAdapter and J2EEConnectorResource before J2EEServer and
	 * J2EESystemContainer, in an order unlike the parameter list.
	 */
	static public String createPooledConnectionFactoryName( String name, String serverNamePart, String systemContainerName, String connectorResourceName, String adapterNamePart, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=PooledConnectionFactory,name=" );
		sb.append( name );

		sb.append( ",J2EEResourceAdapter=" );
		sb.append( adapterNamePart );
		sb.append( ",J2EEConnectorResource=" );
		sb.append( connectorResourceName );

		sb.append( ",J2EEServer=" );
		sb.append( serverNamePart );
		sb.append( ",J2EESystemContainer=" );
		sb.append( systemContainerName );

		appendProperties( sb, properties );

		return sb.toString();
	}

	/**
	 * systemName fills the J2EESystemContainer key, which is written after J2EEServer.
	 */
	static public String createConnectorResourceName( String name, String serverName, String systemName, Hashtable properties )
	{
		StringBuffer sb = new StringBuffer();

		sb.append( defaultDomainName );
		sb.append( ":j2eeType=ConnectorResource,name=" );
		sb.append( name );
		sb.append( ",J2EEServer=" );
		sb.append( serverName );

		sb.append( ",J2EESystemContainer=" );
		sb.append( systemName );

		appendProperties( sb, properties );

		return sb.toString();
	}
}
