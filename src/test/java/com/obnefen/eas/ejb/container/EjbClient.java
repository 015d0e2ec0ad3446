package com.obnefen.eas.ejb.container;

import com.obnefen.eas.naming.DefaultInitialContextFactory;
import com.obnefen.util.ClientUtil;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * The client JVM of EjbContainerTest: "PORT JNDINAME" looks the remote home up in the server's
 * naming service over IIOP, creates a Greeter and prints what it answers.
 */
public class EjbClient
{
	public static void main(String[] args) throws Exception
	{
		ClientUtil.setRunningAsClientContainer(true);
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, DefaultInitialContextFactory.class.getName());
		env.put(Context.PROVIDER_URL, "eas:iiop//127.0.0.1:" + args[0] + "#namingManager");
		Object ref = new InitialContext(env).lookup(args[1]);
		EjbContainerTest.GreeterHome home = (EjbContainerTest.GreeterHome) PortableRemoteObject.narrow(ref,
				EjbContainerTest.GreeterHome.class);
		System.out.println(home.create().greet("ann"));
		System.out.flush();
		System.exit(0);
	}
}
