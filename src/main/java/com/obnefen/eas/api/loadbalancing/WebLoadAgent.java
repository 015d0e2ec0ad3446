/*
 * Reports a serializable snapshot of web load and closed session names.
 */
package com.obnefen.eas.api.loadbalancing;

import java.io.Serializable;

public interface WebLoadAgent {
	WebLoadInfo getWebLoadInfo();

	public interface WebLoadInfo extends Serializable {
		int getLoad();

		String[] getClosedSessionNames();
	}
}
