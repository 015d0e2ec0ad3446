/*
 * Bean-style cache settings: a timeout and a size, both plain ints.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultCMPCacheConfig.
 */
public interface CMPCacheConfig extends ModelElement {
	int getTimeOut();
	void setTimeOut(int min);
	int getSize();
	void setSize(int size);
}
