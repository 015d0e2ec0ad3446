/*
 * Declares the model of one web module, adding session, context, tag library, security, error
 * page, MIME, locale, listener, filter, login and web service settings to the module and java:comp
 * entries it inherits. Most settings are set/get pairs. List-like settings also take add or remove
 * calls, and several maps have a keyed lookup beside them (error, extension, locale). Tag
 * libraries come through a pluggable TagLibLoader held by the application, next to getters for
 * TagLibrary objects and a tag lib map.
 */
package com.obnefen.eas.api.metamodel;

import com.obnefen.eas.api.container.WebServiceInstaller;
import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Model interface of DefaultWebApplication.
 */
public interface WebApplication extends J2EEModule, JavaCompEntriesHolder {
	/**
	 * Loads the tag libraries a TLD location names. JavaDumpVisitor writes the implementation's
	 * class name, so an implementation needs a public no-argument constructor.
	 */
	public interface TagLibLoader {
		/**
		 * Receives the application it loads for, the module's top directory, the TLD path within
		 * that directory and the XML validation flag, and returns the libraries described there.
		 */
		TagLibrary[] load(WebApplication webApp, DirHandle topDir, String tldPath, boolean xmlValidation);
	}

	void setSessionTimeout(int timeout);
	int getSessionTimeout();
	void setRepositoryDir(File repDir);
	File getRepositoryDir();
	void setContextRoot(String contextRoot);
	String getContextRoot();
	void setWebServiceInstaller(WebServiceInstaller webServiceInstaller);
	WebServiceInstaller getWebServiceInstaller();
	WebComponent getComponent(String name);
	WebComponent[] getComponents();
	void setTagLibLoader(WebApplication.TagLibLoader loader);
	WebApplication.TagLibLoader getTagLibLoader();
	TagLibrary[] getTagLibraries();
	void setTagLibMap(Map tagLibMap);
	Map getTagLibMap();
	TagLibrary getTagLibrary(String uri, String jspUri);
	/**
	 * Context parameters are offered twice: as name/value strings here, and as Parameter objects
	 * through setContextParams and getContextParams.
	 */
	void setInitParameter(String name, String value);
	String getInitParameter(String string);
	Enumeration getInitParameterNames();
	void setContextParams(Parameter[] params);
	Parameter[] getContextParams();
	SecurityRole getSecurityRole(String roleName);
	SecurityRole[] getSecurityRoles();
	SecurityConstraint[] getSecurityConstraints();
	ServletMapping[] getServletMappings();
	WebService[] getWebServices();
	void addWebServiceReference(WebServiceReference webServiceRef);
	/**
	 * The key is an Object, so one call can take either kind of error key; the interface exposes
	 * separate error-code and exception page maps below.
	 */
	void addErrorPageMapping(Object error, String location);
	String getErrorPageMapping(Object error);
	Map getErrorCodePageMap();
	void setErrorCodePageMap(Map map);
	Map getExceptionPageMap();
	void setExceptionPageMap(Map map);
	void addMimeMapping(String extension, String mimeType);
	String getMimeMapping(String extension);
	void setMimeMap(Map mimeMap);
	Map getMimeMap();
	void setDistributable(boolean distributable);
	boolean getDistributable();
	void addWelcomeFile(String fileName);
	void setWelcomeFiles(String[] fileNames);
	String[] getWelcomeFiles();
	void removeWelcomeFile(String fileName);
	void addListenerClass(Class listenerClass);
	void setListenerClasses(Class[] listenerClasses);
	void removeListenerClass(Class listenerClass);
	Class[] getListenerClasses();
	void addFilterMapping(FilterMapping filterMapping);
	void setFilterMappings(FilterMapping[] filterMappings);
	FilterMapping[] getFilterMappings();
	Filter[] getFilters();
	void setAuthMethod(String authMethod);
	String getAuthMethod();
	void setRealmName(String realmName);
	String getRealmName();
	void setFormLoginPage(String formLoginPage);
	String getFormLoginPage();
	void setFormErrorPage(String formErrorPage);
	String getFormErrorPage();
	void addEndpointName(String endpointName);
	void removeEndPointName(String endpointName);
	void setEndpointNames(String[] endpointNames);
	String[] getEndpointNames();
	void setPersistentSessions(boolean persistentSessions);
	boolean isPersistentSessions();
	void addLocaleEncodingMapping(String locale, String encoding);
	String getLocaleEncodingMapping(String locale);
	/**
	 * Turns a throwable raised while serving the request into a response to the client;
	 * IOException is declared for writing that response.
	 */
	void sendError(Throwable exception, HttpServletRequest request, HttpServletResponse response) throws IOException;
	void setLocaleEncodingMap(Map localeEncodingMap);
	Map getLocaleEncodingMap();
	ServletMapper getJspPropertyGroupsMap();
	/**
	 * Looks up a single web service by name, beside getWebServices, which returns the whole array.
	 */
	WebService findWebService(String webServiceName);
	MessageDestinationReference[] getMessageDestinationReferences();
}
