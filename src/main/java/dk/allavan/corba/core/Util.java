package dk.allavan.corba.core;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.List;

import org.apache.log4j.Category;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.IOP.ServiceContext;
import org.omg.SendingContext.CodeBase;
import org.omg.SendingContext.CodeBaseHelper;

/**
 * Helpers shared by the ORB core and its transports.
 */
public class Util
{
    static Category log = Category.getInstance(Util.class);

    /**
     * CDR padding is measured from the start of the GIOP message (or of the encapsulation), which
     * is where the stream's absolute index 0 and its encapsulation base sit.
     */
    static boolean align0 = true;

    /** Service context ids: SendingContextRunTime and UnknownExceptionInfo. */
    static final int SENDING_CONTEXT_RUNTIME = 6;
    static final int UNKNOWN_EXCEPTION_INFO = 9;

    /**
     * Hook for every system exception the transports raise; it is returned as it is.
     */
    public static SystemException systemException(SystemException ex)
    {
        if (log.isDebugEnabled())
            log.debug("system exception", ex);
        return ex;
    }

    /**
     * "remote-host:port (local port)" for log lines.
     */
    public static String socketName(Socket socket)
    {
        if (socket == null)
            return "<no socket>";
        return socket.getInetAddress() + ":" + socket.getPort() + " (local " + socket.getLocalPort() + ")";
    }

    /**
     * A copy of the array, of the same component type, with the element appended.
     */
    public static Object[] addArrayElement(Object[] array, Object element)
    {
        Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = element;
        return result;
    }

    static ClassLoader getContextClassLoader()
    {
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Loads through the thread's context class loader first, then through this class's own.
     */
    static Class classForName(String name) throws ClassNotFoundException
    {
        ClassLoader loader = getContextClassLoader();
        if (loader != null) {
            try {
                return loader.loadClass(name);
            } catch (ClassNotFoundException e) {
            }
        }
        return Class.forName(name);
    }

    /**
     * Java class name for a repository id: "RMI:a.B:hash" gives a.B, "IDL:omg.org/CORBA/Any:1.0"
     * gives org.omg.CORBA.Any, and a dotted first segment (an IDL prefix) is reversed, so
     * "IDL:obnefen.com/eas/X:1.0" gives com.obnefen.eas.X.
     */
    static String idToClass(String repid)
    {
        if (repid.startsWith("RMI:")) {
            int end = repid.indexOf(':', 4);
            String name = end == -1 ? repid.substring(4) : repid.substring(4, end);
            // RMI ids write '$' and other characters as \Uxxxx
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < name.length(); i++) {
                if (name.startsWith("\\U", i) && i + 6 <= name.length()) {
                    sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                    i += 5;
                } else
                    sb.append(name.charAt(i));
            }
            return sb.toString();
        }
        String name = repid;
        if (name.startsWith("IDL:"))
            name = name.substring(4);
        int end = name.lastIndexOf(':');
        if (end != -1)
            name = name.substring(0, end);
        int slash = name.indexOf('/');
        String first = slash == -1 ? name : name.substring(0, slash);
        if (first.indexOf('.') != -1) {
            StringBuffer reversed = new StringBuffer();
            String[] parts = first.split("\\.");
            for (int i = parts.length - 1; i >= 0; i--) {
                reversed.append(parts[i]);
                if (i > 0)
                    reversed.append('.');
            }
            name = reversed + (slash == -1 ? "" : name.substring(slash));
        }
        return name.replace('/', '.');
    }

    /**
     * Repository id of an exception: system exceptions are named in omg.org/CORBA, user
     * exceptions by their helper's id() or else by their class name.
     */
    public static String getExceptionID(Exception ex)
    {
        Class c = ex.getClass();
        if (ex instanceof SystemException && c.getName().startsWith("org.omg.CORBA.")) {
            return "IDL:omg.org/CORBA/" + c.getName().substring("org.omg.CORBA.".length()) + ":1.0";
        }
        if (ex instanceof UserException) {
            try {
                Class helper = classForName(c.getName() + "Helper");
                return (String) helper.getMethod("id", new Class[0]).invoke(null, new Object[0]);
            } catch (Exception e) {
            }
        }
        return "IDL:" + c.getName().replace('.', '/') + ":1.0";
    }

    /**
     * System exception reply body: repository id, minor code, completion status.
     */
    static void marshalSystemException(OutputStream out, SystemException ex)
    {
        out.write_string(getExceptionID(ex));
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
    }

    /**
     * Rebuilds the exception named by the id; an id with no such class gives UNKNOWN.
     */
    static SystemException unmarshalSystemException(InputStream in)
    {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus completed = CompletionStatus.from_int(in.read_ulong());
        try {
            Class c = classForName(idToClass(id));
            Constructor ctor = c.getConstructor(new Class[] { String.class, int.class, CompletionStatus.class });
            return (SystemException) ctor.newInstance(new Object[] { "", new Integer(minor), completed });
        } catch (Exception e) {
            return new UNKNOWN(id, minor, completed);
        }
    }

    /**
     * Reply context carrying the server's Java exception as a value, so the client can rebuild it.
     */
    static ServiceContext getServiceContextForUnknownException(Throwable ex, ORB orb)
    {
        OutputStream out = new OutputStream(new ByteBuffer(128), orb, null);
        out.__writeEndian();
        try {
            out.write_value((Serializable) ex);
        } catch (SystemException e) {
            // An exception that cannot be marshalled goes as a null value, so the reply still goes.
            log.warn("cannot marshal " + ex.getClass().getName() + " for the client", e);
            out = new OutputStream(new ByteBuffer(128), orb, null);
            out.__writeEndian();
            out.write_value(null);
        }
        return new ServiceContext(UNKNOWN_EXCEPTION_INFO, out.__getByteArray());
    }

    /**
     * The Java exception a reply context list carries, or null.
     */
    static Throwable getUnknownExceptionFromServiceContext(List scl, ORB orb)
    {
        for (int i = 0; i < scl.size(); i++) {
            ServiceContext sc = (ServiceContext) scl.get(i);
            if (sc.context_id == UNKNOWN_EXCEPTION_INFO) {
                InputStream in = new InputStream(sc.context_data, orb);
                in.__readEndian();
                return (Throwable) in.read_value();
            }
        }
        return null;
    }

    /**
     * The peer's code base from its SendingContextRunTime context, or null when it sent none.
     */
    static CodeBase getSendingContextRuntime(ServiceContext[] scl, ORB orb)
    {
        for (int i = 0; scl != null && i < scl.length; i++) {
            if (scl[i].context_id == SENDING_CONTEXT_RUNTIME) {
                InputStream in = new InputStream(scl[i].context_data, orb);
                in.__readEndian();
                org.omg.CORBA.Object obj = in.read_Object();
                return obj == null ? null : CodeBaseHelper.unchecked_narrow(obj);
            }
        }
        return null;
    }
}
