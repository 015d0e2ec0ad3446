/*
 * Gives read-only access, with failover, to a cluster of naming peers behind the NamingManager
 * interface. The constructor turns one "eas:iiop//" URL into a corbaname URL per peer and picks a
 * random start. getNamingManager resolves a stub for the current peer when first needed and caches
 * it, moving round the list when resolution fails. Each read call is packaged as a NamingOperation
 * and run by invoke, which on a RemoteException or NamingException drops the cached stub and
 * replays the same operation on the next peer. The peer index and the cached stub are shared by
 * all callers and changed only while holding the lock on this object; every write method throws
 * OperationNotSupportedException.
 */
package com.obnefen.eas.naming;

import com.obnefen.util.StringUtil;

import java.rmi.RemoteException;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

/**
 * A NamingManager proxy which cycles between all the peers in a cluster
 * to provide basic failover support. Any modification operations will fail.
 */
public class ClusteredNamingManagerProxy implements NamingManager
{
    ORB orb;
    String origURL;
    /**
     * One corbaname URL per peer, in the order the hosts appear in the original URL; the failover
     * cycles through this array.
     */
    String[] urls;
    /**
     * Index into urls of the peer in use, kept in 0..urls.length-1 by wrapping to 0 and read or
     * changed only under the lock on this object.
     */
    int currentUrlIndex;
    /**
     * Cached stub for the peer at currentUrlIndex; null means the next getNamingManager call must
     * advance to another peer and resolve it.
     */
    NamingManager currentNamingManager;

    /**
     * Captures one read call with its arguments so invoke can replay exactly the same request
     * against another peer after a failure; invoke returns whatever the subclass's call returns.
     */
    abstract class NamingOperation
    {
        protected abstract Object invoke(NamingManager nm)
            throws RemoteException, NamingException;
    }

    class LookupNamingOperation extends NamingOperation
    {
        String nbID;
        Name name;

        LookupNamingOperation(String nbID, Name name)
        {
            this.nbID = nbID;
            this.name = name;
        }

        protected Object invoke(NamingManager nm)
            throws RemoteException, NamingException
        {
            return nm.lookup(nbID, name);
        }
    }

    class GetBindingNamesNamingOperation extends NamingOperation
    {
        String nsID;
        Name name;

        GetBindingNamesNamingOperation(String nsID, Name name)
        {
            this.nsID = nsID;
            this.name = name;
        }

        protected Object invoke(NamingManager nm)
            throws RemoteException, NamingException
        {
            return nm.getBindingNames(nsID, name);
        }
    }

    class NameNamingOperation extends NamingOperation
    {
        String nbID;

        NameNamingOperation(String nbID)
        {
            this.nbID = nbID;
        }

        protected Object invoke(NamingManager nm)
            throws NamingException, RemoteException
        {
            return nm.name(nbID);
        }
    }

    class GetNamesNamingOperation extends NamingOperation
    {
        String nbID;

        GetNamesNamingOperation(String nbID)
        {
            this.nbID = nbID;
        }

        protected Object invoke(NamingManager nm)
            throws RemoteException, NamingException
        {
            return nm.getNames(nbID);
        }
    }

    ClusteredNamingManagerProxy(ORB orb, String url)
        throws NamingException
    {
        this.orb = orb;
        this.origURL = url;

        // The accepted form is "eas:iiop//", a comma-separated host list, '#' and the name;
        // without a '#' indexOf returns -1 and the substring call throws
        // StringIndexOutOfBoundsException.
        if (!url.startsWith("eas:iiop//"))
        {
            throw new NamingException("bad url");
        }
        int idx = url.indexOf('#');
        String list = url.substring("eas:iiop//".length(), idx);
        String name = url.substring(idx+1);

        String[] hops = StringUtil.split(list, ',');

        this.urls = new String[hops.length];

        // Every hop gets its own corbaname URL with the same name part, so
        // "eas:iiop//h1:9000,h2:9000#NS" yields "corbaname:iiop:1.2@h1:9000#NS" and
        // "corbaname:iiop:1.2@h2:9000#NS".
        for (int i = 0; i < hops.length; i++)
        {
            this.urls[i] =
                new StringBuffer()
                .append("corbaname:iiop:1.2@")
                .append(hops[i])
                .append("#")
                .append(name)
                .toString();
        }
        // floor(random*length) lies in 0..length-1; for example 0.7 with 3 peers gives 2. The
        // first resolution advances before trying, so with index 2 the peer at index 0 is
        // contacted first.
        this.currentUrlIndex = (int)Math.floor(Math.random()*this.urls.length);
    }

    /**
     * Shared across instances; once set by a successful load, later resolutions skip
     * Class.forName.
     */
    static Class namingManagerClass;

    protected synchronized NamingManager getNamingManager()
        throws CommunicationException
    {
        Class c = namingManagerClass;

        int startUrlIndex;
        Exception lastException = null;

      RUN:
        {
            // A cached stub is returned as is; only after invoke has cleared it does the index
            // move on, and that new peer becomes the stop marker for this search.
            if (this.currentNamingManager == null)
            {
                this.currentUrlIndex++;
                if (this.currentUrlIndex == this.urls.length)
                {
                    this.currentUrlIndex = 0;
                }
                startUrlIndex = this.currentUrlIndex;
            }
            else
            {
                break RUN;
            }

            // Tries each peer at most once per call. On any exception, such as a bad reference or
            // a failed narrow, the index advances with wrap-around, and arriving back at
            // startUrlIndex ends the search. With 3 peers and a start of 1, the peers at 1, 2 and
            // 0 are tried before the CommunicationException is thrown.
            while (true)
            {
                try
                {
                    org.omg.CORBA.Object o =
                        this.orb.string_to_object(this.urls[this.currentUrlIndex]);

                    if (c == null)
                    {
                        try
                        {
                            c = Class.forName("com.obnefen.eas.naming.NamingManager");
                        }
                        catch (ClassNotFoundException e)
                        {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                        namingManagerClass = c;
                    }
                    this.currentNamingManager =
                        (NamingManager)PortableRemoteObject.narrow(o, c);
                    break RUN;
                }
                catch (Exception ex)
                {
                    lastException = ex;
                }
                this.currentUrlIndex++;
                if (this.currentUrlIndex == this.urls.length)
                {
                    this.currentUrlIndex = 0;
                }
                if (startUrlIndex == this.currentUrlIndex)
                {
                    CommunicationException ex =
                        new CommunicationException();
                    // Only the last peer's failure is kept as the root cause; earlier failures are
                    // dropped.
                    ex.setRootCause(lastException);
                    throw ex;
                }
            }
        }
        return this.currentNamingManager;
    }

    // implementation of the NamingManager interface

    /**
     * Modifications are not supported by this implementation.
     */
    public String createNamingBucket(String parentID, Name atom)
        throws NamingException, RemoteException
    {
        // Rejected locally without contacting any peer; bind, rebind, rename and removeBinding
        // below behave the same way.
        throw new OperationNotSupportedException(
            "modifications not supported for clustered naming");
    }

    public Object lookup(String nbID, Name name)
        throws NamingException, RemoteException
    {
        return invoke(new LookupNamingOperation(nbID, name));
    }

    /**
     * Modifications are not supported by this implementation.
     */
    public void bind(String nsID, Name name, Object object)
        throws NamingException, RemoteException
    {
        throw new OperationNotSupportedException(
            "modifications not supported for clustered naming");
    }

    /**
     * Modifications are not supported by this implementation.
     */
    public void rebind(String nsID, Name name, Object object)
        throws NamingException, RemoteException
    {
        throw new OperationNotSupportedException(
            "modifications not supported for clustered naming");
    }

    /**
     * Modifications are not supported by this implementation.
     */
    public void rename(String nsID, Name oldName, Name newName)
        throws NamingException, RemoteException
    {
        throw new OperationNotSupportedException(
            "modifications not supported for clustered naming");
    }

    /**
     * Modifications are not supported by this implementation.
     */
    public Object removeBinding(String nsID, Name name)
        throws NamingException, RemoteException
    {
        throw new OperationNotSupportedException(
            "modifications not supported for clustered naming");
    }

    public String[] getBindingNames(String nsID, Name atom)
        throws NamingException, RemoteException
    {
        // The cast holds because the operation returns the String[] from
        // NamingManager.getBindingNames; name and getNames below rely on the same pairing.
        return (String[])invoke(new GetBindingNamesNamingOperation(nsID, atom));
    }

    public String[] name(String nsID)
        throws NamingException, RemoteException
    {
        return (String[])invoke(new NameNamingOperation(nsID));
    }

    public String[] getNames(String nbID)
        throws NamingException, RemoteException
    {
        return (String[])invoke(new GetNamesNamingOperation(nbID));
    }

    /**
     * Invokes a naming operation, retrying on failure until the
     * operation succeeds or there are no more failover hops left.
     *
     * @param namingOperation the operation to invoke
     * @return the result, as returned by the operation
     * @exception NamingException if a simple naming error occurs
     * @exception RemoteException if a RemoteException occurs
     * @exception CommunicationException if the operation does not
     *            succeed on any host of the failover hops.
     */
    protected Object invoke(NamingOperation namingOperation)
        throws NamingException, RemoteException
    {
        int startIndex;
        synchronized (this)
        {
            // Snapshot used to detect that the failover has gone full circle; a move of the index
            // by another thread also counts as movement.
            startIndex = this.currentUrlIndex;
        }
        boolean again;

        RemoteException remoteException;
        NamingException namingException;
        int loop_count = 0;

        do
        {
            remoteException = null;
            namingException = null;

            loop_count++;

            // A CommunicationException from getNamingManager, meaning no peer could be resolved,
            // is not caught here and ends the whole call.
            NamingManager nm = getNamingManager();

            try
            {
                // Naming errors such as a missing name trigger failover just like remote failures,
                // so a name that no peer has is asked of each peer before the error reaches the
                // caller.
                return namingOperation.invoke(nm);
            }
            catch (RemoteException re)
            {
                remoteException = re;
            }
            catch (NamingException ne)
            {
                namingException = ne;
            }
            synchronized (this)
            {
                // Clearing the stub makes the next getNamingManager call advance to another peer;
                // a stub another thread has already replaced is left in place.
                if (this.currentNamingManager == nm)
                {
                    this.currentNamingManager = null;
                }
                // Retries after the first failure, then as long as the index has moved away from
                // the snapshot, with at most urls.length+1 attempts. With 3 peers, a cached stub
                // at index s and every call failing, the attempts hit s, s+1, s+2 and then s
                // again, where both conditions stop the loop. Without a cached stub the search
                // starts at s+1 and stops after reaching s on the third attempt.
                again = (startIndex != this.currentUrlIndex || loop_count == 1)
                    && loop_count <= this.urls.length;
            }
        }
        while (again);

        // Only the last attempt's failure is rethrown; each pass resets both fields and sets
        // exactly one, so only one of them is non-null here.
        if (remoteException != null)
        {
            throw remoteException;
        }
        if (namingException != null)
        {
            throw namingException;
        }

        return null;
    }
}
