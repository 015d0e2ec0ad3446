/*
 * Adapts a servlet RequestDispatcher to the portlet dispatcher interface. The render include
 * unwraps the portlet request and response to their underlying servlet objects by casting them to
 * the container's own implementation classes, then runs a servlet include with them.
 */
package com.obnefen.eas.web.portlet;

import java.io.IOException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

import org.apache.log4j.Category;

public class PortletRequestDispatcherImpl implements PortletRequestDispatcher {
	
	private static final Category log = Category.getInstance(PortletRequestDispatcherImpl.class);
	
	private final RequestDispatcher dispatcher;

	public PortletRequestDispatcherImpl(RequestDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	public void include(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		try {
			// The casts require the container's RenderRequestImpl and RenderResponseImpl; any
			// other implementation causes a ClassCastException.
			dispatcher.include(
					((RenderRequestImpl)request).getHttpRequest(),
					((RenderResponseImpl)response).getHttpResponse());
		}
		catch (ServletException e) {
			// A ServletException is wrapped with its cause kept, while an IOException from the
			// include propagates unchanged.
			throw new PortletException("Exception during include", e);
		}
	}
	
	public void include(PortletRequest request, PortletResponse response) throws PortletException, IOException {
	}

	public void forward(PortletRequest request, PortletResponse response) throws PortletException, IOException, IllegalStateException {
	}

	public void include(ResourceRequest request, RenderResponse response) throws PortletException, IOException {
		try {
			dispatcher.include(
					((RenderRequestImpl)request).getHttpRequest(),
					((RenderResponseImpl)response).getHttpResponse());
		}
		catch (ServletException e) {
			throw new PortletException("Exception during include", e);
		}
	}
}
