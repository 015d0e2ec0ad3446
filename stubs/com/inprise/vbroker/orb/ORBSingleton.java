/*
 * Stand-in for the singleton ORB class of Borland's VisiBroker, which no registry serves.
 * JMXCommands.main names it as org.omg.CORBA.ORBSingletonClass; it hands on to the project's own
 * singleton ORB, dk.allavan.corba.core.SingletonORB.
 */
package com.inprise.vbroker.orb;

public class ORBSingleton extends dk.allavan.corba.core.SingletonORB {
}
