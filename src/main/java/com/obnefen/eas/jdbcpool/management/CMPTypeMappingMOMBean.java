package com.obnefen.eas.jdbcpool.management;

import java.util.Properties;

/**
 * Management interface of a CMP type mapping (j2eeType=CMPTypeMapping).
 */
public interface CMPTypeMappingMOMBean
{
	public String getName();

	public String getDescription();

	public Properties getTypesMap();
}
