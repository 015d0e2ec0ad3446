package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultEjbBmpEntityComponent.
 */
public interface EjbBmpEntityComponent extends EjbEntityComponent {
}
