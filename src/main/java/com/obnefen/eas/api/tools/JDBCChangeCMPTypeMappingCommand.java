package com.obnefen.eas.api.tools;

/** <pre>
 * State: CMPTypeMapCommand
 *
 *   create
 */
public interface JDBCChangeCMPTypeMappingCommand extends JDBCCreateCMPTypeMappingCommand
{
}
