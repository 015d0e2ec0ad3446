/*
 * Prints the JNDI tree below a path to standard output. `listJNDI` opens an initial context.
 * `listContext` walks the bindings and calls itself on each subcontext with the level raised by
 * one, and `indent` pads each line by level. A CORBA stub is shown with its repository type, and
 * any other object with its string form. Errors are printed or shown inline rather than thrown,
 * and every opened context and enumeration is closed.
 */
package com.obnefen.eas.toolcommands.naming;

import com.obnefen.eas.api.tools.NamingListCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA_2_3.portable.ObjectImpl;

public class NamingListCommandImpl extends AbstractManagementCommand implements NamingListCommand
{
	protected String path;

	public void execute() throws Exception
	{
		listJNDI(getPath());
	}

	/**
	 *	List out the JNDI tree starting at the given path.
	 *
	 *	@param path The path to start listing from.
	 */

	void listJNDI(final String path)
	{
		InitialContext ctx = null;
		try
		{
			ctx = new InitialContext();
			// Level 0 makes `indent` prefix top-level entries with "/".
			listContext(ctx,path,0);
		}
		catch (final NamingException ex)
		{
			// A failure to create or list the initial context is only printed; `execute` still
			// returns normally.
			ex.printStackTrace();
		}
		finally
		{
			closeQuietly(ctx);
		}
	}

	/**
	 * Swallows close failures so cleanup in a finally block cannot replace the outcome of the
	 * listing.
	 */
	private static void closeQuietly(final Context ctx)
	{
		try
		{
			if (ctx != null)
			{
				ctx.close();
			}
		}
		catch (final NamingException ignored)
		{
		}
	}

	/**
	 *	List out the given the context.
	 *
	 *	@param ctx The context to list the name of
	 */

	void listContext(final Context ctx, final String path, final int level) throws NamingException
	{
		NamingEnumeration ne = null;
		try
		{
			// `listBindings` yields each name together with its bound object, which lets
			// subcontexts be recognised and descended into.
			ne = ctx.listBindings(path);
			while (ne.hasMore())
			{
				final Binding binding = (Binding)ne.next();
				final String name = binding.getName();
				final Object obj = binding.getObject();

				if (obj instanceof Context )
				{
					final Context nestedCtx = (Context)obj;

					indent(level);
					System.out.println(name + "/");
					// An empty path lists the nested context from its own root; it is closed once
					// its subtree has been printed.
					listContext(nestedCtx,"",level+1);
					closeQuietly(nestedCtx);
				}
				else if (obj instanceof ObjectImpl)
				{
					indent(level);
					final ObjectImpl oi = (ObjectImpl)obj;
					final ORB orb = oi._orb();
					String type = "unknown";
					if (orb != null)
					{
						// Writing the stub to a CDR stream produces an IOR, whose first field is
						// the type id string; reading one string back recovers it.
						OutputStream os = orb.create_output_stream();
						os.write_Object(oi);
						InputStream is = os.create_input_stream();
						type = is.read_string();
					}
					// RMI ids have the form "RMI:class:hash…", so "RMI:com.example.Foo:ABC" is cut
					// at the second colon to "RMI:com.example.Foo".
					if (type.startsWith("RMI:"))
					{
						final int idx = type.indexOf(':',4);
						if (idx != -1)
						{
							type = type.substring(0,idx);
						}
					}
					System.out.println(name + ": ["+ type + "]");
				}
				else
				{
					indent(level);
				   	System.out.println(name + " : " + obj);
				}
			}

		}
		catch (Exception ex)
		{
			indent(level);
			System.out.println("[" + ex.getClass().getName() + "]");
		}
		finally
		{
			try
			{
				if (ne != null)
				{
					ne.close();
				}
			}
			catch (final NamingException ignored)
			{
			}
		}
	}

	/**
	 *	Print out an indent.
	 *
	 *	@param level The level to indent
	 */

	void indent(final int level)
	{
		// Level 0 prints "/" and no spaces; level 2 prints eight spaces and no slash.
		if (level == 0)
		{
			System.out.print("/");
		}

		for (int i = 0; i < (level * 4); i++)
		{
			System.out.print(" ");
		}
	}

	/**
	 * No path is required; whatever `getPath` returns is passed straight to `listBindings`.
	 */
	public boolean validate()
	{
		return true;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
}
