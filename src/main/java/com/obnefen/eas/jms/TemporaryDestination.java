package com.obnefen.eas.jms;

import javax.jms.Destination;

/**
 * Interface used to represent dynamically created destinations at runtime.
 */
interface
	TemporaryDestination
	extends Destination
{
}
