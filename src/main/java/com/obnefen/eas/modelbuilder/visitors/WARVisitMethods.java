/*
 * Builds a web application model from the elements of a web.xml DOM, one visit method per element
 * type, each creating a model element through the factory, attaching it to webApp or to a servlet
 * or filter, and copying child text into it. visitWebApp must run before the others, because it
 * sets webApp from getTop() and every other visit method dereferences that field. Servlet, filter
 * and role names are resolved through modelBuilder.modelLookup, so they find only elements already
 * visited. References a descriptor may declare later are queued in postFixups as Runnables that
 * must run after the whole descriptor is visited. Tag libraries are loaded through the
 * application's tag lib loader and cached by location.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.Filter;
import com.obnefen.eas.api.metamodel.FilterMapping;
import com.obnefen.eas.api.metamodel.JSPComponent;
import com.obnefen.eas.api.metamodel.JSPPropertyGroup;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.Parameter;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.TagLibrary;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebResourceCollection;
import com.obnefen.eas.modelbuilder.DefaultTagLibLoader;
import com.obnefen.eas.modelbuilder.ModelBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
   Visit methods building the web application model from the elements of a web.xml.
*/
public class WARVisitMethods extends AbstractVisitMethods {
	
	private static final Category log = Category.getInstance(WARVisitMethods.class.getName());
	
	
	/**
	 * Null until visitWebApp runs; the deferred Runnables in postFixups read it when they run, not
	 * when they are queued.
	 */
	protected WebApplication webApp;
        /**
         * Holds Runnables queued by visitSecurityConstraint. They must run after all security-role
         * elements have been visited, or the wildcard and role names miss roles.
         */
        public ArrayList postFixups = new ArrayList();
	
	/**
	 * Cache from taglib-location string to the libraries loaded there; only non-null results are
	 * stored, so a location that failed to load is tried again on each call.
	 */
	protected Map location2TagLibs = new HashMap();
	
	
	/**
	   Constructor
	*/
	public WARVisitMethods(MetaModelFactory modelFactory, ModelBuilder modelBuilder) {
		super(modelFactory, modelBuilder);
	}
	
	
	/**
	   Get the web application being handled by this builder.
	*/
	public WebApplication getWebApplication() {
		return webApp;
	}
	
	
	/**
	   context-param
	*/
	public void visitContextParam(Element elm) {
		// The parameter is attached to the application before its fields are set; a missing
		// param-name or param-value leaves that field unset rather than empty.
		Parameter parameter = factory.createParameter();

		webApp.addModelElement(parameter);
		
		parameter.setDescription(getTextChild(elm, "description"));
		
		String name = getTextChild(elm, "param-name");
				
		if (name != null) {
			parameter.setName(name.trim().intern());
		}

		String value = getTextChild(elm, "param-value");
		
		if (value != null) {
			parameter.setValue(value.trim());
		}
	}
	
	
	/**
	   session-config
	*/
	public void visitSessionConfig(Element elm) {
		String strTimeout = getTextChild(elm, "session-timeout");
		
		if (strTimeout != null) {
			try {
				// The value is trimmed before parsing, so " 30 " gives 30; any parse failure is
				// logged and the timeout is left as it was.
				webApp.setSessionTimeout(Integer.parseInt(strTimeout.trim()));
			} catch (Exception ex) {
				log.error("Could not parse session-timeout: " + ex);
			}
		}
	}

	
	/**
	   resource-env-ref
	*/
	public void visitResourceEnvRef(Element elm) {
		ResourceReference resourceReference = factory.createResourceReference();

		webApp.addModelElement(resourceReference);
		
		resourceReference.setDescription(getTextChild(elm, "description"));
		// Unlike description and type, the name is trimmed and interned, which requires a
		// resource-env-ref-name child because trim is called on the result.
		resourceReference.setName(getTextChild(elm, "resource-env-ref-name").trim().intern());
		resourceReference.setType(getTextChild(elm, "resource-env-ref-type"));
	}
	
	
	/**
	   resource-ref
	*/
	public void visitResourceRef(Element elm) {
		ResourceReference resourceReference = factory.createResourceReference();

		webApp.addModelElement(resourceReference);
		
		// The name is trimmed and interned; res-type, res-auth and description are stored as read.
		resourceReference.setName(getTextChild(elm, "res-ref-name").trim().intern());
		resourceReference.setDescription(getTextChild(elm, "description"));
		resourceReference.setType(getTextChild(elm, "res-type"));
		resourceReference.setAuthorization(getTextChild(elm, "res-auth"));

	}


	/**
	   ejb-ref
	*/
	public void visitEjbRef(Element elm) {
		EjbReference ejbReference = factory.createEjbReference();

		webApp.addModelElement(ejbReference);

		// Marks a remote reference, whose interfaces come from home and remote; visitEjbLocalRef
		// sets true and fills local-home and local instead.
		ejbReference.setLocal(false);
		
		ejbReference.setName(getTextChild(elm, "ejb-ref-name").trim().intern());
		ejbReference.setDescription(getTextChild(elm, "description"));
		ejbReference.setType(getTextChild(elm, "ejb-ref-type"));
		
		ejbReference.setHomeName(getTextChild(elm, "home"));
		ejbReference.setRemoteName(getTextChild(elm, "remote"));
		
		ejbReference.setEjbLinkName(getTextChild(elm, "ejb-link"));
	}
	
	
	/**
	   ejb-local-ref
	*/
	public void visitEjbLocalRef(Element elm) {
		EjbReference ejbReference = factory.createEjbReference();

		webApp.addModelElement(ejbReference);

		// Local reference: only the local-home and local interface names are filled, and the
		// remote ones are left unset.
		ejbReference.setLocal(true);
		
		ejbReference.setName(getTextChild(elm, "ejb-ref-name").trim().intern());
		ejbReference.setDescription(getTextChild(elm, "description"));
		
		ejbReference.setType(getTextChild(elm, "ejb-ref-type"));
		
		ejbReference.setLocalHomeName(getTextChild(elm, "local-home"));
		ejbReference.setLocalName(getTextChild(elm, "local"));
		
		ejbReference.setEjbLinkName(getTextChild(elm, "ejb-link"));
	}

	
	/**
	   taglib
	*/
	public void visitTaglib(Element elm) {
		String taglibUri = getTextChild(elm, "taglib-uri");
		String taglibLocation = getTextChild(elm, "taglib-location");
		
		// Goes through loadTagLibrary, so a location shared by several taglib elements is loaded
		// once; the location is passed untrimmed, while the uri key below is trimmed.
		TagLibrary[] tagLibraries = loadTagLibrary(taglibLocation);
		
		// No library or more than one library at the location is logged, and no uri mapping is
		// added.
		if (tagLibraries == null || tagLibraries.length == 0) {
			log.error("Could not load tag library from taglib element, uri: "  + taglibUri + ", location: " + taglibLocation);
			return;
		}
		
		if (tagLibraries.length > 1) {
			log.error("Ambigous taglib element, uri: " + taglibUri + ", location: " + taglibLocation);
			return;
		}

		webApp.getTagLibMap().put(taglibUri.trim(), tagLibraries[0]);
	}
	
	
	/**
	   error-page
	*/
	public void visitErrorPage(Element elm) {
		Object exceptionKey = null;
		
		String errorCode = getTextChild(elm, "error-code");
		
		if (errorCode != null) {
			// error-code wins over exception-type when both exist: "404" gives the key Integer
			// 404, otherwise the key is the class loaded for the exception type, so map keys are
			// Integers or loaded classes.
			exceptionKey = Integer.valueOf(errorCode.trim());
		} else {
			String exceptionType = getTextChild(elm, "exception-type");
			exceptionKey = getWebApplication().loadClass(exceptionType);
		}
		
		webApp.addErrorPageMapping(exceptionKey , getTextChild(elm, "location"));
	}
	
	
	/**
	   mime-mapping
	*/
	public void visitMimeMapping(Element elm) {
		String extension = getTextChild(elm, "extension");
		String mimetype  = getTextChild(elm, "mime-type");
		
		webApp.addMimeMapping(extension, mimetype);
	}
	
	
	/**
	   small-icon
	*/
	public void visitSmallIcon(Element elm) {
		// The icon path is the trimmed text of the element itself, not of a child.
		webApp.setSmallIcon(getTextTrim(elm));
	}
	
	
	/**
	   large-icon
	*/
	public void visitLargeIcon(Element elm) {
		webApp.setLargeIcon(getTextTrim(elm));
	}
	
	
	/**
	   init-param
	*/
	public void visitInitParam(Element initParamElm) {
		Parameter parameter = factory.createParameter();
		
		// The owner is chosen by the parent element: a servlet is found by its servlet-name, a
		// filter by its filter-name, so that servlet or filter must already have been visited; any
		// other parent is logged and the parameter is dropped.
		Element parentElm = getParent(initParamElm);
		
		if ("servlet".equals(parentElm.getNodeName())) {
			String servletName = getTextChild(parentElm, "servlet-name").trim();
			WebComponent webComponent = getWebComponentByName(servletName);
			((Namespace) webComponent).addModelElement(parameter);
		} else if ("filter".equals(parentElm.getNodeName())) {
			String filterName = getTextChild(parentElm, "filter-name").trim();
			Filter filter = getFilterByName(filterName);
			filter.addModelElement(parameter);
		} else {
			log.error("Unknown parent type: " + parentElm.getNodeName());
			return;
		}
		
		// Fields are set after the parameter is attached, so the owner already holds it while they
		// are filled.
		parameter.setDescription(getTextChild(initParamElm, "description"));
		
		String name = getTextChild(initParamElm, "param-name");
				
		if (name != null) {
			parameter.setName(name.trim().intern());
		}

		String value = getTextChild(initParamElm, "param-value");
		
		if (value != null) {
			parameter.setValue(value.trim());
		}
	}
	
	
	/**
	   security-role
	*/
	public void visitSecurityRole(Element elm) {
		SecurityRole securityRole = factory.createSecurityRole();

		webApp.addModelElement(securityRole);
		
		// The role name is stored untrimmed, unlike servlet names; role lookups elsewhere match
		// this exact text.
		log.debug("Adding security role: \"" + getTextChild(elm, "role-name") + "\"");
		securityRole.setName(getTextChild(elm, "role-name"));
		securityRole.setDescription(getTextChild(elm, "description"));
	}
	
	
	/**
	   security-role-ref
	*/
	public void visitSecurityRoleRef(Element elm) {
		// A security-role-ref sits inside a servlet, so the servlet name comes from the parent;
		// the role-link is resolved at once, unlike auth-constraint roles, so its security-role
		// must have been visited already.
		String servletName = getTextChild(getParent(elm), "servlet-name").trim();
		WebComponent webComponent = getWebComponentByName(servletName);
		
		SecurityRole securityRole = getSecurityRoleByName(getTextChild(elm, "role-link"));
		
		if (securityRole == null) {
			log.error("Undeclared security role \"" + getTextChild(elm, "role-link") + "\" used in security-role-ref");
		} else {
			// Maps the role name used inside the servlet to the declared role named by role-link;
			// an undeclared link is only logged and adds no mapping.
			webComponent.addSecurityRoleMapping(getTextChild(elm, "role-name"), securityRole);
		}
	}
	
	
	/**
	   security-constraint 
	*/
	public void visitSecurityConstraint(Element elm) {
		SecurityConstraint securityConstraint = factory.createSecurityConstraint();

		webApp.addModelElement(securityConstraint);
		
		securityConstraint.setDisplayName(getTextChild(elm, "display-name"));
		
		// Each collection is built detached and added as a child of this constraint, not of the
		// application.
		Element[] webResourceCollections = getChildren(elm, "web-resource-collection");
		
		for (int i = 0; i < webResourceCollections.length; ++i) {
			if (log.isDebugEnabled()) {
				log.debug("Adding WebResourceCollection as child of " + securityConstraint);
			}
			
			securityConstraint.addModelElement(handleWebResourceCollection(webResourceCollections[i]));
		}
		
		Element authConstraintElm = getChild(elm, "auth-constraint");
		
		if (authConstraintElm != null) {
			// Final so the queued Runnables can capture it; roles are added to it only when
			// postFixups is run.
			final AuthConstraint authConstraint = factory.createAuthConstraint();
			securityConstraint.addModelElement(authConstraint);
			
			String[] roleNames = getTextChildren(authConstraintElm, "role-name");

			for (int i = 0; i < roleNames.length; ++i) {
				// A "*" role name queues a Runnable that, when run, adds every SecurityRole then
				// held by the application; run too early, it would miss roles declared further
				// down.
				if ("*".equals(roleNames[i])) {
					if (log.isDebugEnabled()) {
						log.debug("\"*\" syntax for security role used");
					}
					
					// the wildcard is resolved later, once all security roles are declared
					postFixups.add(new Runnable() {
									   public void run() {
										   // The TypePredicate keeps only SecurityRole elements,
										   // and the empty array fixes the type of the returned
										   // array.
										   SecurityRole[] securityRoles = (SecurityRole[]) webApp.selectModelElements(new TypePredicate(SecurityRole.class), new SecurityRole[0]);
										   
										   for (int i = 0; i < securityRoles.length; ++i) {
											   if (log.isDebugEnabled()) {
												   log.debug("SecurityRole selected by wildcart syntax: " + securityRoles[i].getName());
											   }
											   
											   authConstraint.addSecurityRole(securityRoles[i]);
										   }
									   }
								   });
				} else {
					// Explicit role names are resolved later too: a 2.3 descriptor declares its
					// security roles after its security constraints. Unknown names are logged and
					// skipped.
					final String roleName = roleNames[i];
					postFixups.add(new Runnable() {
									   public void run() {
										   SecurityRole securityRole = getSecurityRoleByName(roleName);
										   
										   if (securityRole == null) {
											   log.error("Undeclared security role \"" + roleName + "\" used in auth-constraint");
										   } else {
											   authConstraint.addSecurityRole(securityRole);
										   }
									   }
								   });
				}
			}
		}
		
		// The transport guarantee is set only when a user-data-constraint child exists, leaving
		// the factory default otherwise.
		Element userDataConstraint = getChild(elm, "user-data-constraint");

		if (userDataConstraint != null) {
			securityConstraint.setTransportGuarantee(getTextChild(userDataConstraint, "transport-guarantee"));
		}
	}
	
	
	/**
	   login-config
	*/
	public void visitLoginConfig(Element elm) {
		// Missing auth-method or realm-name children are passed through as they come back from
		// getTextChild.
		webApp.setAuthMethod(getTextChild(elm, "auth-method"));
		webApp.setRealmName(getTextChild(elm, "realm-name"));
	}
	
	
	/**
	   form-login-config
	*/
	public void visitFormLoginConfig(Element elm) {
		webApp.setFormLoginPage(getTextChild(elm, "form-login-page"));
		webApp.setFormErrorPage(getTextChild(elm, "form-error-page"));
	}
	
	
	/**
	   jsp-property-group
	*/
	public void visitJspPropertyGroup(Element elm) {
		// All values are read before the group is created; each optional one is applied only when
		// present, so absent children keep the factory defaults.
		String urlPattern = getTextChild(elm, "url-pattern");
		String elIgnored = getTextChild(elm, "el-ignored");
		String pageEncoding = getTextChild(elm, "page-encoding");
		String scriptingInvalid = getTextChild(elm, "scripting-invalid");
		String isXml = getTextChild(elm, "is-xml");
		String[] includePreludes = getTextChildren(elm, "include-prelude");
		String[] includeCodas = getTextChildren(elm, "include-coda");
		
		JSPPropertyGroup jspPropertyGroup = factory.createJSPPropertyGroup();
		
		jspPropertyGroup.setURLPattern(urlPattern);

		if (elIgnored != null) {
			// Exact comparison: "true" disables EL, while "TRUE" or " true" give false.
			jspPropertyGroup.setELDisabled("true".equals(elIgnored));
		}
		
		if (pageEncoding != null) {
			jspPropertyGroup.setPageEncoding(pageEncoding);
		}
		
		if (scriptingInvalid != null) {
			jspPropertyGroup.setScriptingDisabled("true".equals(scriptingInvalid));
		}
		
		if (isXml != null) {
			// is-xml "true" forces "XML" input; any other present value forces "JSP".
			jspPropertyGroup.setForcedInputType("true".equals(isXml) ? "XML" : "JSP");
		}
		
		if (includePreludes.length > 0) {
			jspPropertyGroup.setPreludes(includePreludes);
		}
		
		if (includeCodas.length > 0) {
			jspPropertyGroup.setCodas(includeCodas);
		}
		
		// Unlike most visit methods, the group is attached only after all its fields are set.
		webApp.addModelElement(jspPropertyGroup);
	}
	
	
	/**
	   env-entry
	*/
	public void visitEnvEntry(Element elm) {
		EnvironmentEntry environmentEntry = factory.createEnvironmentEntry();

		webApp.addModelElement(environmentEntry);
		
		// The name is neither trimmed nor interned here, unlike the names of resource and EJB
		// references.
		environmentEntry.setName(getTextChild(elm, "env-entry-name"));
		environmentEntry.setDescription(getTextChild(elm, "description"));
		environmentEntry.setType(getTextChild(elm, "env-entry-type"));
		environmentEntry.setValue(getTextChild(elm, "env-entry-value")); // note .trim() not used for value
	}


	/**
	   welcome-file
	*/
	public void visitWelcomeFile(Element elm) {
		// Each welcome-file element adds one trimmed entry, in visiting order.
		webApp.addWelcomeFile(getTextTrim(elm));
	}
	
	
	/**
	   filter
	*/
	public void visitFilter(Element elm) {
		Filter filter = factory.createFilter();

		webApp.addModelElement(filter);
		
		filter.setIcon(getTextChild(elm, "icon"));
		// The filter name is stored as read; getFilterByName in init-param and filter-mapping
		// handling looks it up.
		filter.setName(getTextChild(elm, "filter-name"));
		filter.setDisplayName(getTextChild(elm, "display-name"));
		filter.setDescription(getTextChild(elm, "description"));
		
		String filterClassName = getTextChild(elm, "filter-class");
		
		// The filter class is loaded through the application, just as listener and exception
		// classes are.
		filter.setFilterClass(getWebApplication().loadClass(filterClassName));
	}

	
	/**
	   filter-mapping
	*/
	public void visitFilterMapping(Element elm) {
		// Final so the deferred registration can capture it; the setters below run on this same
		// object.
		final FilterMapping filterMapping = factory.createFilterMapping();
		
		String filterName = getTextChild(elm, "filter-name");
		
		// The filter must have been visited before its mapping; an unknown name is logged and no
		// mapping is made.
		Filter filter = getFilterByName(filterName);
		
		if (filter == null) {
			log.error("Unknown filter-name \"" + filterName + "\" in filter-mapping");
			return;
		}
		
		final String servletName = getTextChild(elm, "servlet-name");

		// The mapping is registered only if its servlet-name, if any, names a servlet. A 2.3
		// descriptor declares its servlets after its filter mappings, so a mapping by servlet-name
		// is checked and registered once the descriptor is visited.
		Runnable register = new Runnable() {
			public void run() {
				// Runs either at once or from postFixups; a servlet-name that names no servlet at
				// that point is logged and the mapping is never registered.
				if (servletName != null && getWebComponentByName(servletName) == null) {
					log.error("Unknown servlet-name \"" + servletName + "\" in filter-mapping");
					return;
				}
				webApp.addFilterMapping(filterMapping);
			}
		};
		// Without a servlet-name the mapping is registered at once, before the setters below fill
		// it in; with one, registration waits for postFixups.
		if (servletName == null) {
			register.run();
		} else {
			postFixups.add(register);
		}
		
		String[] dispatchers = getTextChildren(elm, "dispatcher");
		
		if (dispatchers != null) {
			filterMapping.setDispatchers(dispatchers);
		}
		
		filterMapping.setFilter(filter);
		filterMapping.setUrlPattern(getTextChild(elm, "url-pattern"));
		filterMapping.setServletName(servletName);
	}


	/**
	   listener
	*/
	public void visitListener(Element elm) {
		// Each listener element adds one loaded listener class.
		webApp.addListenerClass(getWebApplication().loadClass(getTextChild(elm, "listener-class")));
	}


	/**
	 * Maps a locale to an encoding, and also fills in its language when that language has no
	 * mapping yet.
	 */
	public void visitLocaleEncodingMapping(Element elm) {
		String locale = getTextChild(elm, "locale");
		String encoding = getTextChild(elm, "encoding");
		
		// The locale child is required, as indexOf is called on it.
		int underscoreIndex = locale.indexOf('_');
		
		// With locale "ja_JP" and encoding "Shift_JIS", "ja" is also mapped unless already mapped,
		// so the first regional locale seen for a language sets its default; "de" maps only
		// itself.
		if (underscoreIndex != -1) {
			String language = locale.substring(0, underscoreIndex);
			
			if (webApp.getLocaleEncodingMapping(language) == null) {
				webApp.addLocaleEncodingMapping(language, encoding);
			}
		}
		
		webApp.addLocaleEncodingMapping(locale, encoding);
	}
	
	
	/**
	   web-app
	*/
	public void visitWebApp(Element elm) {
		// The application object is supplied by the builder's top element, not created here, and
		// every later visit method relies on this assignment.
		webApp = (WebApplication) getTop();
		
		webApp.setDescription(getTextChild(elm, "description"));
		// Both the name and the display name come from display-name.
		webApp.setName(getTextChild(elm, "display-name"));
		webApp.setDisplayName(getTextChild(elm, "display-name"));
		webApp.setTagLibLoader(new DefaultTagLibLoader());
		webApp.setDistributable(getPresenseChild(elm, "distributable"));

		// The version sits between the last space and the last "//" of the public ID: for
		// "-//X//DTD Web Application 2.3//EN" it is "2.3". "2.4" is used when the descriptor has no
		// DOCTYPE, as with schema-based web.xml files.
		String version = getSpecVersion(elm, "2.4");
		
		webApp.setSpecVersion(version);
		
		if (log.isDebugEnabled()) {
			log.debug("Spec. version: \"" + version + "\"");
		}
		
		// These counts are only logged; processing goes on with all the duplicate elements
		// present.
		Element[] jspConfigElements = getChildren(elm, "jsp-config");
		
		if (jspConfigElements.length > 1) {
			log.error("A web-app may have at most one jsp-config element");
		}
		
		Element[] loginConfigElements = getChildren(elm, "login-config");
		
		if (loginConfigElements.length > 1) {
			log.error("A web-app may have at most one login-config element");
		}
		
		Element[] sessionConfigElements = getChildren(elm, "session-config");
		
		if (sessionConfigElements.length > 1) {
			log.error("A web-app may have at most one session-config element");
		}
	}


	/**
	   servlet
	*/
	public void visitServlet(Element elm) {
		WebComponent webComponent;
		
		// A jsp-file turns the servlet into a JSP component; one leading slash is dropped, so
		// "/index.jsp" becomes "index.jsp".
		String jspFile = getTextChild(elm, "jsp-file");
		
		if (jspFile != null) {
			if (jspFile.startsWith("/")) {
				jspFile = jspFile.substring(1);
			}
			
			webComponent = factory.createJSPComponent();
			((JSPComponent) webComponent).setJSPFilename(jspFile);
		} else {
			webComponent = factory.createServletComponent();
		}
		
		// The component is attached before its name is set.
		webApp.addModelElement(webComponent);
		
		((ModelElement) webComponent).setName(getTextChild(elm, "servlet-name").trim().intern());
		
		if (log.isDebugEnabled()) {
			log.debug("Added child " + ((ModelElement) webComponent).getName());
		}
		
		((ModelElement) webComponent).setDescription(getTextChild(elm, "description"));

		String classname = getTextChild(elm, "servlet-class");

		// A missing servlet-class, as for JSP components, is passed on as null.
		if (classname != null) {
			webComponent.setClassname(classname.trim());
		} else {
			webComponent.setClassname(classname);
		}

		// Presence alone turns on load-on-startup; the sequence stays -1 when the text is empty or
		// does not parse, so "5" gives 5 and "abc" gives -1.
		String loadOnStartupStr = getTextChild(elm, "load-on-startup");

		if (loadOnStartupStr != null) {
			webComponent.setLoadOnStartup(true);
			
			int startupSeq = -1;
			
			// The length is checked before trimming, so whitespace-only text reaches parseInt,
			// fails and is warned about, leaving -1.
			if (loadOnStartupStr.length() > 0) {
				try {
					startupSeq = Integer.parseInt(loadOnStartupStr.trim());
				} catch (Exception ex) {
					log.warn("Could not parse load-on-startup value: " + ex);
				}
			}

			webComponent.setStartupSeq(startupSeq);
		}


		webComponent.setRunAsIdentity(getTextChild(elm, "run-as"));
	}


	/**
	   servlet-mapping
	*/
	public void visitServletMapping(Element elm) {
		ServletMapping servletMapping = factory.createServletMapping();

		webApp.addModelElement(servletMapping);
		
		// Both servlet-name and url-pattern children are required, as each result is trimmed.
		servletMapping.setName(getTextChild(elm, "servlet-name").trim().intern());
		servletMapping.setURLPattern(getTextChild(elm, "url-pattern").trim());
	}


	public TagLibrary[] loadTagLibrary(String location) {
		// Checks the cache first; on a miss the application's tag lib loader reads the location
		// relative to the builder's top directory, using the builder's XML validation setting.
		TagLibrary[] tagLibs = (TagLibrary[]) location2TagLibs.get(location);
		
		if (log.isDebugEnabled() && tagLibs != null) {
			log.debug("Cached taglib at location " + location);
		}
		
		if (tagLibs == null) {
			if (log.isDebugEnabled()) {
				log.debug("Loading taglib at location " + location);
			}
			
			tagLibs = webApp.getTagLibLoader().load(webApp, modelBuilder.getTopDir(), location, modelBuilder.getXmlValidating());

			if (tagLibs != null) {
				location2TagLibs.put(location, tagLibs);
			}
		}

		return tagLibs;
	}


	protected WebComponent getWebComponentByName(String servletName) {
		// Each lookup asks modelBuilder.modelLookup for the expected type; callers such as
		// visitSecurityRoleRef and visitFilterMapping treat null as an undeclared name.
		return (WebComponent) modelBuilder.modelLookup(servletName, WebComponent.class);
	}


	protected SecurityRole getSecurityRoleByName(String roleName) {
		return (SecurityRole) modelBuilder.modelLookup(roleName, SecurityRole.class);
	}


	protected Filter getFilterByName(String filterName) {
		return (Filter) modelBuilder.modelLookup(filterName, Filter.class);
	}
	
	
	/**
	   web-resource-collection
	*/
	public WebResourceCollection handleWebResourceCollection(Element elm) {
		 // Returns a detached collection; the caller, visitSecurityConstraint, attaches it to its
		 // constraint, and it is never added to the application itself.
		 WebResourceCollection webResourceCollection = factory.createWebResourceCollection();

		 webResourceCollection.setName(getTextChild(elm, "web-resource-name"));

		 webResourceCollection.setUrlPatterns(getTextChildren(elm, "url-pattern"));
		 webResourceCollection.setHttpMethods(getTextChildren(elm, "http-method"));

		 return webResourceCollection;
	}
}
