package com.obnefen.eas.api.container;

/**
 * The container a J2EE component runs in.
 */
public interface J2EEContainer extends J2EEComponentContainer {
}
