/*
 * Handle returned by InboundMessagingProvider for undoing a registration.
 */
package com.obnefen.eas.api.service;

public interface InboundMessagingTerminator {

	public void revokeRegistration();
}
