/*
 * Reports fixed connection metadata: JMS version 1.1, provider version 4.0 with a constant
 * provider name, and the JMSX property names it supports. The names sit in a static list filled
 * once at class load, and each call to getJMSXPropertyNames returns a new enumeration over that
 * same list.
 */
package com.obnefen.eas.jms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.ConnectionMetaData;

public class ConnectionMetaDataImpl implements ConnectionMetaData
{
	static List jmsxProperties = new ArrayList();
	
	static {
		jmsxProperties.add ("JMSXDeliveryCount");
		jmsxProperties.add ("JMSXRcvTimestamp");
		jmsxProperties.add ("JMSXGroupID");
		jmsxProperties.add ("JMSXGroupSeq");
	}
	
	public ConnectionMetaDataImpl()
	{
	}
	
	public Enumeration getJMSXPropertyNames()
	{
		return Collections.enumeration (jmsxProperties);
	}

	public int getJMSMajorVersion()
	{
		return 1;
	}

	public int getJMSMinorVersion()
	{
		return 1;
	}

	public String getJMSVersion()
	{
		return "1.1";
	}

	public String getJMSProviderName()
	{
		return "EOS Vendor (www.vendor.example)";
	}

	public int getProviderMajorVersion()
	{
		return 4;
	}

	public int getProviderMinorVersion()
	{
		return 0;
	}

	public String getProviderVersion()
	{
		return "4.0";
	}
	
}
