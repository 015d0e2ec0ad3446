/*
 * Holds a validator class and its init params, which are added as key and value strings or set all
 * at once as a raw Map.
 */
package com.obnefen.eas.api.metamodel;

import java.util.Map;

/**
 * Model interface of DefaultTagValidator.
 */
public interface TagValidator extends ModelElement {
	void setValidatorClass(Class cls);
	Class getValidatorClass();
	void addInitParam(String key, String value);
	void setInitParams(Map params);
	Map getInitParams();
}
