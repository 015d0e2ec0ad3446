package com.obnefen.eas.api.cmp;

/**
 * Told the update count of its statement when a batch has run.
 */
public interface BatchResultHandler {
	void handleResult(int count);
}
