/*
 * Abstracts where portlet preferences are kept. A caller first gets a context id from
 * createContextId and then passes it to every read, write, map lookup and store call.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.api.metamodel.PortletComponent;

import java.io.IOException;
import java.util.Map;

import javax.portlet.ReadOnlyException;
import javax.portlet.ValidatorException;

public interface PreferencesStore {
	
	String createContextId(PortletComponent component, String windowId);
	
    void setValues(String key, String contextId, String[] values) throws ReadOnlyException;
	
    String[] getValues(String key, String contextId);
	
    Map getMap(String contextId);
	
    void store(String contextId) throws IOException, ValidatorException;
}
