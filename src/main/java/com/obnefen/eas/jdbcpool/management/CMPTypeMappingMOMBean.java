package com.obnefen.eas.jdbcpool.management;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.util.Properties;

/**
 * Management interface of a CMP type mapping (j2eeType=CMPTypeMapping).
 */
public interface CMPTypeMappingMOMBean extends J2EEManagedObject
{
	public String getName();

	public String getDescription();

	public Properties getTypesMap();
}
