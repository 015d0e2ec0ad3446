/*
 * Stand-in for the JDK's CosNaming JNDI provider factory com.sun.jndi.cosnaming.CNCtxFactory,
 * removed from the JDK in Java 11. It hands on to the same provider in glassfish-corba-orb,
 * org.glassfish.jndi.cosnaming.CNCtxFactory. Named by ExternalCosNamingContextFactory,
 * CoolJoeContextFactory (which extend it), MEjbWrapper and JMXCommands.
 */
package com.sun.jndi.cosnaming;

public class CNCtxFactory extends org.glassfish.jndi.cosnaming.CNCtxFactory {
}
