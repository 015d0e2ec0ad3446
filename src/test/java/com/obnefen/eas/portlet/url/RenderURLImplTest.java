package com.obnefen.eas.portlet.url;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.PortletMode;

import org.junit.jupiter.api.Test;

class RenderURLImplTest
{
	/**
	 * The render URL an action returns: back to the portal page, naming the portlet window, with
	 * the render parameters the action set (a String or a String[] each) encoded.
	 */
	@Test
	void carriesThePortletWindowAndTheRenderParameters() throws Exception
	{
		RenderURLImpl url = new RenderURLImpl();
		url.setPortalURL("/portal/page");
		url.setPortletContextRoot("/shop");
		url.setPortletName("greeter");
		url.setWindowId("w1");
		url.setPortletMode(PortletMode.VIEW);
		Map parameters = new HashMap();
		parameters.put("who", "Bob & Ann");
		parameters.put("tag", new String[] {"a", "b"});
		url.setParameters(parameters);

		assertEquals("/portal/page?obnefen.portlet.context=%2Fshop&obnefen.portlet.mode=view"
			+ "&obnefen.portlet.name=greeter&obnefen.portlet.type=render&obnefen.portlet.window=w1"
			+ "&tag=a&tag=b&who=Bob+%26+Ann", url.toString());
		StringWriter xml = new StringWriter();
		url.write(xml, true);
		assertEquals(url.toString().replaceAll("&", "&amp;"), xml.toString());
	}
}
