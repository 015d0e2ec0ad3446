/*
 * Answers web authorization questions against one SecurityService realm: whether a subject
 * satisfies a resource's auth constraint, whether the request's transport meets a guarantee, and
 * whether the current user holds a named role. Role membership is decided each time by
 * SecurityContext.isSubjectInRole with the realm given to the constructor. Deploy and undeploy
 * notifications are ignored.
 */
package com.obnefen.eas.web.security;

import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.service.AuthorizationService;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.security.SecurityContext;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;

public class DefaultWebAuthorizationService implements AuthorizationService {

    SecurityService realm;
    private static final Category log = Category.getInstance(DefaultWebAuthorizationService.class);

    public DefaultWebAuthorizationService(SecurityService realm) {
        this.realm = realm;
    }

    public void appDeployed(J2EEModule app) {
    }

    public void appUndeployed(String appID) {
    }

    public boolean checkWebResourcePermission(HttpServletRequest req, AuthConstraint constraint, Subject subject, boolean required) {
        // TODO: Required argument is not used. Find out whether its purpose makes sense
        if (constraint == null) {
            // No constraint means the resource is open to every caller, authenticated or not.
            return true;
        }

        // Holding any one listed role is enough; an empty role list leaves authorized false, so
        // nobody is admitted.
        SecurityRole[] roles = constraint.getSecurityRoles();
        boolean authorized = false;
        for (int i = 0; i < roles.length; i++) {
            if (SecurityContext.isSubjectInRole(this.realm, subject, roles[i])) {
                authorized = true;
                break;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Subject " + subject + "is " + (authorized ? "" : "not ") + "authorized");
        }

        return authorized;
    }

    /**
     * CONFIDENTIAL and INTEGRAL are handled alike and both require a secure request; any other
     * value, null included, passes.
     */
    public boolean checkWebTransportGuarantee(String guarantee, HttpServletRequest req) {
        if ("CONFIDENTIAL".equalsIgnoreCase(guarantee)) {
            if (!req.isSecure()) {
                return false;
            }
        } else if ("INTEGRAL".equalsIgnoreCase(guarantee)) {
            if (!req.isSecure()) {
                return false;
            }
        }

        return true;
    }

    public boolean isUserInRole(WebComponent component, String roleName) {
        SecurityRole role = null;

        // A role reference mapped on the component wins; only when it has none is the name looked
        // up among the roles of the owning web application.
        role = component.getSecurityRoleMapping(roleName);
        if (role == null) {
            role = ((WebApplication)((ModelElement)component).getOwner()).getSecurityRole(roleName);
            if (role == null) {
                log.warn("Unknown security role for isUserInRole: \"" + roleName + "\", web component " + component);
                return false;
            }
        }

        // A role check needs an authenticated subject, so without one the answer is false rather
        // than a realm lookup.
        Subject subject = SecurityContext.getSubject();
        if (subject == null) {
            if (log.isDebugEnabled()) {
                log.debug("User not authenticated");
            }
            return false;
        }
        return SecurityContext.isSubjectInRole(this.realm, subject, role);
    }
}
