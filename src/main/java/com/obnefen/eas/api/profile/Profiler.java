package com.obnefen.eas.api.profile;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the call profiling the Profile* wrappers do: named categories of timed
 * operations. Profiling is on when the system property obnefen.profile.enabled is "true".
 */
public class Profiler
{
	private static Map categories = new HashMap();

	public static boolean isEnabled()
	{
		return Boolean.getBoolean("obnefen.profile.enabled");
	}

	public static synchronized ProfileCategory getCategory(String name)
	{
		ProfileCategory category = (ProfileCategory) categories.get(name);
		if (category == null) {
			category = new ProfileCategory();
			categories.put(name, category);
		}
		return category;
	}
}
