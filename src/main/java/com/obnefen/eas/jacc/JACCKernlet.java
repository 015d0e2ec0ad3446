/*
 * Kernlet that, during init, installs the JVM-wide JACC policy named by the
 * javax.security.jacc.policy.provider system property. Only when that succeeds does it offer a
 * JACCAuthorizationService as the AuthorizationService of its bean context.
 */
package com.obnefen.eas.jacc;

import com.obnefen.eas.api.service.AuthorizationService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletInitException;

import java.beans.beancontext.BeanContextServices;
import java.security.Policy;

import org.apache.log4j.Category;

public class JACCKernlet extends AbstractEASKernlet
{
  private static final Category log = Category.getInstance(JACCKernlet.class);

  public JACCKernlet()
  {
	setName("JACC");
	setRunLevel(10);
  }
  
  protected void doConfigure() throws KernletConfigurationException
  {
  }
  
  protected void doInit() throws KernletInitException {
        super.doInit();
    try {
        
      // The authorization service is only offered when a JACC provider was installed
      if (loadPolicy()) {
        // The bean context is cast to BeanContextServices, so a context without service support
        // fails here and is reported as an init failure.
        JACCAuthorizationService authService = new JACCAuthorizationService();
        ((BeanContextServices)getBeanContext()).addService(AuthorizationService.class, authService);
      }
      
    } catch (Exception ex) {
      log.error("Loading JACC provider", ex);
      // This catch also receives failures that loadPolicy does not handle, such as a class that is
      // not a Policy or a refused setPolicy, and they abort kernlet init.
      throw new KernletInitException(this, ex, "Failure initializing JACC provider");
    } 
  }

  protected boolean loadPolicy() {
    String javaPolicy = System.getProperty("javax.security.jacc.policy.provider");
    if (log.isDebugEnabled()) {
      log.debug("javax.security.jacc.policy.provider: " + javaPolicy);
    }
    if (javaPolicy == null) {
      if (log.isDebugEnabled()) log.debug("No JACC provider configured");
    } else {
      try {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Class policyClass = Class.forName(javaPolicy, true, cl);
        Policy policy = (Policy)policyClass.newInstance();
        // Replaces the policy for the whole JVM, not just for this kernlet.
        Policy.setPolicy(policy);
        log.info("JACC provider loaded: " + javaPolicy);
        return true;
      } catch (ClassNotFoundException ex) {
        // These three failures make loadPolicy return false, so init continues without the
        // authorization service instead of failing.
        log.error("Problem with property value or classpath", ex);
      } catch (IllegalAccessException ex) {
        log.error("Problem with policy class definition", ex);
      } catch (InstantiationException ex) {
        log.error("Problem with policy instantiation", ex);
      }
    }
    return false;
  }
}
