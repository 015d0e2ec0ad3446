/*
 * Plain holder that pairs a principal name with its group names. The setters store the given array
 * reference itself, so later changes to that array show through getGroups.
 */
package com.obnefen.eas.api.tools;

public class GroupList
{
   protected String principalName;
   protected String[] groups;

   public String[] getGroups() { return groups; }
   public String getPrincipalName() { return principalName; }
   public void setGroups( String[] groups ) { this.groups = groups; }
   public void setPrincipalName( String principalName ) { this.principalName = principalName; }
}
