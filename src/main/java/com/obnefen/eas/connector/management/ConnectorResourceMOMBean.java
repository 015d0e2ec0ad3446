package com.obnefen.eas.connector.management;

/**
 * Management interface of the connector resource (j2eeType=ConnectorResource). No attributes or
 * operations of its own yet.
 */
public interface ConnectorResourceMOMBean
{
}
