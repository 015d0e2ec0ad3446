package com.obnefen.eas.api.profile;

import java.util.HashMap;
import java.util.Map;

/**
 * A named group of profiled operations, one per method.
 */
public class ProfileCategory
{
	private Map operations = new HashMap();

	ProfileCategory()
	{
	}

	/**
	 * The operation of the method of the class with the parameter types; the same method gives
	 * the same operation.
	 */
	public synchronized ProfileOperation getOperation(Class owner, String methodName, Class[] parameterTypes)
	{
		StringBuffer key = new StringBuffer(owner.getName()).append('.').append(methodName).append('(');
		for (int i = 0; i < parameterTypes.length; i++) {
			if (i > 0) {
				key.append(',');
			}
			key.append(parameterTypes[i].getName());
		}
		key.append(')');
		ProfileOperation operation = (ProfileOperation) operations.get(key.toString());
		if (operation == null) {
			operation = new ProfileOperation(key.toString());
			operations.put(key.toString(), operation);
		}
		return operation;
	}
}
