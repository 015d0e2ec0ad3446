/*
 * Looks up a Principal and a hash string by principal name.
 */
package com.obnefen.eas.api.metamodel;

import java.security.Principal;

/**
 * Model interface of DefaultSecurityRealm.
 */
public interface SecurityRealm extends ModelElement {
	Principal getPrincipal(String principalName);
	String getHash(String principalName);
}
