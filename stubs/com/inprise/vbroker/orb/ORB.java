/*
 * Stand-in for the ORB class of Borland's VisiBroker, which no registry serves. JMXCommands.main
 * names it as org.omg.CORBA.ORBClass; it hands on to the project's own ORB,
 * dk.allavan.corba.core.ORB.
 */
package com.inprise.vbroker.orb;

public class ORB extends dk.allavan.corba.core.ORB {
}
