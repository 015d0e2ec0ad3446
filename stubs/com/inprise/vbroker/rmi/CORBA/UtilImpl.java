/*
 * Stand-in for the javax.rmi.CORBA.Util delegate of Borland's VisiBroker, which no registry
 * serves. JMXCommands.main names it as javax.rmi.CORBA.UtilClass; it hands on to the project's
 * own delegate, com.obnefen.rmi.impl.UtilImpl.
 */
package com.inprise.vbroker.rmi.CORBA;

public class UtilImpl extends com.obnefen.rmi.impl.UtilImpl {
}
