package com.obnefen.eas.jacc;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Category;

import sun.security.provider.PolicyFile;

/**
 * Implements JACC permission checking. The permissions come from the policy
 * configuration of the current policy context, or from the default policy
 * files when there is none, and excluded permissions are filtered out.
 */
public class ObnefenPolicyProvider extends Policy{
  private static final org.apache.log4j.Category log = Category.getInstance(ObnefenPolicyProvider.class);
  /** An underlying policy implementation which has default grants.
   *  Implements a policy which reads its permission rules from
   *  one or more policy configuration data sources (policy files).
   */
  private Policy policy = null;
  
  /** Creates a new instance of ObnefenPolicyProvider */
  public ObnefenPolicyProvider(){
    // Answers every check whose context has no configuration, or whose configuration has no policy
    // of its own. refresh re-reads it.
    policy = new PolicyFile();
  }
  
  /**
   * Evaluate permissions for this codesource under the policy of the
   * current context, without the excluded permissions.
   * @param codesource
   * @return null if the policy returns no permissions
   */
  public PermissionCollection getPermissions (CodeSource codesource) {
    // A null context id means no configuration is looked up, so the default policy is used with no
    // exclusions.
    String contextId = JACCAuthorizationService.getPolicyContext();
    ObnefenPolicyConfiguration pci = getPolicyConfigForContext(contextId);
    Policy appPolicy = getPolicy(pci);
    
    PermissionCollection perms = appPolicy.getPermissions(codesource);
    // Only filter when the policy returned permissions
    if (perms != null) {
      perms = removeExcludedPermissions(pci, perms);
    }
    if(log.isDebugEnabled())log.debug("JACC Policy Provider: PolicyWrapper.getPermissions(cs), context ("+contextId+") codesource ("+codesource+") permissions: " + perms);
    return perms;
  }
  
  public PermissionCollection getPermissions (ProtectionDomain domain){
    String contextId = JACCAuthorizationService.getPolicyContext();
    ObnefenPolicyConfiguration pci = getPolicyConfigForContext(contextId);
    Policy appPolicy = getPolicy(pci);
    
    PermissionCollection perms = appPolicy.getPermissions(domain);
    // Only filter when the policy returned permissions
    if (perms != null) {
      perms = removeExcludedPermissions(pci, perms);
    }
    if(log.isDebugEnabled())log.debug("JACC Policy Provider: PolicyWrapper.getPermissions(d), context ("+contextId+") permissions: " + perms);
    return perms;
  }
  
  /**
   * Check if the policy of the current context grants this permission, and
   * that the permission is not specifically excluded.
   */
  public boolean implies(ProtectionDomain domain, Permission permission){
    String contextId = JACCAuthorizationService.getPolicyContext();
    ObnefenPolicyConfiguration pci = getPolicyConfigForContext(contextId);
    Policy appPolicy = getPolicy(pci);
    
    // Exclusions are consulted only after a grant, so a denied permission is never checked against
    // the excluded set.
    boolean result = appPolicy.implies(domain, permission); //first check underlying policy
    if (result == true) {  // if it implies, make sure it is not excluded
      Permissions excluded = getExcludedPolicy(pci);
      if (excluded != null) {
        result = ! grantedIsExcluded(permission, excluded);
      }
    }
    // Only denials are logged, to keep debug output small on the frequent granted path.
    if(log.isDebugEnabled() && result != true)log.debug("JACC Policy Provider: PolicyWrapper.implies, context ("+contextId+")- result was("+result+") permission ("+permission+")");
    return result;
  }
  
  public void refresh(){
    if(log.isDebugEnabled())log.debug("JACC Policy Provider: Refreshing Policy files!");
    policy.refresh();
    // Besides the default policy, every context configuration known to the factory is refreshed,
    // with argument false.
    Iterator it = ObnefenPolicyConfigurationFactory.getPolicyConfigurationImpls();
    ObnefenPolicyConfiguration pci;
    while(it.hasNext()){
      pci = (ObnefenPolicyConfiguration)it.next();
      if (pci != null) {
        pci.refresh(false);
      }
    }
  }
  // Lookup the specific policy configuration instance for this context.
  private static ObnefenPolicyConfiguration getPolicyConfigForContext(String contextId){
    ObnefenPolicyConfiguration pci = null;
    if (contextId != null) {
      pci = ObnefenPolicyConfigurationFactory.getPolicyConfigurationImpl(contextId);
    }
    return pci;
  }
  /** Get the policy for this context, falling back to the default policy
   *  if there is no active context or the context has no policy.
   */
  private Policy getPolicy(ObnefenPolicyConfiguration pci){
    Policy result = null;
    if (pci == null) {
      result = policy;
    } else {
      result = pci.getPolicy();
      if (result == null) {
        result = policy;
      }
    }
    return result;
  }
  
  private static Permissions getExcludedPolicy(ObnefenPolicyConfiguration pci) {
    Permissions result = null;
    if (pci != null) {
      result = pci.getExcludedPolicy();
    }
    return result;
  }
  
  /**
   * Remove all excluded permissions from perms. If any were removed, a copy
   * holding the remaining permissions is returned, otherwise perms itself.
   */
  private static PermissionCollection removeExcludedPermissions(ObnefenPolicyConfiguration pci, PermissionCollection perms) {

    PermissionCollection result = perms;

    boolean noneRemoved = true;
    Permissions excluded = getExcludedPolicy(pci);
    // An empty excluded set is treated like no excluded set, and perms is returned without
    // copying.
    if (excluded != null && excluded.elements().hasMoreElements()) {
      // excluded permissions exist
      result = new Permissions();
      // while iterating perms the permissions that are not excluded
      // are collected in a copy.
      Enumeration en = perms.elements();
      while (en.hasMoreElements()) {
        Permission granted = (Permission) en.nextElement();
        if (grantedIsExcluded(granted, excluded) != true) {
          // If every permission is excluded, an empty Permissions is returned. With perms
          // {A, B} and B excluded, a new Permissions holding only A is returned.
          result.add(granted);
        } else {
          // was removed, must return a copy in the end
          noneRemoved = false;
        }
      }
      // If none was removed just return perms.
      if (noneRemoved) {
        // no excluded were found return as is
        result = perms;
      }
    } // else no excluded permissions exist.
    return result;
  }
  
  /**
   * A grant counts as excluded if the excluded set implies it, or if the grant implies any single
   * excluded permission. So a broad grant covering one excluded permission is dropped in full, not
   * narrowed. A null excluded set gives false.
   */
  private static boolean grantedIsExcluded(Permission granted, Permissions excluded) {
    // check if broad excluded ones implies
    boolean isExcluded = false;
    if (excluded != null) {
      if (excluded.implies(granted) == false) {
        Enumeration en = excluded.elements();
        while (isExcluded == false && en.hasMoreElements()) {
          Permission excludedPerm = (Permission) en.nextElement();
          if (granted.implies(excludedPerm)) {
            isExcluded = true;
          }
        }
      } else {
        isExcluded = true;
      }
    }
    if(log.isDebugEnabled() && isExcluded)log.debug("JACC Policy Provider: permission is excluded: "+granted);
    return isExcluded;
  }
}
