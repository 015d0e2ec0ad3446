/*
 * Wraps a servlet output stream so that each call made through the wrapper is recorded as a
 * profiler operation. Every overridden method calls enter() on its own operation, forwards the
 * call with its arguments unchanged to the wrapped stream, and calls exit() in a finally block, so
 * exit runs whether the delegate returns or throws. wrap creates a wrapper only when the profiler
 * is enabled and the stream is not already wrapped; unwrap hands back the inner stream. The
 * operations are resolved once, during class initialization, by static blocks that ask the
 * "Servlet" category for an operation keyed by the ServletOutputStream class, a method name and a
 * parameter-type array.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import javax.servlet.ServletOutputStream;

/**
 * Instances come only from wrap, because the constructor is private; callers should treat the
 * result as a plain ServletOutputStream.
 */
public class ProfileServletOutputStream extends ServletOutputStream
{
	/**
	 * The stream every call is forwarded to. Through wrap it is never itself a wrapper, because
	 * wrap returns an existing wrapper as-is instead of nesting it.
	 */
	private final ServletOutputStream ref;

	/**
	 * Only stores the reference; it neither checks for null nor checks whether profiling is on,
	 * since wrap handles both before calling it.
	 */
	private ProfileServletOutputStream(ServletOutputStream ref)
	{
		this.ref = ref;
	}

	/**
	 * Shared by every operation below. Static initializers run in source order, so this must stay
	 * above the static blocks that read it; moved below them, they would see null.
	 */
	private static final ProfileCategory category = Profiler.getCategory("Servlet");

	/**
	 * One operation per overridden method, each assigned exactly once in its own static block. The
	 * language's definite-assignment rule for static finals fails compilation if a block is
	 * removed while its field stays.
	 */
	private static final ProfileOperation equalsOp;
	private static final ProfileOperation toStringOp;
	private static final ProfileOperation closeOp;
	private static final ProfileOperation writeIntOp;
	private static final ProfileOperation writeBytesRangeOp;
	private static final ProfileOperation writeBytesOp;
	private static final ProfileOperation flushOp;
	private static final ProfileOperation hashCodeOp;
	private static final ProfileOperation printStringOp;
	private static final ProfileOperation printBooleanOp;
	private static final ProfileOperation printCharOp;
	private static final ProfileOperation printDoubleOp;
	private static final ProfileOperation printFloatOp;
	private static final ProfileOperation printLongOp;
	private static final ProfileOperation printIntOp;
	private static final ProfileOperation printlnCharOp;
	private static final ProfileOperation printlnIntOp;
	private static final ProfileOperation printlnLongOp;
	private static final ProfileOperation printlnStringOp;
	private static final ProfileOperation printlnDoubleOp;
	private static final ProfileOperation printlnFloatOp;
	private static final ProfileOperation printlnBooleanOp;
	private static final ProfileOperation printlnOp;

	// Lazily resolved classes used to look up the profiled operations
	static Class servletOutputStreamClass;
	/**
	 * Stays null until the first static block that needs it runs Class.forName; each later block
	 * then reuses the cached value.
	 */
	static Class objectClass;
	static Class byteArrayClass;
	static Class stringClass;

	/**
	 * Comparing two wrappers compares their inner streams, and comparing a wrapper with a bare
	 * stream compares the inner stream with it. For example, given two wrappers a and b around the
	 * same stream s, a.equals(b) and a.equals(s) both reduce to s.equals(s).
	 */
	@Override
	public boolean equals(Object obj)
	{
		// enter() comes before the comparison and exit() sits in finally, so the operation closes
		// on a normal return and also when ref.equals throws.
		try	{ equalsOp.enter();
			if (obj instanceof ProfileServletOutputStream)
			{
				return ref.equals(((ProfileServletOutputStream)obj).ref);
			}
			else
			{
				return ref.equals(obj);
			}
		}
		finally	{ equalsOp.exit();
		}
	}

	/**
	 * Removes exactly one layer, which is enough because wrap never nests wrappers. Any other
	 * stream is returned unchanged.
	 */
	public static ServletOutputStream unwrap(ServletOutputStream obj)
	{
		// Null passes through. A wrapper is unwrapped whether or not profiling is enabled.
		if (obj == null) return obj;
		if (obj instanceof ProfileServletOutputStream)
		{
			return ((ProfileServletOutputStream)obj).ref;
		}
		return obj;
	}

	/**
	 * Returns its argument untouched when it is null, when profiling is disabled or when it is
	 * already a wrapper. Calling it twice therefore yields the same object, and unwrap(wrap(s)) is
	 * s in every case.
	 */
	public static ServletOutputStream wrap(ServletOutputStream obj)
	{
		// The enabled check happens only here. The wrapper's methods never consult it again, so a
		// stream wrapped once keeps calling enter() and exit() for as long as it is used.
		if (obj == null || !Profiler.isEnabled()) return obj;
		if (obj instanceof ProfileServletOutputStream) return obj;
		try
		{
			// The constructor only assigns the field. Any Exception caught here is rethrown
			// wrapped in an ExceptionInInitializerError, which callers see as an Error rather than
			// as a checked exception.
			return new ProfileServletOutputStream(obj);
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public String toString()
	{
		// Reports the inner stream's text, so logs show the real stream and not the wrapper.
		try	{ toStringOp.enter();
			return ref.toString();
		}
		finally	{ toStringOp.exit();
		}
	}

	@Override
	public void close()
		throws java.io.IOException
	{
		// Closing goes straight to the wrapped stream. The wrapper keeps no state of its own, so
		// there is nothing further to release.
		try	{ closeOp.enter();
			ref.close();
		}
		finally	{ closeOp.exit();
		}
	}

	@Override
	public void write(int arg1)
		throws java.io.IOException
	{
		// The int goes to the inner stream unchanged; how it is truncated to a byte is up to that
		// stream.
		try	{ writeIntOp.enter();
			ref.write(arg1);
		}
		finally	{ writeIntOp.exit();
		}
	}

	@Override
	public void write(byte[] arg1, int arg2, int arg3)
		throws java.io.IOException
	{
		// Offset and length are not checked here. Bounds errors come from the delegate, and exit()
		// still runs through finally.
		try	{ writeBytesRangeOp.enter();
			ref.write(arg1,arg2,arg3);
		}
		finally	{ writeBytesRangeOp.exit();
		}
	}

	@Override
	public void write(byte[] arg1)
		throws java.io.IOException
	{
		// Forwarded to ref.write(byte[]) directly, not to this class's range overload, so each
		// call is recorded once, under this operation alone. Any internal forwarding the inner
		// stream does never passes back through the wrapper.
		try	{ writeBytesOp.enter();
			ref.write(arg1);
		}
		finally	{ writeBytesOp.exit();
		}
	}

	@Override
	public void flush()
		throws java.io.IOException
	{
		// Flushing is timed like any other call, so time spent pushing buffered bytes is counted
		// here and not under the writes.
		try	{ flushOp.enter();
			ref.flush();
		}
		finally	{ flushOp.exit();
		}
	}

	@Override
	public int hashCode()
	{
		// Returns the inner stream's hash, which matches equals when two wrappers of the same
		// stream are compared.
		try	{ hashCodeOp.enter();
			return ref.hashCode();
		}
		finally	{ hashCodeOp.exit();
		}
	}

	@Override
	public void print(String arg1)
		throws java.io.IOException
	{
		// Each print and println overload has its own operation, keyed by its parameter type, so
		// overloads are timed separately even though they share a method name.
		try	{ printStringOp.enter();
			ref.print(arg1);
		}
		finally	{ printStringOp.exit();
		}
	}

	@Override
	public void print(boolean arg1)
		throws java.io.IOException
	{
		try	{ printBooleanOp.enter();
			// A boolean is recorded under its own operation, separate from the other print
			// overloads.
			ref.print(arg1);
		}
		finally	{ printBooleanOp.exit();
		}
	}

	@Override
	public void print(char arg1)
		throws java.io.IOException
	{
		try	{ printCharOp.enter();
			// Char printing uses printCharOp, separate from int printing, even though char widens
			// to int.
			ref.print(arg1);
		}
		finally	{ printCharOp.exit();
		}
	}

	@Override
	public void print(double arg1)
		throws java.io.IOException
	{
		try	{ printDoubleOp.enter();
			// Doubles and floats are kept apart: printDoubleOp here, printFloatOp in the next
			// method.
			ref.print(arg1);
		}
		finally	{ printDoubleOp.exit();
		}
	}

	@Override
	public void print(float arg1)
		throws java.io.IOException
	{
		try	{ printFloatOp.enter();
			ref.print(arg1);
		}
		finally	{ printFloatOp.exit();
		}
	}

	@Override
	public void print(long arg1)
		throws java.io.IOException
	{
		try	{ printLongOp.enter();
			// The long overload gets its own operation, so long output is not counted under int
			// printing.
			ref.print(arg1);
		}
		finally	{ printLongOp.exit();
		}
	}

	@Override
	public void print(int arg1)
		throws java.io.IOException
	{
		try	{ printIntOp.enter();
			ref.print(arg1);
		}
		finally	{ printIntOp.exit();
		}
	}

	@Override
	public void println(char arg1)
		throws java.io.IOException
	{
		try	{ printlnCharOp.enter();
			// The println variants use operations distinct from their print counterparts, whose
			// keys differ only in the method name.
			ref.println(arg1);
		}
		finally	{ printlnCharOp.exit();
		}
	}

	@Override
	public void println(int arg1)
		throws java.io.IOException
	{
		try	{ printlnIntOp.enter();
			ref.println(arg1);
		}
		finally	{ printlnIntOp.exit();
		}
	}

	@Override
	public void println(long arg1)
		throws java.io.IOException
	{
		try	{ printlnLongOp.enter();
			ref.println(arg1);
		}
		finally	{ printlnLongOp.exit();
		}
	}

	@Override
	public void println(String arg1)
		throws java.io.IOException
	{
		try	{ printlnStringOp.enter();
			// A null String is passed on as-is; how it is printed is up to the inner stream.
			ref.println(arg1);
		}
		finally	{ printlnStringOp.exit();
		}
	}

	@Override
	public void println(double arg1)
		throws java.io.IOException
	{
		try	{ printlnDoubleOp.enter();
			ref.println(arg1);
		}
		finally	{ printlnDoubleOp.exit();
		}
	}

	@Override
	public void println(float arg1)
		throws java.io.IOException
	{
		try	{ printlnFloatOp.enter();
			ref.println(arg1);
		}
		finally	{ printlnFloatOp.exit();
		}
	}

	@Override
	public void println(boolean arg1)
		throws java.io.IOException
	{
		try	{ printlnBooleanOp.enter();
			ref.println(arg1);
		}
		finally	{ printlnBooleanOp.exit();
		}
	}

	@Override
	public void println()
		throws java.io.IOException
	{
		try	{ printlnOp.enter();
			// The no-argument println is keyed with an empty parameter array, separate from every
			// one-argument variant.
			ref.println();
		}
		finally	{ printlnOp.exit();
		}
	}


	/**
	 * Resolves the equals(Object) operation. This block and each one after it follow the same
	 * steps: reuse or load the ServletOutputStream class, build the parameter-type array for one
	 * method and fetch its operation from the category.
	 */
	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				// A missing class is turned into NoClassDefFoundError, which makes class
				// initialization fail. The class then cannot be used, and wrap never returns a
				// working wrapper.
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		// The one slot holds Object, matching the declared parameter of equals and not the wrapper
		// type.
		Class[] arrayOfCls1 = new Class[1];
		Class cls2;
		if ((cls2 = objectClass) == null) {
			try {
				cls2 = Class.forName("java.lang.Object");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			objectClass = cls2;
		}
		arrayOfCls1[0] = cls2;equalsOp = cat.getOperation(cls1,"equals",arrayOfCls1);
	}
	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		// An empty array stands for a method with no parameters, here toString().
		Class[] arrayOfCls1 = new Class[0];

		toStringOp = cat.getOperation(cls1,"toString",arrayOfCls1);
	}
	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[0];

		closeOp = cat.getOperation(cls1,"close",arrayOfCls1);
	}
	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		// Integer.TYPE is the primitive int class, not Integer.class, so the key matches
		// write(int) and not a boxed signature.
		arrayOfCls1[0] = Integer.TYPE;writeIntOp = cat.getOperation(cls1,"write",arrayOfCls1);
	}
	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[3];
		Class cls2;
		if ((cls2 = byteArrayClass) == null) {
			try {
				// "[B" is the JVM's binary name for byte[], and Class.forName returns the same
				// class as byte[].class.
				cls2 = Class.forName("[B");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			byteArrayClass = cls2;
		}
		arrayOfCls1[0] = cls2;
		// The order of the array must follow the method's parameters: byte[], int, int. With the
		// order changed, the key would name a different method.
		arrayOfCls1[1] = Integer.TYPE;
		arrayOfCls1[2] = Integer.TYPE;
		writeBytesRangeOp = cat.getOperation(cls1, "write", arrayOfCls1);
	}
	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];
		Class cls2;
		if ((cls2 = byteArrayClass) == null) {
			try {
				cls2 = Class.forName("[B");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			byteArrayClass = cls2;
		}
		// A single byte[] parameter keeps this key apart from the three-parameter write above,
		// even though both are named "write".
		arrayOfCls1[0] = cls2;
		writeBytesOp = cat.getOperation(cls1, "write", arrayOfCls1);
	}
	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[0];

		flushOp = cat.getOperation(cls1,"flush",arrayOfCls1);
	}
	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[0];

		// Resolves hashCode with no parameters, paired with the equals operation resolved first.
		hashCodeOp = cat.getOperation(cls1,"hashCode",arrayOfCls1);
	}
	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];
		Class cls2;
		// This is where stringClass is first loaded; the println(String) block further down reuses
		// the cached value.
		if ((cls2 = stringClass) == null) {
			try {
				cls2 = Class.forName("java.lang.String");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			stringClass = cls2;
		}
		arrayOfCls1[0] = cls2;printStringOp = cat.getOperation(cls1,"print",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		// Boolean.TYPE selects the primitive boolean parameter, in the same way as the other
		// primitive keys.
		arrayOfCls1[0] = Boolean.TYPE;printBooleanOp = cat.getOperation(cls1,"print",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		arrayOfCls1[0] = Character.TYPE;printCharOp = cat.getOperation(cls1,"print",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		// Double.TYPE and Float.TYPE give separate keys, so the print(double) and print(float)
		// calls are kept apart.
		arrayOfCls1[0] = Double.TYPE;printDoubleOp = cat.getOperation(cls1,"print",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		arrayOfCls1[0] = Float.TYPE;printFloatOp = cat.getOperation(cls1,"print",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		arrayOfCls1[0] = Long.TYPE;printLongOp = cat.getOperation(cls1,"print",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		// The int key reuses Integer.TYPE from write(int), but the method name "print" makes it a
		// separate operation.
		arrayOfCls1[0] = Integer.TYPE;printIntOp = cat.getOperation(cls1,"print",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		// Same parameter type as print(char); only the name "println" separates the two keys.
		arrayOfCls1[0] = Character.TYPE;printlnCharOp = cat.getOperation(cls1,"println",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		arrayOfCls1[0] = Integer.TYPE;printlnIntOp = cat.getOperation(cls1,"println",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		arrayOfCls1[0] = Long.TYPE;printlnLongOp = cat.getOperation(cls1,"println",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];
		Class cls2;
		if ((cls2 = stringClass) == null) {
			try {
				cls2 = Class.forName("java.lang.String");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			stringClass = cls2;
		}
		// Reuses the cached stringClass filled in by the print(String) block.
		arrayOfCls1[0] = cls2;printlnStringOp = cat.getOperation(cls1,"println",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		arrayOfCls1[0] = Double.TYPE;printlnDoubleOp = cat.getOperation(cls1,"println",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		arrayOfCls1[0] = Float.TYPE;printlnFloatOp = cat.getOperation(cls1,"println",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[1];

		// The boolean key for println mirrors the one built for print(boolean).
		arrayOfCls1[0] = Boolean.TYPE;printlnBooleanOp = cat.getOperation(cls1,"println",arrayOfCls1);
	}

	static 
	{
		ProfileCategory cat = category;
		Class cls1;
		if ((cls1 = servletOutputStreamClass) == null) {
			try {
				cls1 = Class.forName("javax.servlet.ServletOutputStream");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletOutputStreamClass = cls1;
		}
		Class[] arrayOfCls1 = new Class[0];

		// The last operation to be assigned; after this block finishes, every static final
		// operation field is set.
		printlnOp = cat.getOperation(cls1,"println",arrayOfCls1);
	}
}
