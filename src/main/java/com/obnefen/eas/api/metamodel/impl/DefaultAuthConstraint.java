/*
 * Authorization constraint holding an ordered list of security roles. Roles only accumulate
 * through the add and set methods, and getSecurityRoles copies them into a fresh array.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.SecurityRole;

import java.util.ArrayList;

public class DefaultAuthConstraint extends AbstractModelElement
                                        implements AuthConstraint {
    protected ArrayList securityRoles = new ArrayList();

    public void addSecurityRole(SecurityRole securityRole) {
        securityRoles.add(securityRole);
    }
    
    /**
     * Appends rather than replaces. For example, two existing roles plus an array of three leave
     * five, and duplicates are kept.
     */
    public void setSecurityRoles(SecurityRole[] securityRoles) {
      for (int i = 0; i < securityRoles.length; i++) {
          this.securityRoles.add(securityRoles[i]);
      }
    }

    public SecurityRole[] getSecurityRoles(){
        SecurityRole[] result = new SecurityRole[securityRoles.size()];
        securityRoles.toArray(result);
        return result;
    }

    public boolean isEmpty()
    {
        if (securityRoles.size() == 0) return true;
          return false;
    }

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
    }
}
