package com.obnefen.jaxrpc;

/**
 * In some contexts, such as method parameters, it is not possible 
 * to use null to pass a null argument to a method. This class
 * represents such a null value.
 *
 */

public class NullValue
{
	//Singleton version of the NullValue class.
	private static NullValue instance = null;
	
	/**
	 * Return a singleton instance of the NullValue object
	 * 
	 * @return NullValue singleton instance of the NullValue object
	 */
	public static synchronized NullValue getInstance()
	{
		// Lazily creates the shared instance on first use.
		if(instance != null) return instance;
			
		instance = new NullValue();

		// The second call finds the instance just stored and returns it.
		return getInstance();
	}

	private NullValue()
	{
	}
	
}
