package com.obnefen.eas.connector.management;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

/**
 * Management interface of one resource adapter (j2eeType=ResourceAdapter). No attributes or
 * operations of its own yet.
 */
public interface ResourceAdapterMOMBean extends J2EEManagedObject
{
}
