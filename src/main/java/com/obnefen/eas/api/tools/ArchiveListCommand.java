/*
 * Command scoped by a system name whose returnArchiveList yields archive entries as strings.
 */
package com.obnefen.eas.api.tools;

public interface ArchiveListCommand extends ManagementCommand
{
   public String[] returnArchiveList();
   public void setSystemName(String systemName);
   public String getSystemName();
}
