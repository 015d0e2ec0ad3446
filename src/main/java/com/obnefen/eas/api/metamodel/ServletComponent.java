package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultServletComponent.
 */
public interface ServletComponent extends WebComponent {
}
