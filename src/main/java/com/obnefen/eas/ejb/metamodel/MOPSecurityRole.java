/*
 * Security role that only adds a logger to DefaultSecurityRole.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.impl.DefaultSecurityRole;

import org.apache.log4j.Category;

public class MOPSecurityRole extends DefaultSecurityRole
{
    private static final Category log = Category.getInstance(MOPSecurityRole.class);
}
