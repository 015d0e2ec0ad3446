package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultUserAttribute.
 */
public interface UserAttribute extends ModelElement {
}
