/*
 * Registers URL mappings to arbitrary values, then maps a URL to one result or to all of its
 * results.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultServletMapper.
 */
public interface ServletMapper {
	void addMapping(String mapping, Object value);
	ServletMappingResult map(String url);
	ServletMappingResult[] mapAll(String url);
}
