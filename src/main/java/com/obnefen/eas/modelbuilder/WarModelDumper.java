/*
 * Turns a WebApplication model back into a web.xml DOM document. dump() checks the module's type,
 * makes a new document in the inherited doc field and hands it to handleWebApp. handleWebApp
 * appends the top-level children in a fixed order and calls the handle* helpers for parameters,
 * filters, servlets, error pages, JSP config, security constraints and EJB references. Servlets,
 * servlet mappings, resource references, env entries, EJB references and JSP property groups are
 * picked by type from the application's model elements with TypePredicate. The other sections come
 * from the application's own getters and maps, and map-backed sections follow the iteration order
 * of the maps the model returns.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.Filter;
import com.obnefen.eas.api.metamodel.FilterMapping;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.JSPComponent;
import com.obnefen.eas.api.metamodel.JSPPropertyGroup;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.Parameter;
import com.obnefen.eas.api.metamodel.PortletComponent;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebResourceCollection;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writer-class for WebApplication: the web.xml of the model. */
public class WarModelDumper extends ModelDumper
{
	/**
	 * Convert WebApplication model to deployment descriptor xml. The root element gets no
	 * namespace or version; the caller declares the one it writes.
	 *
	 * @param module Target model.
	 *
	 * @return DOM representation of deployment descriptor.
	 */
	public Document dump(J2EEModule module)
	{
		// Any other module type is rejected with IllegalArgumentException. A null module also
		// enters this branch, and building the message then throws NullPointerException at
		// module.getClass().
		if (!(module instanceof WebApplication)) {
			throw new IllegalArgumentException("Argument must be of type " + WebApplication.class.getName() + " (was "
					+ module.getClass().getName() + ")");
		}
		// createDocument replaces doc, so every dump starts from an empty document, and an earlier
		// result is not changed by later calls.
		createDocument();
		handleWebApp(doc, (WebApplication) module);

		return doc;
	}

	/**
	 * Children are appended in the order of the web-app 2.4 schema.
	 */
	void handleWebApp(Document doc, WebApplication webApp)
	{
		Element webAppElm = doc.createElement("web-app");
		doc.appendChild(webAppElm);

		appendPCDataOpt(webAppElm, "description", webApp.getDescription());
		appendPCDataOpt(webAppElm, "display-name", webApp.getDisplayName());
		// icon is written only when at least one icon is set. A missing icon inside it is left out
		// rather than written empty.
		if (webApp.getSmallIcon() != null || webApp.getLargeIcon() != null) {
			Element iconElm = newElement(webAppElm, "icon");
			appendPCDataOpt(iconElm, "small-icon", webApp.getSmallIcon());
			appendPCDataOpt(iconElm, "large-icon", webApp.getLargeIcon());
		}
		// distributable is an empty marker element, present only when the flag is true.
		if (webApp.getDistributable()) {
			appendEmptyChild(webAppElm, "distributable");
		}

		Parameter[] params = webApp.getContextParams();
		for (int i = 0; i < params.length; i++) {
			handleParam(webAppElm, "context-param", params[i]);
		}

		Filter[] filters = webApp.getFilters();
		for (int i = 0; i < filters.length; i++) {
			handleFilter(webAppElm, filters[i]);
		}
		FilterMapping[] filterMappings = webApp.getFilterMappings();
		for (int i = 0; i < filterMappings.length; i++) {
			handleFilterMapping(webAppElm, filterMappings[i]);
		}

		// Each listener class gets its own listener element. The Class overload of appendPCData
		// writes the class name, so a listener com.x.L gives
		// <listener-class>com.x.L</listener-class>.
		Class[] listeners = webApp.getListenerClasses();
		for (int i = 0; i < listeners.length; i++) {
			appendPCData(newElement(webAppElm, "listener"), "listener-class", listeners[i]);
		}

		// All WebComponent elements are collected here, PortletComponents included; the loop skips
		// those. JSP components are WebComponents too, and handleServlet writes them with a
		// jsp-file.
		WebComponent[] components = (WebComponent[]) webApp.selectModelElements(new TypePredicate(WebComponent.class),
				new WebComponent[0]);
		for (int i = 0; i < components.length; i++) {
			// Portlets are declared in portlet.xml, not here.
			if (!(components[i] instanceof PortletComponent)) {
				handleServlet(webAppElm, components[i]);
			}
		}
		ServletMapping[] servletMappings = (ServletMapping[]) webApp.selectModelElements(new TypePredicate(
				ServletMapping.class), new ServletMapping[0]);
		for (int i = 0; i < servletMappings.length; i++) {
			Element mappingElm = newElement(webAppElm, "servlet-mapping");
			appendPCData(mappingElm, "servlet-name", servletMappings[i].getName());
			appendPCData(mappingElm, "url-pattern", servletMappings[i].getURLPattern());
		}

		// session-config is always written. The timeout is made into text with String.valueOf, so
		// a timeout of 30 gives <session-timeout>30</session-timeout>.
		appendPCData(newElement(webAppElm, "session-config"), "session-timeout", String.valueOf(webApp
				.getSessionTimeout()));

		// One mime-mapping per map entry. Keys and values are cast to String, so any other type in
		// the mime map throws ClassCastException.
		Iterator itor = webApp.getMimeMap().entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry entry = (Map.Entry) itor.next();
			Element mimeElm = newElement(webAppElm, "mime-mapping");
			appendPCData(mimeElm, "extension", (String) entry.getKey());
			appendPCData(mimeElm, "mime-type", (String) entry.getValue());
		}

		String[] welcomeFiles = webApp.getWelcomeFiles();
		// An empty welcome file array writes no welcome-file-list at all.
		if (welcomeFiles.length > 0) {
			Element listElm = newElement(webAppElm, "welcome-file-list");
			for (int i = 0; i < welcomeFiles.length; i++) {
				appendPCData(listElm, "welcome-file", welcomeFiles[i]);
			}
		}

		// Error pages and then jsp-config sit between the welcome files and the resource
		// references, as the schema order needs.
		handleErrorPages(webAppElm, webApp);
		handleJspConfig(webAppElm, webApp);

		ResourceReference[] resRefs = (ResourceReference[]) webApp.selectModelElements(new TypePredicate(
				ResourceReference.class), new ResourceReference[0]);
		// As in the ejb-jar: a reference with an authorization is a resource-ref, one without a
		// resource-env-ref.
		for (int i = 0; i < resRefs.length; i++) {
			if (resRefs[i].getAuthorization() == null) {
				Element refElm = newElement(webAppElm, "resource-env-ref");
				appendPCDataOpt(refElm, "description", resRefs[i].getDescription());
				appendPCData(refElm, "resource-env-ref-name", resRefs[i].getName());
				appendPCData(refElm, "resource-env-ref-type", resRefs[i].getType());
			}
		}
		// A second pass over the same array writes every resource-ref after all resource-env-refs,
		// so the two kinds never interleave. res-auth is set here by the loop's condition, while
		// res-sharing-scope is left out when null.
		for (int i = 0; i < resRefs.length; i++) {
			if (resRefs[i].getAuthorization() != null) {
				Element refElm = newElement(webAppElm, "resource-ref");
				appendPCDataOpt(refElm, "description", resRefs[i].getDescription());
				appendPCData(refElm, "res-ref-name", resRefs[i].getName());
				appendPCData(refElm, "res-type", resRefs[i].getType());
				appendPCData(refElm, "res-auth", resRefs[i].getAuthorization());
				appendPCDataOpt(refElm, "res-sharing-scope", resRefs[i].getSharingScope());
			}
		}

		SecurityConstraint[] constraints = webApp.getSecurityConstraints();
		for (int i = 0; i < constraints.length; i++) {
			handleSecurityConstraint(webAppElm, constraints[i]);
		}

		// login-config is written when any of the auth method, realm name or form login page is
		// set. form-login-config needs a login page, and its error page is then always written, as
		// an empty element if null.
		if (webApp.getAuthMethod() != null || webApp.getRealmName() != null || webApp.getFormLoginPage() != null) {
			Element loginElm = newElement(webAppElm, "login-config");
			appendPCDataOpt(loginElm, "auth-method", webApp.getAuthMethod());
			appendPCDataOpt(loginElm, "realm-name", webApp.getRealmName());
			if (webApp.getFormLoginPage() != null) {
				Element formElm = newElement(loginElm, "form-login-config");
				appendPCData(formElm, "form-login-page", webApp.getFormLoginPage());
				appendPCData(formElm, "form-error-page", webApp.getFormErrorPage());
			}
		}

		// Every security role of the application is declared by name, with an optional
		// description.
		SecurityRole[] roles = webApp.getSecurityRoles();
		for (int i = 0; i < roles.length; i++) {
			Element roleElm = newElement(webAppElm, "security-role");
			appendPCDataOpt(roleElm, "description", roles[i].getDescription());
			appendPCData(roleElm, "role-name", roles[i].getName());
		}

		// env-entry-value is optional and is left out when null. Name and type are always written.
		EnvironmentEntry[] envEntries = (EnvironmentEntry[]) webApp.selectModelElements(new TypePredicate(
				EnvironmentEntry.class), new EnvironmentEntry[0]);
		for (int i = 0; i < envEntries.length; i++) {
			Element envElm = newElement(webAppElm, "env-entry");
			appendPCDataOpt(envElm, "description", envEntries[i].getDescription());
			appendPCData(envElm, "env-entry-name", envEntries[i].getName());
			appendPCData(envElm, "env-entry-type", envEntries[i].getType());
			appendPCDataOpt(envElm, "env-entry-value", envEntries[i].getValue());
		}

		EjbReference[] ejbRefs = (EjbReference[]) webApp.selectModelElements(new TypePredicate(EjbReference.class),
				new EjbReference[0]);
		// Remote references are written first as ejb-ref with home and remote. A second pass
		// writes the local ones as ejb-local-ref with local-home and local. handleEjbRef has
		// already written the shared description, name and type before these interface elements.
		for (int i = 0; i < ejbRefs.length; i++) {
			if (!ejbRefs[i].isLocal()) {
				Element refElm = handleEjbRef(webAppElm, "ejb-ref", ejbRefs[i]);
				appendPCData(refElm, "home", ejbRefs[i].getHomeName());
				appendPCData(refElm, "remote", ejbRefs[i].getRemoteName());
				appendPCDataOpt(refElm, "ejb-link", ejbRefs[i].getEjbLinkName());
			}
		}
		for (int i = 0; i < ejbRefs.length; i++) {
			if (ejbRefs[i].isLocal()) {
				Element refElm = handleEjbRef(webAppElm, "ejb-local-ref", ejbRefs[i]);
				appendPCData(refElm, "local-home", ejbRefs[i].getLocalHomeName());
				appendPCData(refElm, "local", ejbRefs[i].getLocalName());
				appendPCDataOpt(refElm, "ejb-link", ejbRefs[i].getEjbLinkName());
			}
		}

		Map localeEncodings = webApp.getLocaleEncodingMap();
		// The list element appears only for a non-empty map. itor is reused from the mime-map loop
		// and points at this map's entries from here on.
		if (!localeEncodings.isEmpty()) {
			Element listElm = newElement(webAppElm, "locale-encoding-mapping-list");
			itor = localeEncodings.entrySet().iterator();
			while (itor.hasNext()) {
				Map.Entry entry = (Map.Entry) itor.next();
				Element mappingElm = newElement(listElm, "locale-encoding-mapping");
				appendPCData(mappingElm, "locale", (String) entry.getKey());
				appendPCData(mappingElm, "encoding", (String) entry.getValue());
			}
		}
	}

	/**
	 * Used for both context-param and init-param. The description is left out when null, but
	 * param-name and param-value are always written, as empty elements if null.
	 */
	void handleParam(Element parentElm, String name, Parameter param)
	{
		Element paramElm = newElement(parentElm, name);
		appendPCDataOpt(paramElm, "description", param.getDescription());
		appendPCData(paramElm, "param-name", param.getName());
		appendPCData(paramElm, "param-value", param.getValue());
	}

	/**
	 * The init-params of servlets and filters are their Parameter children.
	 */
	void handleInitParams(Element parentElm, Namespace owner)
	{
		// The Parameter elements are selected from owner by type, so every Parameter in a filter
		// or servlet becomes one init-param, in the order selectModelElements returns them.
		Parameter[] params = (Parameter[]) owner.selectModelElements(new TypePredicate(Parameter.class),
				new Parameter[0]);
		for (int i = 0; i < params.length; i++) {
			handleParam(parentElm, "init-param", params[i]);
		}
	}

	void handleFilter(Element webAppElm, Filter filter)
	{
		Element filterElm = newElement(webAppElm, "filter");
		appendPCDataOpt(filterElm, "description", filter.getDescription());
		appendPCDataOpt(filterElm, "display-name", filter.getDisplayName());
		appendPCData(filterElm, "filter-name", filter.getName());
		appendPCData(filterElm, "filter-class", filter.getFilterClass());
		handleInitParams(filterElm, filter);
	}

	void handleFilterMapping(Element webAppElm, FilterMapping filterMapping)
	{
		Element mappingElm = newElement(webAppElm, "filter-mapping");
		// The filter is named through the mapping's Filter object, so a mapping must have its
		// filter set.
		appendPCData(mappingElm, "filter-name", filterMapping.getFilter().getName());
		// A mapping is written with either its URL pattern or, when that is null, its servlet
		// name, never both. Its dispatchers follow, one element each.
		if (filterMapping.getUrlPattern() != null) {
			appendPCData(mappingElm, "url-pattern", filterMapping.getUrlPattern());
		} else {
			appendPCData(mappingElm, "servlet-name", filterMapping.getServletName());
		}
		String[] dispatchers = filterMapping.getDispatchers();
		for (int i = 0; i < dispatchers.length; i++) {
			appendPCData(mappingElm, "dispatcher", dispatchers[i]);
		}
	}

	void handleServlet(Element webAppElm, WebComponent component)
	{
		ModelElement element = (ModelElement) component;
		Element servletElm = newElement(webAppElm, "servlet");
		appendPCDataOpt(servletElm, "description", element.getDescription());
		appendPCData(servletElm, "servlet-name", element.getName());
		// A JSPComponent gets a jsp-file instead of a servlet-class, and its filename gets a
		// leading slash: index.jsp becomes /index.jsp.
		if (component instanceof JSPComponent) {
			appendPCData(servletElm, "jsp-file", "/" + ((JSPComponent) component).getJSPFilename());
		} else {
			appendPCData(servletElm, "servlet-class", component.getClassname());
		}
		handleInitParams(servletElm, (Namespace) component);
		// load-on-startup carries the startup sequence and is written only when load on startup is
		// on. A sequence of 2 gives <load-on-startup>2</load-on-startup>.
		if (component.getLoadOnStartup()) {
			appendPCData(servletElm, "load-on-startup", String.valueOf(component.getStartupSeq()));
		}
		// run-as is skipped for a null or empty identity.
		if (component.getRunAsIdentity() != null && component.getRunAsIdentity().length() > 0) {
			appendPCData(newElement(servletElm, "run-as"), "role-name", component.getRunAsIdentity());
		}
		// Each key of the security role map becomes a security-role-ref. Its role-link is the name
		// of the role that getSecurityRoleMapping returns for that key.
		Iterator itor = component.getSecurityRoleMap().keySet().iterator();
		while (itor.hasNext()) {
			String roleName = (String) itor.next();
			Element refElm = newElement(servletElm, "security-role-ref");
			appendPCData(refElm, "role-name", roleName);
			appendPCData(refElm, "role-link", component.getSecurityRoleMapping(roleName).getName());
		}
	}

	/**
	 * Error codes first, then exception types.
	 */
	void handleErrorPages(Element webAppElm, WebApplication webApp)
	{
		Iterator itor = webApp.getErrorCodePageMap().entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry entry = (Map.Entry) itor.next();
			Element pageElm = newElement(webAppElm, "error-page");
			// The code key is written with toString(), so a key of 404 gives
			// <error-code>404</error-code>.
			appendPCData(pageElm, "error-code", entry.getKey().toString());
			appendPCData(pageElm, "location", (String) entry.getValue());
		}
		itor = webApp.getExceptionPageMap().entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry entry = (Map.Entry) itor.next();
			Element pageElm = newElement(webAppElm, "error-page");
			// Exception keys are cast to Class, and the Class overload writes their name, such as
			// java.io.IOException.
			appendPCData(pageElm, "exception-type", (Class) entry.getKey());
			appendPCData(pageElm, "location", (String) entry.getValue());
		}
	}

	/**
	 * jsp-config is written only for property groups (it does not exist before web-app 2.4).
	 */
	void handleJspConfig(Element webAppElm, WebApplication webApp)
	{
		JSPPropertyGroup[] groups = (JSPPropertyGroup[]) webApp.selectModelElements(new TypePredicate(
				JSPPropertyGroup.class), new JSPPropertyGroup[0]);
		// Without property groups nothing is written, not even an empty jsp-config.
		if (groups.length == 0) {
			return;
		}
		Element configElm = newElement(webAppElm, "jsp-config");
		for (int i = 0; i < groups.length; i++) {
			Element groupElm = newElement(configElm, "jsp-property-group");
			appendPCData(groupElm, "url-pattern", groups[i].getURLPattern());
			// el-ignored and scripting-invalid are always written, as the text true or false of
			// the group's flags.
			appendPCData(groupElm, "el-ignored", String.valueOf(groups[i].isELDisabled()));
			appendPCDataOpt(groupElm, "page-encoding", groups[i].getPageEncoding());
			appendPCData(groupElm, "scripting-invalid", String.valueOf(groups[i].isScriptingDisabled()));
			// is-xml appears only when a forced input type is set. It is true for exactly "XML"
			// and false for any other value, such as "JSP".
			if (groups[i].getForcedInputType() != null) {
				appendPCData(groupElm, "is-xml", String.valueOf("XML".equals(groups[i].getForcedInputType())));
			}
			String[] preludes = groups[i].getPreludes();
			// The null check in the loop condition makes a null preludes or codas array write
			// nothing.
			for (int j = 0; preludes != null && j < preludes.length; j++) {
				appendPCData(groupElm, "include-prelude", preludes[j]);
			}
			String[] codas = groups[i].getCodas();
			for (int j = 0; codas != null && j < codas.length; j++) {
				appendPCData(groupElm, "include-coda", codas[j]);
			}
		}
	}

	void handleSecurityConstraint(Element webAppElm, SecurityConstraint constraint)
	{
		Element constraintElm = newElement(webAppElm, "security-constraint");
		appendPCDataOpt(constraintElm, "display-name", constraint.getDisplayName());
		WebResourceCollection[] collections = constraint.getWebResourceCollections();
		for (int i = 0; i < collections.length; i++) {
			Element collectionElm = newElement(constraintElm, "web-resource-collection");
			appendPCData(collectionElm, "web-resource-name", collections[i].getName());
			String[] urlPatterns = collections[i].getUrlPatterns();
			for (int j = 0; j < urlPatterns.length; j++) {
				appendPCData(collectionElm, "url-pattern", urlPatterns[j]);
			}
			String[] httpMethods = collections[i].getHttpMethods();
			// A null http-method array lists no methods. The url pattern array is looped over
			// without a null check.
			for (int j = 0; httpMethods != null && j < httpMethods.length; j++) {
				appendPCData(collectionElm, "http-method", httpMethods[j]);
			}
		}
		AuthConstraint authConstraint = constraint.getAuthConstraint();
		// With no auth constraint, no auth-constraint element is written. An auth constraint
		// without roles gives an empty auth-constraint element.
		if (authConstraint != null) {
			Element authElm = newElement(constraintElm, "auth-constraint");
			SecurityRole[] roles = authConstraint.getSecurityRoles();
			for (int i = 0; i < roles.length; i++) {
				appendPCData(authElm, "role-name", roles[i].getName());
			}
		}
		// user-data-constraint is written only when a transport guarantee is set.
		if (constraint.getTransportGuarantee() != null) {
			appendPCData(newElement(constraintElm, "user-data-constraint"), "transport-guarantee", constraint
					.getTransportGuarantee());
		}
	}

	/**
	 * The part ejb-ref and ejb-local-ref share; the interfaces and ejb-link follow.
	 */
	Element handleEjbRef(Element webAppElm, String name, EjbReference ref)
	{
		// The element is returned so that the caller appends the interface names and ejb-link
		// after ejb-ref-type, in schema order.
		Element refElm = newElement(webAppElm, name);
		appendPCDataOpt(refElm, "description", ref.getDescription());
		appendPCData(refElm, "ejb-ref-name", ref.getName());
		appendPCData(refElm, "ejb-ref-type", ref.getType());
		return refElm;
	}
}
