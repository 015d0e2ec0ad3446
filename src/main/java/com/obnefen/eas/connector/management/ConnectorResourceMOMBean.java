package com.obnefen.eas.connector.management;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

/**
 * Management interface of the connector resource (j2eeType=ConnectorResource). No attributes or
 * operations of its own yet.
 */
public interface ConnectorResourceMOMBean extends J2EEManagedObject
{
}
