/*
 * Models one deployable web module (".war"), keeping scalar settings such as timeout, context root
 * and login configuration in fields, and keeping most descriptor content (context parameters,
 * roles, constraints, references, filters, tag libraries, web services, JSP property groups) as
 * model elements in the inherited collection, read back through selectModelElements with type or
 * name predicates. initComponents must run before getComponent or getComponents, because it
 * creates the name-to-component index after installing each web service through the installer. Tag
 * libraries are resolved through a URI map, then existing model elements, then the loader. Error
 * pages are resolved exactly first, then by the nearest superclass. The JSP property group mapper
 * is built lazily and discarded whenever a model element is added or removed.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.container.WebServiceInstaller;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.Filter;
import com.obnefen.eas.api.metamodel.FilterMapping;
import com.obnefen.eas.api.metamodel.JSPPropertyGroup;
import com.obnefen.eas.api.metamodel.JavaCompEntriesHolder;
import com.obnefen.eas.api.metamodel.MessageDestinationReference;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Parameter;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.ServletMapper;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.TagLibrary;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class DefaultWebApplication extends AbstractJ2EEModule implements WebApplication,
		JavaCompEntriesHolder {
	// Class variables
	// /////////////////////////////////////////////////////

	private static final Category log = Category.getInstance(DefaultWebApplication.class.getName());

	/**
	 * Orders exception classes so that a subclass sorts before any class it extends, which lets
	 * getErrorPageMapping scan keys in ascending order and meet the most specific match first. For
	 * example, compare(Exception.class, IOException.class) returns 1, so Exception sorts after
	 * IOException. Classes unrelated by inheritance fall back to ordering by name.
	 */
	private static Comparator exceptionComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			// Identical keys must compare as 0 so a TreeMap lookup of an existing key finds it.
			if (o1 == o2)
				return 0;

			Class c1 = (Class) o1;
			Class c2 = (Class) o2;

			if (c1.isAssignableFrom(c2))
				return 1;

			if (c2.isAssignableFrom(c1))
				return -1;

			return c1.getName().compareTo(c2.getName());
		}
	};

	// Instance variables
	// //////////////////////////////////////////////////

	protected String displayName;

	protected int sessionTimeout = 60;

	/**
	 * The repository directory to use for this particular web application.
	 */
	protected File repositoryDir;

	protected String contextRoot;

	protected Map tagLibMap = new HashMap();

	protected TagLibLoader tagLibLoader;

	protected Map errorCodePageMap = new HashMap();

	protected TreeMap exceptionPageMap = new TreeMap(exceptionComparator);

	protected Map mimeMap = new HashMap();

	protected boolean distributable;

	protected ArrayList welcomeFiles = new ArrayList();

	protected ArrayList listenerClasses = new ArrayList();

	protected ArrayList filterMappings = new ArrayList();

	protected String authMethod;

	protected String realmName;

	protected String formLoginPage;

	protected String formErrorPage;

	protected ArrayList endpointNames = new ArrayList();

	protected boolean persistentSessions = false;

	protected Map localeEncodingMap = new HashMap();

	protected Map name2component;

	protected WebServiceInstaller webServiceInstaller;

	protected ServletMapper jspPropertyGroupsMap;

	// Mutator methods
	// //////////////////////////////////////////////////

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setSessionTimeout(int timeout) {
		this.sessionTimeout = timeout;
	}

	public int getSessionTimeout() {
		return this.sessionTimeout;
	}

	public void setRepositoryDir(File repDir) {
		this.repositoryDir = repDir;
	}

	public File getRepositoryDir() {
		return this.repositoryDir;
	}

	/**
	 * Normalizes the root to either "" or "/name" with no trailing slash: "/" becomes "", "shop"
	 * becomes "/shop", and "shop/" and "/shop/" both become "/shop". Only one trailing slash is
	 * removed, and null is stored unchanged.
	 */
	public void setContextRoot(String contextRoot) {
		if (contextRoot != null) {
			if ("/".equals(contextRoot))
				contextRoot = "";

			if (contextRoot.length() > 0 && !contextRoot.startsWith("/")) {
				contextRoot = '/' + contextRoot;
			}

			if (contextRoot.endsWith("/")) {
				contextRoot = contextRoot.substring(0, contextRoot.length() - 1);
			}

		}
		this.contextRoot = contextRoot;
	}

	public String getContextRoot() {
		return this.contextRoot;
	}

	public void setWebServiceInstaller(WebServiceInstaller webServiceInstaller) {
		this.webServiceInstaller = webServiceInstaller;
	}

	public WebServiceInstaller getWebServiceInstaller() {
		return this.webServiceInstaller;
	}

	/**
	 * Web services are installed first, through the installer, so setWebServiceInstaller must have
	 * been called whenever the model contains any WebService. The component index is then rebuilt
	 * from scratch, so a second call discards the earlier index rather than adding to it.
	 */
	protected void initComponents(String systemContainerName) {
		WebService[] ws = (WebService[]) selectModelElements(new TypePredicate(
				WebService.class), new WebService[] {});

		for (int i = 0; i < ws.length; i++) {
			addWebService(ws[i], systemContainerName);
		}

		this.name2component = new HashMap();

		WebComponent[] comps = (WebComponent[]) selectModelElements(new TypePredicate(
				WebComponent.class), new WebComponent[] {});

		for (int i = 0; i < comps.length; i++) {
			addWebComponentClass(comps[i]);
		}
	}

	protected synchronized void addWebService(WebService ws, String systemContainerName) {
		getWebServiceInstaller().installWebService(ws, systemContainerName);
	}

	/**
	 * Claims ownership of the component and indexes it by name; a later component with the same
	 * name replaces the earlier entry.
	 */
	protected synchronized void addWebComponentClass(WebComponent wcc) {
		((ModelElement) wcc).setOwner(this);
		name2component.put(((ModelElement) wcc).getName(), wcc);
	}

	/**
	 * Returns null for an unknown name. The index exists only after initComponents has run.
	 */
	public WebComponent getComponent(String name) {
		return (WebComponent) name2component.get(name);
	}

	public WebComponent[] getComponents() {
		WebComponent[] result = new WebComponent[name2component.size()];
		name2component.values().toArray(result);
		return result;
	}

	public void setTagLibLoader(WebApplication.TagLibLoader loader) {
		this.tagLibLoader = loader;
	}

	public WebApplication.TagLibLoader getTagLibLoader() {
		return this.tagLibLoader;
	}

	public TagLibrary[] getTagLibraries() {
		return (TagLibrary[]) selectModelElements(
				new TypePredicate(TagLibrary.class), new TagLibrary[0]);
	}

	public void setTagLibMap(Map tagLibMap) {
		this.tagLibMap = tagLibMap;
	}

	public Map getTagLibMap() {
		return this.tagLibMap;
	}

	/**
	 * Resolution order is: the explicit URI map, then an already-loaded TagLibrary whose location
	 * matches, then the loader. For example, "urn:jsptld:/WEB-INF/tlds/x.tld" is stripped to
	 * "/WEB-INF/tlds/x.tld" for the map lookup, and then loses its leading slash, giving
	 * "WEB-INF/tlds/x.tld" as the location. A relative "tags/x.tld" requested from "/pages/a.jsp"
	 * resolves instead to "/pages/tags/x.tld".
	 */
	public synchronized TagLibrary getTagLibrary(String uri, final String jspUri) {
		String strippedURI;

		if (uri.startsWith("urn:jsptld:"))
			strippedURI = uri.substring("urn:jsptld:".length());
		else if (uri.startsWith("urn:jsptagdir:"))
			strippedURI = uri.substring("urn:jsptagdir:".length());
		else
			strippedURI = uri;

		TagLibrary result = (TagLibrary) tagLibMap.get(strippedURI);

		if (result != null) {
			if (log.isDebugEnabled())
				log.debug("Found mapped tag library for uri " + uri + ": " + result);
			return result;
		}

		// Without a map entry, only direct references are accepted. These are a URI ending in .tld
		// or .jar (tested on the unstripped form) or a stripped URI under /WEB-INF/tags. Anything
		// else is an error and yields null.
		if (!uri.endsWith(".tld") && !uri.endsWith(".jar")
				&& !strippedURI.startsWith("/WEB-INF/tags")) {
			log.error("No mapping or direct reference found for taglib URI \"" + uri + "\"");
			return null;
		}

		String rootUri = null;

		if (strippedURI.startsWith("/")) {
			strippedURI = strippedURI.substring(1);
		} else {
			// A JSP with no slash in its URI leaves path empty, so the library resolves to "/"
			// plus the stripped URI.
			String path = "";
			int idx = jspUri.lastIndexOf("/");

			if (idx >= 0)
				path = jspUri.substring(0, idx);

			rootUri = path + '/' + strippedURI;
		}

		if (rootUri != null)
			strippedURI = rootUri;

		if (log.isDebugEnabled())
			log.debug("Will load tag library " + strippedURI);

		final String location = strippedURI;

		Predicate findFromLocation = new Predicate() {
			public boolean eval(Object arg) {
				if (arg instanceof TagLibrary && location.equals(((TagLibrary) arg).getLocation()))
					return true;

				return false;
			}

			public Class baseType() {
				return TagLibrary.class;
			}
		};

		TagLibrary tagLibrary = (TagLibrary) selectModelElement(findFromLocation);

		if (tagLibrary == null) {
			// The loader must return exactly one library. Zero results and several results are
			// both logged and leave the result null.
			TagLibrary[] tagLibs = this.tagLibLoader.load(this, getRootDir(), strippedURI, true);

			if (tagLibs == null || tagLibs.length == 0) {
				log.error("Could not load tag library " + strippedURI);
			} else if (tagLibs.length > 1) {
				log.error("Ambigous taglib uri: " + strippedURI);
			} else {
				tagLibrary = tagLibs[0];
			}
		}

		return tagLibrary;
	}

	public void setInitParameter(String name, String value) {
	}

	public String getInitParameter(String string) {
		return null;
	}

	public Enumeration getInitParameterNames() {
		return null;
	}

	/**
	 * Replaces, rather than merges with, the current parameters: every existing Parameter element
	 * is removed before the new ones are added. Each add and each remove also discards the cached
	 * JSP property group mapper through the overrides below.
	 */
	public void setContextParams(Parameter[] params) {
		Parameter[] param = (Parameter[]) selectModelElements(new TypePredicate(
				Parameter.class), new Parameter[0]);

		for (int i = 0; i < param.length; i++)
			removeModelElement(param[i]);

		for (int i = 0; i < params.length; i++)
			addModelElement(params[i]);
	}

	public Parameter[] getContextParams() {
		return (Parameter[]) selectModelElements(
				new TypePredicate(Parameter.class), new Parameter[0]);
	}

	public SecurityRole getSecurityRole(String roleName) {
		return (SecurityRole) selectModelElement(new NameTypePredicate(roleName,
				SecurityRole.class));
	}

	public SecurityRole[] getSecurityRoles() {
		return (SecurityRole[]) selectModelElements(new TypePredicate(SecurityRole.class),
				new SecurityRole[0]);
	}

	public SecurityConstraint[] getSecurityConstraints() {
		return (SecurityConstraint[]) selectModelElements(new TypePredicate(
				SecurityConstraint.class), new SecurityConstraint[0]);
	}

	public ServletMapping[] getServletMappings() {
		return (ServletMapping[]) selectModelElements(new TypePredicate(ServletMapping.class),
				new ServletMapping[0]);
	}

	public WebService[] getWebServices() {
		return (WebService[]) selectModelElements(new TypePredicate(WebService.class),
				new WebService[0]);
	}

	public void addWebServiceReference(WebServiceReference webServiceRef) {
		if (webServiceRef != null)
			addModelElement(webServiceRef);
	}

	public WebServiceReference[] getWebServiceReferences() {
		return (WebServiceReference[]) selectModelElements(new TypePredicate(
				WebServiceReference.class), new WebServiceReference[0]);
	}

	/**
	 * The visitor sees this application before any of its child elements.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
		visitChildren(visitor);
	}

	public EjbReference[] getEjbReferences() {
		return (EjbReference[]) selectModelElements(
				new TypePredicate(EjbReference.class), new EjbReference[0]);
	}

	public ResourceReference[] getResourceReferences() {
		return (ResourceReference[]) selectModelElements(new TypePredicate(
				ResourceReference.class), new ResourceReference[0]);
	}

	public EnvironmentEntry[] getEnvironmentEntries() {
		return (EnvironmentEntry[]) selectModelElements(new TypePredicate(
				EnvironmentEntry.class), new EnvironmentEntry[0]);
	}

	/**
	 * Integer keys are treated as HTTP status codes. Every other key goes into the exception map,
	 * whose comparator casts keys to Class, so those keys must be Class objects.
	 */
	public void addErrorPageMapping(Object error, String location) {
		if (error instanceof Integer)
			errorCodePageMap.put(error, location);
		else
			exceptionPageMap.put(error, location);
	}

	/**
	 * A Class with no exact entry falls back to the first mapped superclass in comparator order,
	 * which is the most specific one. For example, with pages for Exception and IOException,
	 * FileNotFoundException resolves to the IOException page. A key that is neither Integer nor
	 * Class is rejected with IllegalArgumentException.
	 */
	public String getErrorPageMapping(Object error) {
		if (error instanceof Integer) {
			return (String) errorCodePageMap.get(error);
		} else if (error instanceof Class) {
			String result = (String) exceptionPageMap.get(error);

			if (result != null) {
				log.debug("found exact map: " + error + " -> " + result);
				return result;
			}

			for (Iterator i = exceptionPageMap.keySet().iterator(); i.hasNext();) {
				Class ex = (Class) i.next();

				if (ex.isAssignableFrom((Class) error)) {
					result = (String) exceptionPageMap.get(ex);
					log.debug("found indirect map: " + error + " -> " + result);

					return result;
				}
			}

			log.debug("found no map for: " + error);

			return null;
		} else {
			throw new IllegalArgumentException("must be Class or Integer");
		}
	}

	/**
	 * Returns the live map, so changes made by the caller alter this application's mappings.
	 */
	public Map getErrorCodePageMap() {
		return errorCodePageMap;
	}

	public void setErrorCodePageMap(Map map) {
		this.errorCodePageMap = map;
	}

	/**
	 * Returns an unordered HashMap copy. Edits to it do not reach the sorted map, which is not
	 * exposed.
	 */
	public Map getExceptionPageMap() {
		Map result = new HashMap();
		result.putAll(exceptionPageMap);
		return result;
	}

	/**
	 * Copies entries into the existing sorted map instead of replacing it, so the
	 * exception-ordering comparator keeps applying.
	 */
	public void setExceptionPageMap(Map map) {
		this.exceptionPageMap.clear();
		this.exceptionPageMap.putAll(map);
	}

	public void addMimeMapping(String extension, String mimeType) {
		mimeMap.put(extension, mimeType);
	}

	public String getMimeMapping(String extension) {
		return (String) mimeMap.get(extension);
	}

	public void setMimeMap(Map mimeMap) {
		this.mimeMap = mimeMap;
	}

	public Map getMimeMap() {
		return this.mimeMap;
	}

	public void setDistributable(boolean distributable) {
		this.distributable = distributable;
	}

	public boolean getDistributable() {
		return this.distributable;
	}

	public void addWelcomeFile(String fileName) {
		welcomeFiles.add(fileName);
	}

	/**
	 * Clears the existing list before adding, so the given array becomes the full, ordered welcome
	 * list.
	 */
	public void setWelcomeFiles(String[] fileNames) {
		welcomeFiles.clear();

		for (int i = 0; i < fileNames.length; i++)
			addWelcomeFile(fileNames[i]);
	}

	public String[] getWelcomeFiles() {
		String[] result = new String[welcomeFiles.size()];
		welcomeFiles.toArray(result);
		return result;
	}

	/**
	 * ArrayList.remove(Object) drops only the first equal entry.
	 */
	public void removeWelcomeFile(String fileName) {
		welcomeFiles.remove(fileName);
	}

	public void addListenerClass(Class listenerClass) {
		listenerClasses.add(listenerClass);
	}

	/**
	 * Appends to the classes already registered; nothing is cleared first.
	 */
	public void setListenerClasses(Class[] listenerClasses) {
		for (int i = 0; i < listenerClasses.length; i++)
			addListenerClass(listenerClasses[i]);
	}

	public void removeListenerClass(Class listenerClass) {
		listenerClasses.remove(listenerClass);
	}

	public Class[] getListenerClasses() {
		Class[] result = new Class[listenerClasses.size()];
		listenerClasses.toArray(result);
		return result;
	}

	/**
	 * Each mapping is kept in two places. The list preserves declaration order for
	 * getFilterMappings, and the model element collection makes the mapping visible to visitors
	 * and selectors.
	 */
	public void addFilterMapping(FilterMapping filterMapping) {
		filterMappings.add(filterMapping);
		addModelElement(filterMapping);
	}

	/**
	 * Appends to the existing mappings rather than replacing them.
	 */
	public void setFilterMappings(FilterMapping[] filterMappings) {
		for (int i = 0; i < filterMappings.length; i++)
			addFilterMapping(filterMappings[i]);
	}

	public FilterMapping[] getFilterMappings() {
		FilterMapping[] result = new FilterMapping[filterMappings.size()];
		filterMappings.toArray(result);
		return result;
	}

	public Filter[] getFilters() {
		return (Filter[]) selectModelElements(new TypePredicate(Filter.class), new Filter[0]);
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public String getAuthMethod() {
		return this.authMethod;
	}

	public void setRealmName(String realmName) {
		this.realmName = realmName;
	}

	public String getRealmName() {
		return this.realmName;
	}

	public void setFormLoginPage(String formLoginPage) {
		this.formLoginPage = formLoginPage;
	}

	public String getFormLoginPage() {
		return this.formLoginPage;
	}

	public void setFormErrorPage(String formErrorPage) {
		this.formErrorPage = formErrorPage;
	}

	public String getFormErrorPage() {
		return this.formErrorPage;
	}

	public void addEndpointName(String endpointName) {
		endpointNames.add(endpointName);
	}

	public void removeEndPointName(String endpointName) {
		endpointNames.remove(endpointName);
	}

	/**
	 * Appends to the existing names; nothing is cleared first.
	 */
	public void setEndpointNames(String[] endpointNames) {
		for (int i = 0; i < endpointNames.length; i++)
			addEndpointName(endpointNames[i]);
	}

	public String[] getEndpointNames() {
		String[] result = new String[endpointNames.size()];
		endpointNames.toArray(result);
		return result;
	}

	public void setPersistentSessions(boolean persistentSessions) {
		this.persistentSessions = persistentSessions;
	}

	public boolean isPersistentSessions() {
		return this.persistentSessions;
	}

	public void addLocaleEncodingMapping(String locale, String encoding) {
		localeEncodingMap.put(locale, encoding);
	}

	public String getLocaleEncodingMapping(String locale) {
		return (String) localeEncodingMap.get(locale);
	}

	public void sendError(Throwable exception, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
	}

	public String getArchivePostfix() {
		return ".war";
	}

	/**
	 * Falls back to the deployed application name when the module has no name of its own.
	 */
	public String toString() {
		if (getName() == null)
			return getDeployedAppName();

		return getName();
	}

	public void setLocaleEncodingMap(Map localeEncodingMap) {
		this.localeEncodingMap = localeEncodingMap;
	}

	public Map getLocaleEncodingMap() {
		return localeEncodingMap;
	}

	/**
	 * Any added element could be a JSPPropertyGroup, so the cached mapper is dropped and the next
	 * getJspPropertyGroupsMap call rebuilds it from the current elements.
	 */
	public void addModelElement(ModelElement me) {
		jspPropertyGroupsMap = null;
		super.addModelElement(me);
	}

	/**
	 * Drops the cached mapper for the same reason as addModelElement, so that a removed property
	 * group stops matching.
	 */
	public void removeModelElement(ModelElement me) {
		jspPropertyGroupsMap = null;
		super.removeModelElement(me);
	}

	/**
	 * Builds the mapper on first use after an invalidation, registering each JSPPropertyGroup
	 * under its URL pattern. Later calls reuse it until the next add or remove.
	 */
	public ServletMapper getJspPropertyGroupsMap() {
		if (jspPropertyGroupsMap == null) {
			jspPropertyGroupsMap = new DefaultServletMapper();

			JSPPropertyGroup[] propertyGroups = (JSPPropertyGroup[]) selectModelElements(
					new TypePredicate(JSPPropertyGroup.class), new JSPPropertyGroup[0]);

			for (int i = 0; i < propertyGroups.length; i++) {
				jspPropertyGroupsMap.addMapping(propertyGroups[i].getURLPattern(),
						propertyGroups[i]);
			}
		}

		return jspPropertyGroupsMap;
	}

	/**
	 * Returns a web service only when its name is unique. No match and more than one match both
	 * yield null.
	 */
	public WebService findWebService(String webServiceName) {
		WebService[] webServices = (WebService[]) selectModelElements(new NameTypePredicate(
				webServiceName, WebService.class), new WebService[0]);

		if (webServices.length == 1)
			return webServices[0];

		return null;
	}

	public MessageDestinationReference[] getMessageDestinationReferences() {
		return (MessageDestinationReference[]) selectModelElements(new TypePredicate(
				MessageDestinationReference.class), new MessageDestinationReference[0]);
	}
}
