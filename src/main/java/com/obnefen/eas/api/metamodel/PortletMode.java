package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPortletMode.
 */
public interface PortletMode extends ModelElement {
}
