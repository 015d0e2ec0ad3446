package com.obnefen.eas.jacc;

import java.security.Permission;
import java.security.SecurityPermission;
import java.util.HashMap;
import java.util.Iterator;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContextException;

/**
 *  Concrete implementation of PolicyConfigurationFactory. It obtains the
 *  PolicyConfiguration object that corresponds to a given policy context id.
 */
public class ObnefenPolicyConfigurationFactory extends PolicyConfigurationFactory {
  
  /**
   * Maps context id to configuration. It is shared by all factory instances and read by
   * ObnefenPolicyProvider. Entries are added only through putPolicyConfigurationImpl.
   */
  private static HashMap policyConfigurations = new HashMap();
  private static Permission setPolicyPermission = new SecurityPermission("setPolicy");
  
  /** Creates a new instance of ObnefenPolicyConfigurationFactory */
  public ObnefenPolicyConfigurationFactory() {
    System.out.println("ObnefenPolicyConfigurationFactory");
  }
  
  /**
   * Returns the policy configuration for the context id. An existing one is
   * deleted and replaced by a new one when remove is true.
   */
  public PolicyConfiguration getPolicyConfiguration(String contextID, boolean remove) throws PolicyContextException {
    ObnefenPolicyConfiguration conf = (ObnefenPolicyConfiguration) policyConfigurations.get(contextID);
    if (conf != null && remove == true) {
      conf.delete();
      conf = null;
    }
    
    // This method does not add the new configuration to the map itself.
    if (conf == null) {
      conf = new ObnefenPolicyConfiguration(contextID);
    }
    return conf;
  }

    public boolean inService(String contextID) throws PolicyContextException {
        ObnefenPolicyConfiguration conf = (ObnefenPolicyConfiguration) policyConfigurations.get(contextID);
        
        if (conf != null && conf.inService()) 
          return true;
      
        return false;
    }
  
  // Uses the SecurityManager, if one is installed,
  // to check the setPolicy permission.
  protected static void checkSetPolicyPermission(){
    SecurityManager  sm = System.getSecurityManager();
    if (sm !=null) {
      sm.checkPermission(setPolicyPermission);
    }
  }
  
  /**
   * Replaces any configuration already stored under the same id.
   */
  static void putPolicyConfigurationImpl(String contextId, ObnefenPolicyConfiguration pc)
  {
    policyConfigurations.put(contextId, pc);
  }
  
  static ObnefenPolicyConfiguration getPolicyConfigurationImpl(String contextId)
  {
    return (ObnefenPolicyConfiguration)policyConfigurations.get(contextId);
  }
  
  /**
   * Iterates the live map values. ObnefenPolicyProvider.refresh uses it to reach every context.
   */
  static Iterator getPolicyConfigurationImpls()
  {
    return policyConfigurations.values().iterator();
  }
}
