/*
 * Supplies the metamodel factory by building on the inherited create operations and adding a root
 * directory property and a fixed class-loader isolation level.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.systemcontainer.ClassLoaderIsolationLevel;
import com.obnefen.util.dir.DirHandle;

import org.apache.log4j.Category;

public class DefaultMetaModelFactory
    extends DefaultMetaModelFactoryCreateOperations
    implements MetaModelFactory
{
    private static final Category log = Category.getInstance(DefaultMetaModelFactory.class.getName());

    /**
     * Null until setRootDir is called. No other code in this class reads it.
     */
    private DirHandle rootDir;

    /**
     * Returns this object itself, so anything asking for the factory through this hook gets the
     * same instance.
     */
    protected MetaModelFactory getMetaModelFactory(){
	return this;
    }

    public void setRootDir(DirHandle rootDir){
	this.rootDir = rootDir;
    }

    public DirHandle getRootDir(){
	return this.rootDir;
    }

    /**
     * Fixed at APPLICATION for every instance. rootDir has no effect on it.
     */
    public int getClassLoaderIsolationLevel(){
	return ClassLoaderIsolationLevel.APPLICATION;
    }

}
