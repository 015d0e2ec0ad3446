/*
 * Checks the tree rules of a naming context got from JavaCompContextFactory with a naming manager
 * URL: clashing binds, paths through leaves, destroying a leaf, rename, unbind and following a
 * LinkRef. Each test takes its context from context(). A renamed subtree keeps its own bindings
 * apart from a later context made under the old name.
 */
package com.obnefen.eas.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NotContextException;

import org.junit.jupiter.api.Test;

/**
 * The rules of the in-memory tree every naming client works on, on a context of a naming manager
 * of its own (the java:comp kind).
 */
class DefaultJndiContextTest
{
    static Context context() throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.PROVIDER_URL, "eas://javaCompNamingManager");
        return new JavaCompContextFactory().getInitialContext(env);
    }

    @Test
    void bindRenameAndUnbindKeepTheTreeConsistent() throws Exception
    {
        Context ctx = context();
        Context a = ctx.createSubcontext("a");
        a.bind("x", "1");
        // The bind through ctx reaches the binding made through a, so the subcontext returned by
        // createSubcontext and the path "a" from ctx are one node.
        assertThrows(NameAlreadyBoundException.class, () -> ctx.bind("a/x", "2"));
        // x holds a String, so a path going on past it is expected to fail as an invalid name.
        assertThrows(InvalidNameException.class, () -> ctx.bind("a/x/y", "3"));
        assertThrows(NotContextException.class, () -> ctx.destroySubcontext("a/x"));

        ctx.rename("a", "b");
        // substring(1) drops the first character of the full name before comparing it with "b".
        assertEquals("b", ((Context) ctx.lookup("b")).getNameInNamespace().substring(1));
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("a"));
        assertThrows(NameNotFoundException.class, () -> ctx.rename("a", "c"));
        Context b = (Context) ctx.lookup("b");
        // b was fetched before this new "a" is made, so the lines below show the new x does not
        // reach the renamed subtree.
        ctx.createSubcontext("a").bind("x", "new");
        assertEquals("1", b.lookup("x"));
        assertEquals("1", ((Context) ctx.lookup("b")).lookup("x"));
        // rename onto a bound name fails rather than overwriting it.
        assertThrows(NameAlreadyBoundException.class, () -> ctx.rename("a", "b"));

        Context a2 = (Context) ctx.lookup("a");
        ctx.unbind("b");
        // Unbinding b leaves the later "a" and its binding intact.
        assertEquals("new", a2.lookup("x"));
    }

    /**
     * A link is followed by a lookup through a Name as by one through a String.
     */
    @Test
    void lookupByNameFollowsALink() throws Exception
    {
        Context ctx = context();
        ctx.bind("x", "1");
        ctx.bind("l", new LinkRef("x"));
        assertEquals("1", ctx.lookup(new CompositeName("l")));
    }
}
