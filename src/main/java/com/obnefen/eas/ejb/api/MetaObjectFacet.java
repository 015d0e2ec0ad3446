package com.obnefen.eas.ejb.api;

/** Base of this interface family. */
public interface MetaObjectFacet
{
}
