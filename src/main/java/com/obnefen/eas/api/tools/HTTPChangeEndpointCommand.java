package com.obnefen.eas.api.tools;

/** <pre>
 * State: HTTPCreateEndpointCommand
 *
 *   create
 *
 *     execute
 *     finanlly reset
 */
public interface HTTPChangeEndpointCommand extends HTTPCreateEndpointCommand
{
}
