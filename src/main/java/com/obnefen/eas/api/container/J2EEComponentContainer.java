package com.obnefen.eas.api.container;

/**
 * A container of J2EE components, held by a system container.
 */
public interface J2EEComponentContainer extends ServerSideContainer {
}
