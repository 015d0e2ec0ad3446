/*
 * Authorization hooks tied to deployment: modules are registered on deploy and removed by name on
 * undeploy. Web requests are checked against transport guarantees, against auth constraints with a
 * Subject, and for role membership, each check returning a boolean.
 */
package com.obnefen.eas.api.service;

import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.WebComponent;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

public interface AuthorizationService {
	public void appDeployed(J2EEModule module);
	public void appUndeployed(String name);

	public boolean checkWebTransportGuarantee(String transportGuarantee, HttpServletRequest request);

	public boolean checkWebResourcePermission(
		HttpServletRequest request, AuthConstraint authConstraint, Subject subject, boolean principalMapping);

	public boolean isUserInRole(WebComponent webComponent, String role);
}
