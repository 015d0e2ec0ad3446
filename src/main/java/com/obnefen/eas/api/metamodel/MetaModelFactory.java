/*
 * Adds a root directory and an int class-loader isolation level to the factory's create
 * operations.
 */
package com.obnefen.eas.api.metamodel;

import com.obnefen.util.dir.DirHandle;

/**
 * Model interface of DefaultMetaModelFactory.
 */
public interface MetaModelFactory extends MetaModelFactoryCreateOperations {
	void setRootDir(DirHandle rootDir);
	DirHandle getRootDir();
	int getClassLoaderIsolationLevel();
}
