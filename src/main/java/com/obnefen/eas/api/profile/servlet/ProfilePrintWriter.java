/*
 * Wraps a PrintWriter so that each overridden output, flush, close, checkError, equals, hashCode
 * and toString call is bracketed by a profile operation in the "Servlet" category. The static
 * initializer looks up one ProfileOperation per overridden method, keyed by the PrintWriter class,
 * the method name and its parameter types. It caches class literals in static fields so each is
 * resolved once. wrap builds a wrapper only when profiling is enabled and the writer is not
 * already wrapped. Every override then enters its operation, delegates to the wrapped writer and
 * exits in a finally block, and unwrap hands back the inner writer.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import java.io.PrintWriter;

/**
 * Instances come only from wrap, since the constructor is private; besides the static operation
 * handles, the only per-instance state is the delegate.
 */
public class ProfilePrintWriter extends PrintWriter
{
	/**
	 * Target of every delegating call. wrap never passes another ProfilePrintWriter here, so a
	 * call passes through at most one wrapper and unwrap needs to strip only one layer.
	 */
	private final PrintWriter ref;

	/**
	 * Private so that wrap's checks for null, profiling enabled and already wrapped cannot be
	 * bypassed.
	 */
	private ProfilePrintWriter(final PrintWriter ref)
	{
		// Under PrintWriter's contract the superclass constructor rejects a null writer with a
		// NullPointerException; wrap filters out null before this point is reached.
		super(ref);
		this.ref = ref;
	}

	/**
	 * Must stay declared above the static block: static initializers run in textual order and the
	 * block reads this field by its simple name.
	 */
	private final static ProfileCategory profileCategory = Profiler.getCategory("Servlet");
	/**
	 * One handle per overridden method, each assigned exactly once in the static block. Each
	 * override must use the handle registered with its own name and parameter types; for example,
	 * write(String, int, int) pairs with writeStringRangeOperation.
	 */
	private final static ProfileOperation equalsOperation, printlnObjectOperation, printlnNoArgsOperation, printlnBooleanOperation, printlnCharOperation, printlnDoubleOperation, printlnCharArrayOperation, printlnStringOperation, printlnFloatOperation, printlnLongOperation, printlnIntOperation, printFloatOperation, printDoubleOperation, printLongOperation, printStringOperation, printObjectOperation, printIntOperation, printCharOperation, printBooleanOperation, printCharArrayOperation, checkErrorOperation, hashCodeOperation, writeCharArrayRangeOperation, writeStringRangeOperation, writeCharArrayOperation, writeStringOperation, writeIntOperation, toStringOperation, flushOperation, closeOperation;

	// Lazily resolved class literals used when registering the profile operations
	static Class printWriterClass;
	/**
	 * Filled by the first block that needs Object, the equals lookup, and reused by the
	 * println(Object) and print(Object) lookups.
	 */
	static Class objectClass;
	static Class cachedClass2;
	static Class cachedClass3;
	static Class cachedClass4;
	/**
	 * First resolved for println(char[]) and reused by print(char[]) and by both char[] write
	 * lookups.
	 */
	static Class charArrayClass;
	/**
	 * First resolved for println(String) and reused by print(String) and by both String write
	 * lookups.
	 */
	static Class stringClass;
	static Class cachedClass7;
	static Class cachedClass8;
	static Class cachedClass9;
	/**
	 * Each braced block repeats the same steps. It fetches the PrintWriter class, resolving and
	 * caching it only if still null, builds the parameter-type array for one overload, and asks
	 * the category for the matching operation. After the first block stores printWriterClass,
	 * later blocks skip the Class.forName call.
	 */
	static
	{
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			// Null only on first use in this initializer; afterwards the cached value skips the
			// reflective lookup.
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					// ClassNotFoundException is checked and a static initializer cannot throw
					// checked exceptions, so it is rethrown as an Error; the class then fails to
					// initialize.
					throw new NoClassDefFoundError(e.getMessage());
				}
			// Stored back so the following blocks reuse the resolved class.
			printWriterClass = declaringClass_;
			// The array length equals the overload's parameter count: one slot for equals(Object).
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = objectClass;
			if(cachedClass0 == null)
				try
				{
					cachedClass0 = Class.forName("java.lang.Object");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			objectClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			// Looked up with the same class, name and parameter-type triple as the method this
			// wrapper overrides.
			equalsOperation = category.getOperation(declaringClass_, "equals", parameterTypes0);
		}

		// method operations
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = objectClass;
			if(cachedClass0 == null)
				try
				{
					cachedClass0 = Class.forName("java.lang.Object");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			objectClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			// Same parameter list as the equals lookup; only the name tells println(Object) apart
			// from equals(Object).
			printlnObjectOperation = category.getOperation(declaringClass_, "println", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			// A zero-length array stands for the no-argument println(), distinct from every
			// one-argument println overload.
			Class[] parameterTypes0 = new Class[0];
			printlnNoArgsOperation = category.getOperation(declaringClass_, "println", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			// Primitive class literals need no Class.forName lookup, so there is no try block or
			// cache field for them.
			Class cachedClass0 = boolean.class;
			parameterTypes0[0] = cachedClass0;
			printlnBooleanOperation = category.getOperation(declaringClass_, "println", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = char.class;
			parameterTypes0[0] = cachedClass0;
			printlnCharOperation = category.getOperation(declaringClass_, "println", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = double.class;
			parameterTypes0[0] = cachedClass0;
			printlnDoubleOperation = category.getOperation(declaringClass_, "println", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = charArrayClass;
			if(cachedClass0 == null)
				try
				{
					// "[C" is the binary name Class.forName accepts for char[]; it yields the same
					// class as char[].class.
					cachedClass0 = Class.forName("[C");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			charArrayClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			printlnCharArrayOperation = category.getOperation(declaringClass_, "println", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = stringClass;
			if(cachedClass0 == null)
				try
				{
					cachedClass0 = Class.forName("java.lang.String");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			stringClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			printlnStringOperation = category.getOperation(declaringClass_, "println", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = float.class;
			parameterTypes0[0] = cachedClass0;
			printlnFloatOperation = category.getOperation(declaringClass_, "println", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = long.class;
			parameterTypes0[0] = cachedClass0;
			printlnLongOperation = category.getOperation(declaringClass_, "println", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = int.class;
			parameterTypes0[0] = cachedClass0;
			printlnIntOperation = category.getOperation(declaringClass_, "println", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = float.class;
			parameterTypes0[0] = cachedClass0;
			// The float print and println overloads share a parameter type and are told apart only
			// by the method name passed here.
			printFloatOperation = category.getOperation(declaringClass_, "print", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = double.class;
			parameterTypes0[0] = cachedClass0;
			printDoubleOperation = category.getOperation(declaringClass_, "print", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = long.class;
			parameterTypes0[0] = cachedClass0;
			printLongOperation = category.getOperation(declaringClass_, "print", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = stringClass;
			if(cachedClass0 == null)
				try
				{
					cachedClass0 = Class.forName("java.lang.String");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			stringClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			printStringOperation = category.getOperation(declaringClass_, "print", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = objectClass;
			if(cachedClass0 == null)
				try
				{
					cachedClass0 = Class.forName("java.lang.Object");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			objectClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			// objectClass is already set by the equals block, so the forName call in this block
			// does not run.
			printObjectOperation = category.getOperation(declaringClass_, "print", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = int.class;
			parameterTypes0[0] = cachedClass0;
			printIntOperation = category.getOperation(declaringClass_, "print", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = char.class;
			parameterTypes0[0] = cachedClass0;
			printCharOperation = category.getOperation(declaringClass_, "print", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = boolean.class;
			parameterTypes0[0] = cachedClass0;
			printBooleanOperation = category.getOperation(declaringClass_, "print", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = charArrayClass;
			if(cachedClass0 == null)
				try
				{
					cachedClass0 = Class.forName("[C");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			charArrayClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			printCharArrayOperation = category.getOperation(declaringClass_, "print", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[0];
			// checkError takes no arguments, so its key is the name plus an empty type list.
			checkErrorOperation = category.getOperation(declaringClass_, "checkError", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[0];
			hashCodeOperation = category.getOperation(declaringClass_, "hashCode", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			// Three slots for write(char[], int, int): the array, the offset and the length, in
			// declared order; reordering them would describe a different signature.
			Class[] parameterTypes0 = new Class[3];
			Class cachedClass0 = charArrayClass;
			if(cachedClass0 == null)
				try
				{
					cachedClass0 = Class.forName("[C");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			charArrayClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			Class cachedClass1 = int.class;
			parameterTypes0[1] = cachedClass1;
			Class cachedClass2 = int.class;
			parameterTypes0[2] = cachedClass2;
			writeCharArrayRangeOperation = category.getOperation(declaringClass_, "write", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[3];
			Class cachedClass0 = stringClass;
			if(cachedClass0 == null)
				try
				{
					cachedClass0 = Class.forName("java.lang.String");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			stringClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			Class cachedClass1 = int.class;
			parameterTypes0[1] = cachedClass1;
			Class cachedClass2 = int.class;
			parameterTypes0[2] = cachedClass2;
			// Differs from the block above only in slot 0, String instead of char[], which
			// separates write(String, int, int) from write(char[], int, int).
			writeStringRangeOperation = category.getOperation(declaringClass_, "write", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = charArrayClass;
			if(cachedClass0 == null)
				try
				{
					cachedClass0 = Class.forName("[C");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			charArrayClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			writeCharArrayOperation = category.getOperation(declaringClass_, "write", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = stringClass;
			if(cachedClass0 == null)
				try
				{
					cachedClass0 = Class.forName("java.lang.String");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			stringClass = cachedClass0;
			parameterTypes0[0] = cachedClass0;
			writeStringOperation = category.getOperation(declaringClass_, "write", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[1];
			Class cachedClass0 = int.class;
			parameterTypes0[0] = cachedClass0;
			// The parameter is the primitive int, not char, matching Writer's single-character
			// write signature.
			writeIntOperation = category.getOperation(declaringClass_, "write", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[0];
			toStringOperation = category.getOperation(declaringClass_, "toString", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[0];
			flushOperation = category.getOperation(declaringClass_, "flush", parameterTypes0);
		}
		{
			ProfileCategory category = profileCategory;
			Class declaringClass_ = printWriterClass;
			if(declaringClass_ == null)
				try
				{
					declaringClass_ = Class.forName("java.io.PrintWriter");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			printWriterClass = declaringClass_;
			Class[] parameterTypes0 = new Class[0];
			// Last lookup; once the block finishes, every static final operation field has been
			// assigned, as the language requires.
			closeOperation = category.getOperation(declaringClass_, "close", parameterTypes0);
		}
	}

	/**
	 * enter sits inside the try, so the finally block calls exit even if enter or the delegate's
	 * equals throws.
	 */
	public boolean equals(final Object other)
	{
		try
		{
			equalsOperation.enter();
			// Another wrapper is compared by its inner writer, so with identity equality two
			// wrappers over the same writer are equal.
			if(other instanceof ProfilePrintWriter)
				return this.ref.equals(((ProfilePrintWriter)other).ref);
			// A non-wrapper argument is compared with the inner writer directly, so with identity
			// equality a wrapper equals the exact writer it wraps, and null gives false.
			return this.ref.equals(other);
		}
		finally
		{
			equalsOperation.exit();
		}
	}

	/**
	 * Returns the writer under a wrapper, whether or not profiling is enabled. A null writer
	 * comes back as null.
	 */
	public static PrintWriter unwrap(final PrintWriter writer)
	{
		if(writer == null)
			return writer;
		// Strips one layer only; wrap never nests wrappers, so one layer is all there can be.
		if(writer instanceof ProfilePrintWriter)
			return ((ProfilePrintWriter)writer).ref;
		return writer;
	}

	/**
	 * Returns the argument unchanged when it is null, when profiling is disabled, or when it is
	 * already a ProfilePrintWriter, so repeated calls never stack wrappers. isEnabled is checked
	 * only here; a wrapper built while profiling was on calls enter and exit regardless of later
	 * changes.
	 */
	public static PrintWriter wrap(final PrintWriter writer)
	{
		if(writer == null || !Profiler.isEnabled())
			return writer;
		if(writer instanceof ProfilePrintWriter)
			return writer;
		// Any exception from construction is rethrown wrapped in ExceptionInInitializerError, an
		// unchecked Error, so wrap declares no checked exceptions.
		try
		{
			return new ProfilePrintWriter(writer);
		}
		catch(Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Delegates to ref, not super, so output goes through the wrapped writer's own methods and no
	 * other override of this wrapper is entered; each call yields exactly one enter/exit pair.
	 */
	public void println(final Object value)
	{
		try
		{
			printlnObjectOperation.enter();
			this.ref.println(value);
		}
		finally
		{
			printlnObjectOperation.exit();
		}
	}

	/**
	 * Writes only the line separator; an empty-line call still gets its own enter/exit pair.
	 */
	public void println()
	{
		try
		{
			printlnNoArgsOperation.enter();
			this.ref.println();
		}
		finally
		{
			printlnNoArgsOperation.exit();
		}
	}

	/**
	 * println(true) writes the text true followed by the line separator.
	 */
	public void println(final boolean value)
	{
		try
		{
			printlnBooleanOperation.enter();
			this.ref.println(value);
		}
		finally
		{
			printlnBooleanOperation.exit();
		}
	}

	/**
	 * A char argument selects this overload: println('A') writes A, while println(65) goes to
	 * println(int) and writes 65.
	 */
	public void println(final char value)
	{
		try
		{
			printlnCharOperation.enter();
			this.ref.println(value);
		}
		finally
		{
			printlnCharOperation.exit();
		}
	}

	public void println(final double value)
	{
		try
		{
			printlnDoubleOperation.enter();
			this.ref.println(value);
		}
		finally
		{
			printlnDoubleOperation.exit();
		}
	}

	/**
	 * Under PrintWriter's contract a null array throws NullPointerException here, unlike
	 * println((Object) null), which writes null; exit still runs in the finally block.
	 */
	public void println(final char[] value)
	{
		try
		{
			printlnCharArrayOperation.enter();
			this.ref.println(value);
		}
		finally
		{
			printlnCharArrayOperation.exit();
		}
	}

	/**
	 * Under PrintWriter's contract a null String is written as the text null, without an
	 * exception.
	 */
	public void println(final String value)
	{
		try
		{
			printlnStringOperation.enter();
			this.ref.println(value);
		}
		finally
		{
			printlnStringOperation.exit();
		}
	}

	/**
	 * Floats are printed through String.valueOf, so println(1.5f) writes 1.5 and then the
	 * separator.
	 */
	public void println(final float value)
	{
		try
		{
			printlnFloatOperation.enter();
			this.ref.println(value);
		}
		finally
		{
			printlnFloatOperation.exit();
		}
	}

	/**
	 * println(1L) and println(1) produce the same text, 1; the two overloads differ only in which
	 * operation brackets them.
	 */
	public void println(final long value)
	{
		try
		{
			printlnLongOperation.enter();
			this.ref.println(value);
		}
		finally
		{
			printlnLongOperation.exit();
		}
	}

	public void println(final int value)
	{
		try
		{
			printlnIntOperation.enter();
			this.ref.println(value);
		}
		finally
		{
			printlnIntOperation.exit();
		}
	}

	/**
	 * print writes no separator, so print(2.0f) writes just 2.0.
	 */
	public void print(final float value)
	{
		try
		{
			printFloatOperation.enter();
			this.ref.print(value);
		}
		finally
		{
			printFloatOperation.exit();
		}
	}

	public void print(final double value)
	{
		try
		{
			printDoubleOperation.enter();
			this.ref.print(value);
		}
		finally
		{
			printDoubleOperation.exit();
		}
	}

	public void print(final long value)
	{
		try
		{
			printLongOperation.enter();
			this.ref.print(value);
		}
		finally
		{
			printLongOperation.exit();
		}
	}

	/**
	 * Unlike write(String), a null argument here is printed as null rather than throwing, under
	 * PrintWriter's contract.
	 */
	public void print(final String value)
	{
		try
		{
			printStringOperation.enter();
			this.ref.print(value);
		}
		finally
		{
			printStringOperation.exit();
		}
	}

	/**
	 * The value's text comes from String.valueOf, so its toString runs inside this operation's
	 * enter/exit bracket.
	 */
	public void print(final Object value)
	{
		try
		{
			printObjectOperation.enter();
			this.ref.print(value);
		}
		finally
		{
			printObjectOperation.exit();
		}
	}

	public void print(final int value)
	{
		try
		{
			printIntOperation.enter();
			this.ref.print(value);
		}
		finally
		{
			printIntOperation.exit();
		}
	}

	public void print(final char value)
	{
		try
		{
			printCharOperation.enter();
			this.ref.print(value);
		}
		finally
		{
			printCharOperation.exit();
		}
	}

	public void print(final boolean value)
	{
		try
		{
			printBooleanOperation.enter();
			this.ref.print(value);
		}
		finally
		{
			printBooleanOperation.exit();
		}
	}

	public void print(final char[] value)
	{
		try
		{
			printCharArrayOperation.enter();
			this.ref.print(value);
		}
		finally
		{
			printCharArrayOperation.exit();
		}
	}

	/**
	 * Reports the wrapped writer's error flag; this override never consults the superclass's own
	 * error state.
	 */
	public boolean checkError()
	{
		try
		{
			checkErrorOperation.enter();
			return this.ref.checkError();
		}
		finally
		{
			checkErrorOperation.exit();
		}
	}

	/**
	 * Delegating keeps hashCode consistent with equals: two wrappers over the same writer, or a
	 * wrapper and its writer, yield equal hashes.
	 */
	public int hashCode()
	{
		try
		{
			hashCodeOperation.enter();
			return this.ref.hashCode();
		}
		finally
		{
			hashCodeOperation.exit();
		}
	}

	/**
	 * Writes len chars of buf starting at index off; with buf holding abcdef, off 2 and len 3
	 * write cde. Range errors come from the wrapped writer, and exit still runs.
	 */
	public void write(final char[] buf, final int off, final int len)
	{
		try
		{
			writeCharArrayRangeOperation.enter();
			this.ref.write(buf, off, len);
		}
		finally
		{
			writeCharArrayRangeOperation.exit();
		}
	}

	/**
	 * Same range rule for a String: write("hello", 1, 3) writes ell.
	 */
	public void write(final String str, final int off, final int len)
	{
		try
		{
			writeStringRangeOperation.enter();
			this.ref.write(str, off, len);
		}
		finally
		{
			writeStringRangeOperation.exit();
		}
	}

	public void write(final char[] buf)
	{
		try
		{
			writeCharArrayOperation.enter();
			this.ref.write(buf);
		}
		finally
		{
			writeCharArrayOperation.exit();
		}
	}

	public void write(final String str)
	{
		try
		{
			writeStringOperation.enter();
			this.ref.write(str);
		}
		finally
		{
			writeStringOperation.exit();
		}
	}

	/**
	 * Per Writer's contract only the low 16 bits are written, so write(0x10041) writes the same
	 * character as write(0x41), A.
	 */
	public void write(final int c)
	{
		try
		{
			writeIntOperation.enter();
			this.ref.write(c);
		}
		finally
		{
			writeIntOperation.exit();
		}
	}

	/**
	 * Delegates, so the wrapper's text is the wrapped writer's own toString.
	 */
	public String toString()
	{
		try
		{
			toStringOperation.enter();
			return this.ref.toString();
		}
		finally
		{
			toStringOperation.exit();
		}
	}

	/**
	 * Flushes the wrapped writer; every overridden output call above goes straight to ref, so the
	 * wrapper holds no buffered text of its own from them.
	 */
	public void flush()
	{
		try
		{
			flushOperation.enter();
			this.ref.flush();
		}
		finally
		{
			flushOperation.exit();
		}
	}

	/**
	 * Closes the wrapped writer, the only resource the wrapper holds; exit still runs if closing
	 * fails.
	 */
	public void close()
	{
		try
		{
			closeOperation.enter();
			this.ref.close();
		}
		finally
		{
			closeOperation.exit();
		}
	}
}
