package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultWindowState.
 */
public interface WindowState extends ModelElement {
}
