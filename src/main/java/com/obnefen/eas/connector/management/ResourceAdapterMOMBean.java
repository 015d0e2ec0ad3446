package com.obnefen.eas.connector.management;

/**
 * Management interface of one resource adapter (j2eeType=ResourceAdapter). No attributes or
 * operations of its own yet.
 */
public interface ResourceAdapterMOMBean
{
}
