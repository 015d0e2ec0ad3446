/*
 * Marker management command that declares no members of its own.
 */
package com.obnefen.eas.api.tools;

public interface AuthLogoutCommand extends ManagementCommand
{
}
