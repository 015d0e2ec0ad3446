/*
 * Copies configuration properties onto resource adapter beans by reflection through PropertyUtil,
 * and builds a name for a connector from its application name and URI.
 */
package com.obnefen.eas.connector.kernlet;

import com.obnefen.eas.api.metamodel.ConfigProperty;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.util.PropertyUtil;

import java.util.Map;

import org.apache.log4j.Category;

public class ConnectorUtil {

	static final Category log = Category.getInstance(ConnectorUtil.class);

	/**
	 * Applies the declared values with no overrides and logs a warning for each property that
	 * cannot be set.
	 */
	static boolean assignProperties(Object bean, ConfigProperty[] properties) {
		return assignProperties(bean, properties, null, true);
	}

	/**
	 * An override entry wins even over binding "none"; otherwise "none" skips the property, "null"
	 * assigns null and any other binding uses the declared value. The result is always true, so
	 * failures show only in the log.
	 */
	static boolean assignProperties(Object bean, ConfigProperty[] properties, Map override, boolean warn) {

		if (properties == null)
			return true;

		for (int n = 0; n < properties.length; n++) {
			ConfigProperty property = properties[n];
			String propertyName = property.getName();

			Object value;

			// containsKey is used so an override mapped to null still replaces the declared value.
			if (override != null && override.containsKey(propertyName)) {
				value = override.get(propertyName);
			} else if ("none".equals(property.getBinding())) {
				continue;
			} else {
				// use value
				value = property.getValue();
				if ("null".equals(property.getBinding())) {
					value = null;
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("Assigning property <" + "name=" + propertyName + ", type=" + property.getType() + ", value=" + value
						+ ", binding=" + property.getBinding() + "> on (name=" + bean.getClass().getName() + ")");
			}
			boolean success = PropertyUtil.setBeanProperty(bean, propertyName, value);

			// retry with the first letter of the property name in lower case
			if (!success) {
				// "ServerName" that fails is retried as "serverName"; the warning then names the
				// lower-cased form.
				StringBuffer sb = new StringBuffer(propertyName);
				sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
				propertyName = sb.toString();
				success = PropertyUtil.setBeanProperty(bean, propertyName, value);
			}

			if (warn && !success) {
				log.warn("Failed to set property " + propertyName + " on " + bean.getClass());
			}

		}
		return true;
	}
	
	/**
	 * Construct a suitable name from a connector: the deployed application name, qualified with the
	 * connector URI when the connector is part of an enterprise archive.
	 */
	 static public String getName(Connector connector){
		// Application "shop" with URI "pay.rar" gives "shop#pay.rar"; with no URI the result is
		// just the connector's application name.
		if(connector.getURI() == null)
			return connector.getDeployedAppName();
		else {
			// Assumes any connector with a URI is owned by an EnterpriseArchive; other owners
			// raise ClassCastException.
			EnterpriseArchive ear = (EnterpriseArchive) connector.getOwner();
			return ear.getDeployedAppName() + "#" + connector.getURI(); 
		}
	}

}
