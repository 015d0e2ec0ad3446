/*
 * Implements portlet preferences for one portlet window by passing every preference read and write
 * to a PreferencesStore under a context id. The store is looked up lazily on first use. It is
 * taken from a request attribute or, when that is absent, a cookie-based store is created and
 * saved there, so preference objects in the same request share the store kept under that
 * attribute. Each instance gets its own context id from its component and window id when it first
 * fetches the store, and every later store call is keyed by that id. store() hands the context id
 * to the store's own store method.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.api.metamodel.PortletComponent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.portlet.PortletPreferences;
import javax.portlet.ReadOnlyException;
import javax.portlet.ValidatorException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortletPreferencesImpl
	implements PortletPreferences
{
	/**
	 * Request attribute name under which the shared store is kept for the rest of the request.
	 */
	private static final String OBNEFEN_PREFERENCES_STORE_ATTR = "com.obnefen.portlet.preferences";
	
	/*
	 * Injected dependencies.
	 */
	protected final HttpServletRequest req;
	protected final HttpServletResponse res;
	private final PortletComponent component;
	private final String windowId;
	
	/**
	 * Set only inside getStore(), together with preferencesStore, so it stays null until the first
	 * getter or setter runs.
	 */
	private String contextId;
	private PreferencesStore preferencesStore;

	public PortletPreferencesImpl(HttpServletRequest req, HttpServletResponse res, PortletComponent component, String windowId) {
		this.req = req;
		this.res = res;
		this.component = component;
		this.windowId = windowId;
	}

	/**
	 * Retrieves or creates the preference store.
	 * <p>
	 * The preference store is obtained from a request attribute, and if it doesn't exist there, a cookie based store is created
	 * and registered on the request.
	 */
	public PreferencesStore getStore() {

		if (preferencesStore == null) {
			PreferencesStore store = (PreferencesStore) req.getAttribute(OBNEFEN_PREFERENCES_STORE_ATTR);
			if (store == null) {
				store = new CookieBasedPreferencesStore(req, res);
				req.setAttribute(OBNEFEN_PREFERENCES_STORE_ATTR, store);
			}
			
			// The context id is fixed once per instance, and later calls reuse it instead of
			// asking the store again.
			contextId = store.createContextId(component, windowId);
			preferencesStore = store;
		}

		return preferencesStore;
	}

	public Enumeration getNames() {
		PreferencesStore store = getStore();
		final Iterator keyItor = store.getMap(contextId).keySet().iterator();
		return new Enumeration() {
			public boolean hasMoreElements() {
				return keyItor.hasNext();
			}

			public Object nextElement() {
				return keyItor.next();
			}
		};
	}

	public String getValue(String key, String def) {
		PreferencesStore store = getStore();
		String[] values = store.getValues(key, contextId);
		// A stored but empty array is treated like a missing key: values {} give def, while
		// {"a","b"} gives "a".
		if (values == null || values.length == 0) {
			return def;
		}

		return values[0];
	}

	public String[] getValues(String key, String[] def) {
		PreferencesStore store = getStore();
		String[] values = store.getValues(key, contextId);
		// Unlike getValue, an empty array is returned as it is; only a null from the store falls
		// back to def.
		if (values == null) {
			return def;
		}

		return values;
	}

	public boolean isReadOnly(String key) {
		return false;
	}

	public void reset(String key) throws ReadOnlyException {
		if (isReadOnly(key)) {
			throw new ReadOnlyException("Preference \"" + key + "\" is a read-only preference");
		}

		PreferencesStore store = getStore();
		store.setValues(key, contextId, null);
	}

	public void setValue(String key, String value) throws ReadOnlyException {
		if (isReadOnly(key)) {
			throw new ReadOnlyException("Preference \"" + key + "\" is a read-only preference");
		}

		PreferencesStore store = getStore();
		store.setValues(key, contextId, new String[]{value});
	}

	public void setValues(String key, String[] values) throws ReadOnlyException {
		if (isReadOnly(key)) {
			throw new ReadOnlyException("Preference \"" + key + "\" is a read-only preference");
		}

		PreferencesStore store = getStore();
		store.setValues(key, contextId, values);
	}

	public void store()
		throws IOException, ValidatorException
	{
		// store() does not create the store, so an instance never touched by a getter or setter
		// persists nothing.
		if (preferencesStore != null) {
			preferencesStore.store(contextId);
		}
	}
	
	public Map getMap() {
		PreferencesStore store = getStore();
		return store.getMap(contextId);
	}
}
