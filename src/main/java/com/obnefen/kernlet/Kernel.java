package com.obnefen.kernlet;

/**
 * The root kernlet of a kernlet tree. Kernlets find it by walking up their bean contexts.
 */
public interface Kernel extends Kernlet
{
	/**
	 * The class loader that loaded the kernel; kernel system containers use it as their parent.
	 */
	public ClassLoader getModuleClassLoader();
}
