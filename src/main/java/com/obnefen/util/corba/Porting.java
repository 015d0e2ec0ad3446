/*
 * Forwards four ORB-specific stream operations to one PortingDelegate, whose class is named by a
 * system property and loaded at run time. Every public method calls init first. init creates the
 * delegate on the first call and keeps it in a static field for all later calls. If the property
 * is unset, or the class cannot be loaded or instantiated, that call throws RuntimeException and
 * the field stays null, so the next call tries again.
 */
package com.obnefen.util.corba;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Static front for ORB-specific stream operations. Each call goes to the PortingDelegate named by
 * the obnefen.corba.portingClass system property.
 */
public class Porting
{
        /* the name of the property for the porting class */
        public static String DELEGATE_CLASS = "obnefen.corba.portingClass";

        /**
         * Stays null until one init succeeds. After that it is reused, so changing the property
         * later has no effect.
         */
        private static PortingDelegate delegate = null;

        static void init()
        {
                // After a successful first call this test is false, so init does nothing and each
                // static method goes straight to the cached delegate.
                if (delegate == null)
                {
                        String className   // the class name found in System.getProperty
                                = System.getProperty(DELEGATE_CLASS);

                        if (className == null)
                        {
                                throw new RuntimeException(
                                        "property " + DELEGATE_CLASS + " not set");
                        }

                        Class c = null;

                        // first look in the context class loader to allow people to override our
                        // classes
                        ClassLoader con = Thread.currentThread().getContextClassLoader();
                        // The context class loader is tried first, so a class it can see wins over
                        // one of the same name visible to this class's loader. Its
                        // ClassNotFoundException is swallowed so the Class.forName fallback below
                        // still runs.
                        if (con != null)
                                try
                                {
                                        c = con.loadClass(className);
                                }
                                catch (ClassNotFoundException e)
                                {
                                }

                        if (c == null)
                                try
                                {
                                        c = Class.forName(className);
                                }
                                catch (ClassNotFoundException x)
                                {
                                        throw new RuntimeException("cannot load class " + className);
                                }

                        Exception ex = null;

                        try
                        {
                                // newInstance needs an accessible no-argument constructor. A class
                                // that does not implement PortingDelegate fails at this cast with
                                // ClassCastException, which is not caught here.
                                delegate = (PortingDelegate) c.newInstance();
                        }
                        catch (InstantiationException x)
                        {
                                ex = x;
                        }
                        catch (IllegalAccessException x)
                        {
                                ex = x;
                        }

                        // Both instantiation failures end in the same RuntimeException, whose
                        // message names only the class.
                        if (ex != null)
                        {
                                throw new RuntimeException("cannot instantiate class " + c);
                        }
                }
        }

        public static OutputStream create_encapsulated_output_stream()
        {
                init();
                return delegate.create_encapsulated_output_stream();
        }

        public static InputStream open_encapsulated_input_stream(
                byte[] data, int off, int len, ORB orb)
        {
                init();
                return delegate.open_encapsulated_input_stream(data, off, len, orb);
        }

        public static byte[] extract_data(OutputStream out)
        {
                init();
                return delegate.extract_data(out);
        }

        public static String get_orb_name()
        {
                init();
                return delegate.get_orb_name();
        }
}
