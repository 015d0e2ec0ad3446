package com.obnefen.eas.api.tools;

/** <pre>
 * State: DomainWizardCommand extends GroovyScriptCommand 
 *
 *   create
 *
 *     execute
 */
public interface DomainWizardCommand extends ManagementCommand
{
}
