/*
 * Groups web resource collections with one auth constraint, a display name and a transport
 * guarantee string; only the last two have setters.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultSecurityConstraint.
 */
public interface SecurityConstraint extends Namespace {
	void setDisplayName(String displayName);
	String getDisplayName();
	WebResourceCollection[] getWebResourceCollections();
	AuthConstraint getAuthConstraint();
	void setTransportGuarantee(String transportGuarantee);
	String getTransportGuarantee();
}
