/*
 * Empty class with no members or code.
 */
package com.obnefen.util.corba;

public class Util
{
}
