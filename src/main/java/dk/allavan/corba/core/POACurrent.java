/*
 * Tracks, per thread, the server invocations in progress, so the PortableServer Current can report
 * the POA and object id of the innermost one. __preinvoke pushes a Frame and __postinvoke pops it,
 * so the two must be paired on the same thread. Frames are linked through prev, and the
 * ThreadLocal holds the top frame. The __serverInvocationCurrent checks walk the whole chain,
 * letting a manager or POA detect that the calling thread is itself inside one of its invocations.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.Servant;

/**
 * POA Current.
 *
 */
class POACurrent extends LocalObject implements Current
{
    private ORB orb;

    /**
     * Holds the top Frame for this thread, or null when the thread is not executing a request.
     */
    private ThreadLocal stack = new ThreadLocal();

    POACurrent(ORB orb)
    {
        this.orb = orb;
    }

    static class Frame
    {
        Frame prev;
        POA poa;
        Servant servant;
        Object cookie;
        byte[] oid;
        String operation;
    }

    private Frame currentFrame() throws NoContext
    {
        Frame f = (Frame) stack.get();
        if (f == null) {
            throw new NoContext();
        }
        return f;
    }

    void push(Frame frame)
    {
        Frame f = (Frame) stack.get();
        frame.prev = f;
        stack.set(frame);
    }

    Frame pop() throws NoContext
    {
        // Fails with NoContext when nothing is on the stack. The popped frame's prev is cleared so
        // it no longer links to the outer frames.
        Frame f = currentFrame();
        stack.set(f.prev);
        f.prev = null;
        return f;
    }

    boolean __serverInvocationActive()
    {
        if (stack.get() != null) {
            return true;
        }
        return false;
    }

    boolean __serverInvocationCurrent(POAManager poa_manager)
    {
        for (Frame f = (Frame) stack.get(); f != null; f = f.prev) {
            POAManager pm = (POAManager) f.poa.the_POAManager();
            if (pm == poa_manager) {
                return true;
            }
        }
        return false;
    }

    boolean __serverInvocationCurrent(POA poa)
    {
        for (Frame f = (Frame) stack.get(); f != null; f = f.prev) {
            if (f.poa == poa) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the public getters, this returns null instead of throwing when no invocation is
     * active.
     */
    Servant __getServant()
    {
        Frame f = (Frame) stack.get();
        if (f == null) {
            return null;
        }
        else {
            return f.servant;
        }
    }

    public byte[] get_object_id() throws NoContext
    {
        return currentFrame().oid;
    }

    public org.omg.PortableServer.POA get_POA() throws NoContext
    {
        return currentFrame().poa;
    }

    void __preinvoke(POA poa,
                     Servant servant,
                     String operation,
                     byte[] oid,
                     Object cookie)
    {
        Frame f = new Frame();
        f.poa = poa;
        f.servant = servant;
        f.operation = operation;
        f.oid = oid;
        f.cookie = cookie;
        push(f);
    }

    Frame __postinvoke()
    {
        // A pop with no matching __preinvoke is treated as fatal by the ORB, and null is returned.
        try {
            return pop();
        }
        catch (NoContext ex) {
            orb.__fatal(ex);
            return null;
        }
    }

}
