/*
 * Dispatches a request to one web component, with run serving the container's own top-level
 * request and forward and include serving dispatches made from inside the application. The public
 * forward and include install the application's naming context as the java:comp context and
 * restore the previous one afterwards. The private forward and include0 unwrap to the raw HTTP
 * request and response and put forwarded or included views in front of them, either by splicing
 * into the caller's innermost wrapper or by wrapping. They then run a filter chain, cached per
 * path and dispatcher type, that ends in doService. The per-thread topResponse set by run lets a
 * later plain forward close the top-level buffer.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.FilterMapping;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.ServletMappingResult;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.impl.DefaultWebApplication;
import com.obnefen.eas.naming.protocol.java.javaURLContextFactory;
import com.obnefen.eas.util.URL;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.naming.Context;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * A RequestDispatcher that invokes a web component through its filter chain.
 * 
 */
public class ReflectiveRequestDispatcher implements RequestDispatcher {
	/**
	 * Debug output brackets each forward and include with the mapping value, and errors report
	 * filters whose config is missing.
	 */
	private static final Category log = Category
			.getInstance(ReflectiveRequestDispatcher.class.getName());

	/**
	 * Application whose naming context, filter mappings, filter configs and filter-chain cache are
	 * used by every dispatch.
	 */
	protected EasWebApplication webApp;

	/**
	 * Target component: it supplies the servlet instance and its name for servlet-name filter
	 * mappings, and it receives timing statistics.
	 */
	protected WebComponent webComp;

	/**
	 * Never null, since the constructor rejects null; its path selects the servlet instance, and
	 * its local URI selects the filters and forms the chain cache key.
	 */
	protected final ServletMappingResult mappingResult;

	/**
	 * True for named dispatchers: include then leaves the request and response unwrapped, and
	 * forward skips wrapping a request that is not already a wrapper.
	 */
	protected boolean named;

	/**
	 * Holds the response that run recorded for the current thread; a non-top-level forward whose
	 * response is not a wrapper closes that response's buffer.
	 */
	private static ThreadLocal topResponse = new ThreadLocal();

	public ReflectiveRequestDispatcher(EasWebApplication app,
			WebComponent webComp, ServletMappingResult smr, boolean named) {
		webApp = app;
		this.webComp = webComp;
		mappingResult = smr;

		// Every dispatch path dereferences the mapping result, so a null one is refused up front.
		if (smr == null) {
			throw new IllegalArgumentException("Mappingresult is null!");
		}

		this.named = named;
	}

	/**
	 * Forward a request to another resource in the web module.
	 */
	@Override
	public void forward(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {

		// The caller's java:comp context is saved and put back in finally, so a failing target
		// still leaves the thread with its original naming context.
		Context oldCtx = null;
		try {
			oldCtx = javaURLContextFactory.getJavaCompContext();
			Context appCtx = webApp.getNamingContext();

			javaURLContextFactory.setJavaCompContext(appCtx);

			forward(request, response, false);
		} finally {
			javaURLContextFactory.setJavaCompContext(oldCtx);
		}
	}

	/**
	 * Unlike the public forward, this does not switch the naming context; it forwards as top
	 * level, which uses the REQUEST type, leaves the response unwrapped and skips closing the
	 * output.
	 */
	public void run(HttpServletRequestImpl request,
			HttpServletResponseImpl response) throws IOException,
			ServletException {
		topResponse.set(response);
		// TODO: Do something about the topResponse when the request completes
		// so we don't leak memory for this thread.

		forward(request, response, true);
	}

	private void forward(ServletRequest request, ServletResponse response,
			boolean topLevel) throws IOException, ServletException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer(">---[forward: ").append(
					mappingResult.getValue()).append("]").toString());
		}

		// A committed response can no longer be reset, so forwarding after output has been sent
		// fails before any buffer is discarded.
		if (response.isCommitted()) {
			throw new IllegalStateException("Response is committed");
		}

		// Clear buffer
		// The response buffers should be reset when forwarding.
		response.resetBuffer();

		// Dispatch
		HttpServletRequest httpRequestBehind = getHttpRequest(request);
		HttpServletResponse httpResponseBehind = getHttpResponse(response);

		// Only run passes topLevel true, and its parameter is an HttpServletRequestImpl, so this
		// cast holds.
		if (topLevel) {
			((HttpServletRequestImpl) request).setMappingResult(mappingResult);
		}

		ServletRequest wrappedRequest;
		ServletRequestWrapper requestWrapper = null;
		// With a caller-supplied wrapper, the innermost wrapper is re-pointed at a forwarded view
		// of the raw request, so the outer wrappers stay in place. A plain request is wrapped only
		// for a non-named, non-top-level forward.
		if (request instanceof ServletRequestWrapper) {
			// Nested wrapper, override inner request.
			requestWrapper = lastRequestWrapper((ServletRequestWrapper) request);

			requestWrapper.setRequest(new ForwardedHttpServletRequest(webApp,
					httpRequestBehind, httpRequestBehind, mappingResult));
			wrappedRequest = request;
		} else if (!topLevel && !named) {
			wrappedRequest = new ForwardedHttpServletRequest(webApp, request,
					httpRequestBehind, mappingResult);
		} else {
			wrappedRequest = request;
		}

		ServletResponseWrapper responseWrapper = null;
		ServletResponse wrappedResponse;
		// A top-level response is used as is; otherwise the same splice-or-wrap rule as for the
		// request applies, with no exception for named dispatchers.
		if (topLevel) {
			wrappedResponse = response;
		} else if (response instanceof ServletResponseWrapper) {
			// Nested wrapper, override inner response.
			responseWrapper = lastResponseWrapper((ServletResponseWrapper) response);
			responseWrapper
					.setResponse(new ForwardedHttpServletResponse(webApp,
							request, httpRequestBehind, httpResponseBehind,
							httpResponseBehind));
			wrappedResponse = response;
		} else {
			wrappedResponse = new ForwardedHttpServletResponse(webApp, request,
					httpRequestBehind, response, httpResponseBehind);
		}

		FilterChainImpl filterChain = createFilterChain(wrappedRequest,
				(topLevel ? "REQUEST" : "FORWARD"));
		try {
			// The raw request's query string decides: ?jsp_precompile or ?jsp_precompile=true
			// returns without running filters or servlet, and ?jsp_precompile=yes throws, with the
			// wrappers still restored by finally.
			if (preCompile(httpRequestBehind.getQueryString())) {
				return;
			}

			// A null chain means the application has no filter mappings at all, so the servlet is
			// called directly.
			if (filterChain != null) {
				filterChain.doFilter(wrappedRequest, wrappedResponse);
			} else {
				doService(wrappedRequest, wrappedResponse);
			}
		} finally {
			// The innermost wrappers are pointed back at the raw request and response whether the
			// target returned or threw.
			if (requestWrapper != null) {
				requestWrapper.setRequest(httpRequestBehind);
			}
			if (responseWrapper != null) {
				responseWrapper.setResponse(httpResponseBehind);
			}
		}

		// Reached only when the target returned normally. A wrapper is flushed and its stream
		// closed, falling back to the writer; otherwise this thread's top-level response buffer is
		// closed, which needs run to have set topResponse on this thread.
		if (!topLevel) {
			// A forwarded response is finished once the target returns.
			if (wrappedResponse instanceof ServletResponseWrapper) {
				wrappedResponse.flushBuffer();
				try {
					((OutputStream) wrappedResponse.getOutputStream()).close();
				} catch (IllegalStateException illStateEx) {
					// The writer is in use instead of the stream.
					wrappedResponse.getWriter().close();
				}
			} else {
				// Close the buffer of the top-level response.
				HttpServletResponseImpl responseImpl = (HttpServletResponseImpl) topResponse
						.get();
				responseImpl.closeBuffer();
			}
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer("---<[forward: ").append(
					mappingResult.getValue()).append("]").toString());
		}
	}

	/**
	 * Follows getResponse through every wrapper to the innermost response; a non-HTTP innermost
	 * response fails the cast.
	 */
	private HttpServletResponse getHttpResponse(
			ServletResponse unwrappedResponse) {
		ServletResponse res = unwrappedResponse;
		while (res instanceof ServletResponseWrapper) {
			res = ((ServletResponseWrapper) res).getResponse();
		}
		return (HttpServletResponse) res;
	}

	/**
	 * Returns the wrapper that directly holds a non-wrapper response; a single wrapper returns
	 * itself.
	 */
	private ServletResponseWrapper lastResponseWrapper(
			ServletResponseWrapper response) {
		while (response.getResponse() instanceof ServletResponseWrapper) {
			response = (ServletResponseWrapper) response.getResponse();
		}
		return response;
	}

	/**
	 * Follows getRequest through every wrapper to the innermost request, which must be an
	 * HttpServletRequest.
	 */
	private HttpServletRequest getHttpRequest(ServletRequest unwrappedRequest) {
		ServletRequest req = unwrappedRequest;
		while (req instanceof ServletRequestWrapper) {
			req = ((ServletRequestWrapper) req).getRequest();
		}
		return (HttpServletRequest) req;
	}

	/**
	 * Returns the wrapper that directly holds a non-wrapper request; a single wrapper returns
	 * itself.
	 */
	private ServletRequestWrapper lastRequestWrapper(
			ServletRequestWrapper request) {
		while (request.getRequest() instanceof ServletRequestWrapper) {
			request = (ServletRequestWrapper) request.getRequest();
		}
		return request;
	}

	/**
	 * Includes
	 */
	@Override
	public void include(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {
		// Swaps the naming context in the same way as forward, so the included target sees this
		// application's java:comp entries.
		Context oldCtx = null;
		try {
			oldCtx = javaURLContextFactory.getJavaCompContext();
			Context appCtx = webApp.getNamingContext();
			javaURLContextFactory.setJavaCompContext(appCtx);

			include0(request, response);
		} finally {
			javaURLContextFactory.setJavaCompContext(oldCtx);
		}
	}

	/**
	 * Unlike forward, this does not check for a committed response, reset the buffer or close the
	 * output, so the caller can keep writing after the include.
	 */
	private void include0(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer(">---[include: ").append(
					mappingResult.getValue()).append("]").toString());
		}

		HttpServletRequest httpRequestBehind = getHttpRequest(request);
		HttpServletResponse httpResponseBehind = getHttpResponse(response);

		// Dispatch
		ServletRequest wrappedRequest;
		ServletRequestWrapper requestWrapper = null;
		ServletRequest requestToRestore = null;
		if (named) {
			// Named dispatchers leave the request unwrapped.
			wrappedRequest = request;
		} else if (request instanceof ServletRequestWrapper) {
			// Nested wrapper, override inner request.
			requestWrapper = lastRequestWrapper((ServletRequestWrapper) request);
			// The wrapper's current target is saved so that finally restores exactly what was
			// there before the splice.
			requestToRestore = requestWrapper.getRequest();

			requestWrapper.setRequest(new IncludedHttpServletRequest(webApp,
					httpRequestBehind, httpRequestBehind, mappingResult));

			wrappedRequest = request;
		} else {
			wrappedRequest = new IncludedHttpServletRequest(webApp, request,
					httpRequestBehind, mappingResult);
		}

		ServletResponse wrappedResponse;
		ServletResponseWrapper responseWrapper = null;
		ServletResponse responseToRestore = null;
		if (named) {
			wrappedResponse = response;
		} else if (response instanceof ServletResponseWrapper) {
			responseWrapper = lastResponseWrapper((ServletResponseWrapper) response);
			responseToRestore = responseWrapper.getResponse();
			responseWrapper.setResponse(new IncludedHttpServletResponse(webApp,
					request, httpRequestBehind, httpResponseBehind,
					httpResponseBehind));
			wrappedResponse = response;
		} else {
			wrappedResponse = new IncludedHttpServletResponse(webApp, request,
					httpRequestBehind, response, httpResponseBehind);
		}

		try {
			FilterChainImpl filterChain = createFilterChain(wrappedRequest,
					"INCLUDE");
			if (filterChain != null) {
				filterChain.doFilter(wrappedRequest, wrappedResponse);
			} else {
				doService(wrappedRequest, wrappedResponse);
			}
		} finally {
			// The saved targets are non-null only when a splice happened, so named and freshly
			// wrapped cases restore nothing.
			if (requestToRestore != null) {
				requestWrapper.setRequest(requestToRestore);
			}
			if (responseToRestore != null) {
				responseWrapper.setResponse(responseToRestore);
			}
		}

	}

	/**
	 * The servlet instance comes from the component for the mapped path. The elapsed wall-clock
	 * milliseconds are reported in finally, so failed calls are timed too.
	 */
	protected void doService(ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
		Servlet servlet = null;
		long startInvocationTime = System.currentTimeMillis();
		long endInvocationTime = startInvocationTime;

		try {
			servlet = webComp.getInstance(mappingResult.getPath());
			servlet.service(request, response);
		} catch (ServletException servletEx) {
			// An exception that carries only a root cause gets it copied into the standard cause
			// chain before being rethrown. initCause throws if a cause was already initialized;
			// that failure is logged at debug level and ignored.
			if (servletEx.getCause() == null
					&& servletEx.getRootCause() != null) {
				try {
					servletEx.initCause(servletEx.getRootCause());
				} catch (Exception loggingEx) {
					if (log.isDebugEnabled()) {
						log.debug(
								new StringBuffer("Exception setting initCause on ")
										.append(servletEx).toString(),
								loggingEx);
					}
				}

			}
			throw servletEx;
		} finally {
			endInvocationTime = System.currentTimeMillis();
			webComp.updateStatistics(endInvocationTime - startInvocationTime);
		}
	}

	WebComponent getWebComponent() {
		return webComp;
	}

	/**
	 * Steps through the filters with a mutable index, so each dispatch needs a new instance. With
	 * two filters, the first and second doFilter calls run filters[0] and filters[1], and the
	 * third calls doService.
	 */
	class FilterChainImpl implements FilterChain {
		Filter[] filters;

		int index = 0;

		FilterChainImpl(Filter[] filters) {
			this.filters = filters;
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response)
				throws IOException, ServletException {
			if (index < filters.length) {
				filters[index++]
						.doFilter(request, response, (FilterChain) this);
			} else {
				// End of the chain: invoke the target servlet.
				doService(request, response);
			}
		}
	}

	/**
	 * Returns null when the application has no filter mappings; otherwise the array is built once
	 * per path and dispatcher key and then read from the cache. A cached empty array still yields
	 * a chain, one that goes straight to doService.
	 */
	private FilterChainImpl createFilterChain(ServletRequest request,
			String dispatcher) throws ServletException {

		ArrayList urlPatternFilters;
		ArrayList servletNameFilters;

		String path = mappingResult.getLocalURI();

		// Honour interplay with error handling
		if (request.getAttribute("javax.servlet.error.status_code") != null) {
			dispatcher = "ERROR";
		}

		FilterMapping[] mappings = ((DefaultWebApplication) webApp)
				.getFilterMappings();
		if (mappings == null || mappings.length == 0) {
			return null;
		}

		// Filter chains are cached per path and dispatcher type.
		Filter[] filters = webApp.getCachedFilterChain(path, dispatcher);
		if (filters == null) {
			urlPatternFilters = new ArrayList();
			servletNameFilters = new ArrayList();

			try {
				for (int i = 0; i < mappings.length; i++) {
					String filterName = mappings[i].getFilter().getName();
					String[] dispatchers = mappings[i].getDispatchers();
					String urlPattern = mappings[i].getUrlPattern();
					int j = 0;

					for (j = 0; j < dispatchers.length
							&& !dispatchers[j].equals(dispatcher); j++)
						;

					// The scan leaves j at the first matching dispatcher or at dispatchers.length,
					// so inequality means this mapping applies.
					if (j != dispatchers.length) {
						// this one matched our dispatch type
						// now is it a servlet name or a url mapping we match?
						if (urlPattern != null) {
							// A mapping that has a URL pattern is matched only by that pattern,
							// even if it also names a servlet.
							if (URL.match(urlPattern, path)) {
								FilterConfigImpl fc = (FilterConfigImpl) webApp
										.getFilterConfigs().get(filterName);

								if (fc != null) {
									Filter filter = fc.getFilter();
									urlPatternFilters.add(filter);
								} else {
									log
											.error(new StringBuffer(
													"FilterConfig is null for filter: ")
													.append(filterName)
													.toString());
								}
							}
						} else if (mappings[i].getServletName() != null) {
							// The target's name is read through webComp as a ModelElement; a null
							// name never matches.
							if (matchFiltersServlet(mappings[i]
									.getServletName(), ((ModelElement) webComp)
									.getName())) {
								FilterConfigImpl fc = (FilterConfigImpl) webApp
										.getFilterConfigs().get(filterName);
								if (fc != null) {
									Filter filter = fc.getFilter();
									servletNameFilters.add(filter);
								} else {
									log
											.error(new StringBuffer(
													"FilterConfig is null for filter: ")
													.append(filterName)
													.toString());
								}
							}
						} else {
							// The mapping matched the dispatcher type but has neither a pattern
							// nor a servlet name, so it contributes no filter.
							log
									.warn(new StringBuffer(
											"No filter-mapping for filter: ")
											.append(filterName).toString());
						}
					}
				}
			} catch (IllegalAccessException iAEx) {
				// Looking up the filter can fail to instantiate it; the dispatch then fails and
				// nothing is cached for this key.
				throw new ServletException("Error initializing filter", iAEx);
			} catch (InstantiationException iEx) {
				throw new ServletException("Error initializing filter", iEx);
			}

			// For example, mappings A by URL, B by servlet name and C by URL that all match give
			// the chain [A, C, B].
			filters = new Filter[urlPatternFilters.size()
					+ servletNameFilters.size()];
			// puts the URL mappings before the servlet names
			// the order between same type is defined by the order in the
			// deployment descriptor
			for (int i = 0; i < urlPatternFilters.size(); i++) {
				filters[i] = (Filter) urlPatternFilters.get(i);
			}
			for (int i = 0; i < servletNameFilters.size(); i++) {
				filters[i + urlPatternFilters.size()] = (Filter) servletNameFilters
						.get(i);
			}

			webApp.setCachedFilterChain(path, dispatcher, filters);
		}
		return new FilterChainImpl(filters);

	}

	/**
	 * An exact, case-sensitive comparison with no wildcard support.
	 */
	private boolean matchFiltersServlet(String filterServlet, String filteredName) {
		if (filteredName == null)
			return false;
		else
			return filteredName.equals(filterServlet);
	}

	private final static String PRECOMPILE = "jsp_precompile";

	/*
	 * Evaluates a "jsp_precompile" parameter in the query string. Returns true
	 * if it is present without a value or with the value "true", in which case
	 * the target must not be executed.
	 */
	private boolean preCompile(String queryString) throws ServletException {
		if (queryString == null)
			return false;
		// The first occurrence anywhere in the query string is used, not only one at a parameter
		// boundary.
		int start = queryString.indexOf(PRECOMPILE);
		if (start == -1)
			return false;

		queryString = queryString.substring(start + PRECOMPILE.length());

		if (queryString.length() == 0)
			return true; // ie. ?jsp_precompile
		if (queryString.startsWith("&"))
			return true; // ie. ?jsp_precompile&xxx=yyyy

		if (!queryString.startsWith("="))
			// ie., ?jsp_precompileABCD
			return false;

		// The value runs from after the equals sign to the next ampersand or the end. For
		// =true&x=1 the ampersand is at 5, so the value is substring(1,5), which is true. An empty
		// value, as in jsp_precompile=, reaches the exception.
		int limit = queryString.length();
		int ampersand = queryString.indexOf("&");
		if (ampersand > 0)
			limit = ampersand;
		String value = queryString.substring(1, limit);

		if (value.equals("true"))
			return true; // true case
		else if (value.equals("false"))
			return false; // false case

		else
			throw new ServletException("jsp_precompile request parameter, set to"
					+ value);

	}

}
