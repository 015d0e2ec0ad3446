/*
 * Generates the source of a Java class whose load() method rebuilds a metamodel graph through a
 * MetaModelFactory. Each visited element becomes a field varN, assigned from factory.createX() and
 * followed by one setter call for each bean property that both the element and its model interface
 * expose. ValueSetter turns property values into Java expressions. A setter that refers to an
 * element with no variable yet is parked in deferredSetters under that element and re-run when
 * dump reaches it. JavaWriter splits statements into numbered methods f1, f2 and so on of bounded
 * length, and writes load() and the field declarations only when closed. applyTo drives the whole
 * run: traversal, extras, then close.
 */
package com.obnefen.eas.api.metamodel;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * This class writes java code that constructs the metamodel.
 * <p>
 * It produces a class (named Model by default) implementing ModelDump.
 * Its "load()" method builds the model through a {@link MetaModelFactory}
 * and returns the top {@link Namespace}.
 */
public class JavaDumpVisitor extends MetaModelUniVisitor {
    /**
     * Log4j category for this class, set in the static initializer; it reports skipped elements,
     * values that cannot be rendered and setters still waiting at close.
     */
    static private final Category log;

    /**
     * Writer that automatically breaks output into functions of
     * limited size.
     */
    class JavaWriter {
        /**
         * Destination of every generated line; close() closes it.
         */
        PrintWriter printWriter;
        /**
         * Threshold checked by lOut: when the counter reaches this value the current fN method is
         * ended and the next line starts a new one.
         */
        int maxLines = 250;
        /**
         * Lines written by lOut since the last flush; reset to zero by every flush, including the
         * one inside ctxOut.
         */
        int lines = 0;
        /**
         * True while an fN method header has been printed and its closing brace has not.
         */
        boolean pendingFunc = false;
        /**
         * Number of the most recently started fN method; the first is f1.
         */
        int blockCount = 0;
        /**
         * Calls to the finished fN methods, in order, which close() prints as the body of load().
         */
        ArrayList postBuf = new ArrayList();
        /**
         * Field declarations for the generated variables, which close() prints after load().
         */
        ArrayList declBuf = new ArrayList();

        /**
         * Constructor.
         */
        public JavaWriter(PrintWriter printWriter) {
            this.printWriter = printWriter;
        }

        /**
         * Output line of text.
         */
        public void ctxOut(String text) {
            // Closing any open fN method first keeps context text such as imports, the class
            // header or extras at class level rather than inside a method body; the next lOut then
            // opens a new method.
            flush();

            printWriter.println(text);
        }

        /**
         * Output line of text.
         */
        public void postOut(String text) {
            // Buffered until close(), where these lines become the body of load() ahead of its
            // return statement.
            postBuf.add(text);
        }

        /**
         * Output line of text.
         */
        public void declOut(String text) {
            // Buffered until close(), which writes them at class level after load(); dump passes
            // declarations already indented by four spaces.
            declBuf.add(text);
        }

        /**
         * Output line of text guaranteeing that no function exceeds
         * 'maxLines' limit.
         */
        public void lOut(String text) {
            // The counter is checked before printing, so the line that hits the limit goes into
            // the next method after the reset. With maxLines 250 the first method holds 249 lines
            // and each later one holds 250, because the triggering line is printed while the
            // counter is zero.
            if (++lines == maxLines) {
                flush();
            }

            // A method is opened lazily on the first line after construction or after a flush, so
            // a flush with nothing pending creates no empty method.
            if (!pendingFunc) {
                startJavaFunc();
            }

            // Eight spaces place the text inside a method body; dump adds four more for its own
            // statements.
            printWriter.println("        " + text);
        }

        /**
         * Flush all buffered code.
         */
        public void flush() {
            lines = 0;

            // Ending the method records its fN() call in postBuf, and that record is what makes
            // load() run the method.
            if (pendingFunc) {
                endJavaFunc();
            }
        }

        /**
         * Flush and close this instance.
         */
        public void close() {
            // Ends any open fN first, so that its call is in postBuf before load() is written.
            flush();

            // load() runs f1 to fN in the order they were written and then returns var0, the
            // variable created by the first dump call; the fields are declared after this method,
            // which Java permits.
            printWriter.println("    public Namespace load() throws Exception {");

            Iterator i = postBuf.iterator();

            while (i.hasNext()) {
                printWriter.println((String)i.next());
            }

            printWriter.println("        return var0;");
            printWriter.println("    }");

            i = declBuf.iterator();

            while (i.hasNext()) {
                printWriter.println((String)i.next());
            }

            printWriter.println("}");

            // Closing the PrintWriter also closes the stream it wraps, which is System.out when
            // the no-argument constructor was used.
            printWriter.close();
        }

        /**
         * Start a new java function.
         */
        protected void startJavaFunc() {
            // The pre-increment numbers methods from 1 and leaves blockCount equal to the number
            // that endJavaFunc will record.
            printWriter.println("    void f" + ++blockCount + "() throws Exception {");

            pendingFunc = true;
        }

        /**
         * Close current function.
         */
        protected void endJavaFunc() {
            // The call text goes only to postBuf; what reaches the output here is just the closing
            // brace.
            postOut("        f" + blockCount + "();");

            printWriter.println("    }");

            pendingFunc = false;
        }
    }

    protected JavaWriter out;
    protected int level;
    /**
     * Next suffix for the generated variable names var0, var1 and so on.
     */
    protected int varCount = 0;
    /**
     * Empty argument array for the reflective getter calls.
     */
    protected Object[] noArgs = new Object[0];
    /**
     * Maps each dumped model element to its generated variable name; ValueSetter looks references
     * up here to decide whether to emit them or defer.
     */
    protected HashMap varMap = new HashMap();
    /**
     * Maps a model element that has not been dumped yet to the set of ValueSetters waiting for it;
     * dump drains an element's entry when it reaches that element, and close() reports whatever is
     * left.
     */
    protected HashMap deferredSetters = new HashMap();
    protected HashSet importedClasses = new HashSet();
    /**
     * Cleared by the first dump call, so the preamble is written once.
     */
    protected boolean firstTime = true;
    /**
     * Lines written verbatim as class-level text by applyTo after the traversal.
     */
    protected ArrayList extras = new ArrayList();
    protected String className = "Model";

    /**
     * Constructor.
     *
     * The generated java-code will be written to standard output.
     */
    public JavaDumpVisitor() {
        // Wraps System.out using the platform default encoding, so closing this visitor also
        // closes System.out.
        out = new JavaWriter(new PrintWriter(new OutputStreamWriter(System.out)));
    }

    /**
     * Constructor.
     *
     * The generated java-code will be written to the supplied
     * PrintWriter.
     */
    public JavaDumpVisitor(PrintWriter pw) {
        out = new JavaWriter(pw);
    }

    /**
     * Constructor with custom class name.
     *
     * @param pw The PrintWriter to use.
     * @param className the name for the generated class.
     */
    public JavaDumpVisitor(PrintWriter pw, String className) {
        out = new JavaWriter(pw);

        this.className = className;
    }

    /**
     * Close this model dump. Flushes all buffered code to the output stream.
     */
    public void close() {
        // Each key is an element that was referred to but never dumped, so its waiting setters
        // never produced their statements; they are only logged, and the class is completed
        // anyway.
        Iterator leftOvers = deferredSetters.keySet().iterator();

        while (leftOvers.hasNext()) {
            ModelElement me = (ModelElement)leftOvers.next();
            Set s = (Set)deferredSetters.get(me);

            Iterator leftOverSet = s.iterator();

            while (leftOverSet.hasNext()) {
                log.error(leftOverSet.next() + " is still waiting for "
                        + me + ":" + me.getClass().getName() + " to become serialized");
            }
        }

        out.close();
    }

    /**
     * Add the specified extra to the output when {@link #applyTo} is called.
     */
    public void addExtra(String extra) {
        // Extras land at class level, after the last fN method and before load(), because applyTo
        // writes them just before close().
        extras.add(extra);
    }

    /**
     * Write a preample to output stream. To be overridden by derived classes.
     * The default implementation writes the java declaration part, imports, etc.
     */
    protected void writePreample(JavaWriter out, ModelElement topElement) {
        // No method is open yet, so each line goes straight to the output; no package statement is
        // written, so the generated class sits in the default package.
        out.ctxOut("import java.util.HashMap;");
        out.ctxOut("import com.obnefen.eas.api.metamodel.*;");
        out.ctxOut("import com.obnefen.eas.api.cmp.*;");
        out.ctxOut("");
        // The factory field and the shared tmpMap are what the generated statements use:
        // factory.createX() for each variable, and tmpMap for map-valued properties.
        out.ctxOut("public class "  + className + " implements ModelDump {");
        out.ctxOut("    HashMap tmpMap = null;");
        out.ctxOut("    MetaModelFactory factory;");
        out.ctxOut("    public " + className + "(MetaModelFactory factory) {");
        out.ctxOut("        this.factory = factory;");
        out.ctxOut("    }");
    }

    /**
     * Get the specified modelelement's model-interface class.
     * <p>
     * Walks the class hierarchy and returns the first implemented interface
     * that extends {@link ModelElement}, or null if there is none.
     */
    protected Class getModelInterface(ModelElement me) {
        // Starts at the runtime class and climbs the superclasses; only each class's directly
        // declared interfaces are tested, but isAssignableFrom also accepts an interface that
        // extends ModelElement indirectly.
        Class cls = me.getClass();

        while (cls != null) {
            Class[] interfaces = cls.getInterfaces();

            for (int i = 0; i < interfaces.length; ++i) {
                // ModelElement is looked up by name once and kept in the static cache; a failed
                // lookup surfaces as NoClassDefFoundError.
                Class modelElementClass = modelElementClassCache;

                if (modelElementClass == null) {
                    try {
                        modelElementClass = Class.forName("com.obnefen.eas.api.metamodel.ModelElement");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }

                    modelElementClassCache = modelElementClass;
                }

                // The first match in declaration order wins: for a class declaring Serializable
                // and then an interface X that extends ModelElement, X is returned, and the
                // generated code declares the variable as X and calls factory.createX().
                if (modelElementClass.isAssignableFrom(interfaces[i])) {
                    return interfaces[i];
                }
            }

            cls = cls.getSuperclass();
        }

        // Null only when no class in the chain implements a ModelElement type; dump logs such
        // elements and skips them.
        return null;
    }

    /**
     * Property descriptor arrays cached per runtime class; bringToFront reorders the cached arrays
     * in place.
     */
    protected HashMap propertyDescriptors = new HashMap();

    /**
     * Class references filled lazily and shared by all visitor instances.
     */
    static Class visitorClassCache;

    static Class modelElementClassCache;

    static Class objectClassCache;

    static {
        // Resolves this class by name once, at class load, to obtain the log4j category.
        Class visitorClass = visitorClassCache;

        if (visitorClass == null) {
            try {
                visitorClass = Class.forName("com.obnefen.eas.api.metamodel.JavaDumpVisitor");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }

            visitorClassCache = visitorClass;
        }

        log = Category.getInstance(visitorClass);
    }

    /**
     * Returns the bean properties of cls, leaving out those declared on Object such as getClass,
     * by asking Introspector for bean info with Object as the stop class. Results are kept in
     * propertyDescriptors, so later elements of the same class get the same array, already
     * reordered by earlier dump calls.
     */
    protected PropertyDescriptor[] getPropertyDescriptors(Class cls)
            throws IntrospectionException {
        PropertyDescriptor[] pd =
            (PropertyDescriptor[])propertyDescriptors.get(cls);

        if (pd == null) {
            Class objectClass = objectClassCache;

            if (objectClass == null) {
                try {
                    objectClass = Class.forName("java.lang.Object");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                objectClassCache = objectClass;
            }

            pd =
                Introspector.getBeanInfo(
                    cls,
                    objectClass
                ).getPropertyDescriptors();

            propertyDescriptors.put(cls, pd);
        }

        return pd;
    }

    /**
     * Emits the creation and property statements for one element. The field declaration goes to
     * declBuf and the assignment to the current fN method. The element is entered in varMap before
     * its properties are processed, so a property that refers back to the element itself resolves
     * at once instead of being deferred.
     */
    public void dump(ModelElement me) {
        PropertyDescriptor[] pd;

        // Done on the first element, whatever its kind, so the preamble comes before every fN
        // method.
        if (firstTime) {
            firstTime = false;

            writePreample(out, me);
        }

        Class modelInterface = getModelInterface(me);
        // The counter advances before the interface check, so an element skipped below still uses
        // up its number and leaves a gap in the var sequence.
        String varName = "var" + (varCount++);

        if (modelInterface == null) {
            log.error("Model element " +
                      me +
                      " does not implement ModelElement");
            return;
        }

        String fullName = modelInterface.getName();
        // Simple name after the last dot: com.obnefen.eas.api.metamodel.Namespace gives Namespace
        // and a statement such as var3 = factory.createNamespace();.
        String modelInterfaceName = fullName.substring(fullName.lastIndexOf(".") + 1);

        // Declared with the fully qualified interface name, so the field type needs no import.
        out.declOut("    " + fullName + " " + varName + ";");

        out.lOut("    " + varName + " = factory.create" + modelInterfaceName + "();");
        varMap.put(me, varName);

        try {
            pd = getPropertyDescriptors(me.getClass());

            // Moves owner, URI and specifiedClassPath into the first three slots of the shared
            // cached array, so their setter calls come first among this element's statements.
            bringToFront(pd, new String[] { "owner", "URI", "specifiedClassPath" });

            for (int i = 0; i < pd.length; ++i) {
                Method readMethod = pd[i].getReadMethod();
                Method writeMethod = pd[i].getWriteMethod();
                Class type = pd[i].getPropertyType();

                // A property is written only if it has a getter and a setter and the model
                // interface declares both, with the setter taking the getter's return type; any
                // other call could not be made on the interface-typed variable in the generated
                // code.
                if ((readMethod != null) && (writeMethod != null)) {
                    try {
                        modelInterface.getMethod(readMethod.getName());
                        modelInterface.getMethod(
                            writeMethod.getName(),
                            readMethod.getReturnType()
                        );
                    } catch (NoSuchMethodException e) {
                        if (log.isDebugEnabled()) {
                            log.debug(
                                "Ignoring property "
                                    + pd[i].getName()
                                    + " - read/write is not available through meta model interface "
                                    + modelInterface.getName()
                            );
                        }

                        continue;
                    }
                } else
                    continue;

                // The value is read reflectively from the live object; for a null value
                // ValueSetter.run emits nothing, so the factory-created object keeps its own value
                // for that property.
                Object value = readMethod.invoke(me, noArgs);

                ValueSetter setter =
                    new ValueSetter(varName, type, writeMethod, value);

                // run either writes the setter statement now or parks the setter under the element
                // it still needs.
                setter.run();
            }

            // Apply deferred stuff.
            Iterator dependents = getDeferred(me);

            // getDeferred has removed the waiting setters, and with me now in varMap each re-run
            // can resolve it; a setter that still lacks another element defers itself again under
            // that element. Their statements follow me's own properties in the current fN method.
            if (dependents != null) {
                while (dependents.hasNext()) {
                    ValueSetter setter = (ValueSetter)dependents.next();

                    setter.run();
                }
            }
        } catch (Exception ex) {
            // Any exception, including an unsupported value type raised from ValueSetter, ends
            // this element: the remaining properties and any deferred setters not yet run are not
            // processed, and those setters no longer appear in close()'s report because their set
            // was already removed.
            log.error("Dumping model element", ex);
        }
    }
    /**
     * Swaps each descriptor found at index names.length or later into the slot matching its name's
     * index. With names owner, URI, specifiedClassPath and descriptors [a, b, c, d, owner, URI],
     * owner at index 4 swaps with slot 0 to give [owner, b, c, d, a, URI], then URI at index 5
     * swaps with slot 1 to give [owner, URI, c, d, a, b]. Entries in the first slots are only
     * compared if a swap moves them later, and an array no longer than names is left unchanged.
     */
    private void bringToFront(PropertyDescriptor[] descriptors, String[] names) {
		for (int destinationPos = names.length; destinationPos < descriptors.length; destinationPos++) {
			for (int sourcePos = 0; sourcePos < names.length; sourcePos++) {
				if (descriptors[destinationPos].getName().equals(names[sourcePos])) {
					swap(descriptors, sourcePos,destinationPos);
		        }
			}
		}
	}

	private void swap(PropertyDescriptor[] ps, int a, int b) {
		PropertyDescriptor t = ps[a];
		ps[a] = ps[b];
		ps[b] = t;
	}

	/**
	 * One pending property assignment (target variable, setter, declared type and value) that
	 * run() turns into generated statements; the same instance can be parked and re-run until
	 * everything it refers to has a variable.
	 */
	class ValueSetter {
        String varName;
        Method writeMethod;
        /**
         * Declared property type; it, not the value's runtime class, decides how run and toJava
         * render the value.
         */
        Class type;
        Object value;

        ValueSetter(String varName, Class type, Method writeMethod,
            Object value) {
            this.varName = varName;
            this.writeMethod = writeMethod;
            this.type = type;
            this.value = value;
        }

        /**
         * Text used in close()'s log messages for setters still waiting.
         */
        public String toString() {
            return "ValueSetter: " +
                varName + "." + writeMethod.getName() +
                ", type: \"" + type.getName() + "\"" +
                ", value: \"" + value + "\"";
        }

        String shortName(Class cls) {
            String clsName = cls.getName();

            return clsName.substring(clsName.lastIndexOf(".") + 1);
        }

        /**
         * Prepare a string for embedding in java code.
         *
         * @param s any string.
         * @return a java representation of the string.
         */
        String wrapString(String s) {
            // Backslash, double quote and newline are escaped; a"b\ becomes "a\"b\\". Other
            // control characters become octal escapes.
            if (s == null)
                return "null";

            StringBuffer sb = new StringBuffer();

            sb.append('"');

            char[] chars = s.toCharArray();

            for (int i = 0; i < chars.length; ++i) {
                if (chars[i] == '\\')
                    sb.append("\\\\");
                else if (chars[i] == '"')
                    sb.append("\\\"");
                else if (chars[i] == '\n')
                    sb.append("\\n");
                else if (chars[i] < ' ') {
                    // Pads to three octal digits so that a digit following in the string cannot
                    // extend the escape: tab (9) gives 11 and then \011, and code 1 gives 1 and
                    // then \001.
                    String oct = Integer.toOctalString(chars[i]);
                    sb.append("\\" + "00".substring(oct.length() - 1) + oct);
                }
                else
                    sb.append(chars[i]);
            }

            sb.append('"');

            return sb.toString();
        }

        /**
         * Renders value by its runtime class; value must be non-null, since getClass() is called
         * on it first.
         */
        String toJava(Object value) {
            return toJava(value.getClass(), value);
        }

        /**
         * Returns a Java expression for value as the given type. Examples: int 5 gives 5, long 7
         * gives 7L, float 1.5 gives 1.5f, primitive char a gives "a".charAt(0), and the String a"b
         * gives a quoted literal with the quote escaped.
         */
        String toJava(Class type, Object value) {
            // Each class reference below is resolved by name on first use and cached in a static
            // field of ValueSetter.
            Class stringClass = stringClassCache;

            if (stringClass == null) {
                try {
                    stringClass = Class.forName("java.lang.String");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                stringClassCache = stringClass;
            }

            // Strings are quoted and booleans written as literals. Primitives and Number
            // subclasses are written by toString(), with an f or L suffix for float and long
            // values and chars quoted, and Class values become a loadClass call on
            // the j2eeModule variable.
            if (type == stringClass)
                return wrapString((String)value);

            Class booleanClass = booleanClassCache;

            if (booleanClass == null) {
                try {
                    booleanClass = Class.forName("java.lang.Boolean");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                booleanClassCache = booleanClass;
            }

            // Both Boolean and boolean are accepted, because the value always arrives boxed, from
            // a reflective getter call or from Array.get.
            if ((type == booleanClass) || (type == boolean.class))
                return "" + (((Boolean)value).booleanValue() ? "true" : "false");

            // Primitive types other than boolean go straight to the suffix rules below; a
            // reference type must be a Number subclass or Class, or else is retried through its
            // runtime class.
            if (!type.isPrimitive()) {
                Class numberClass = numberClassCache;

                if (numberClass == null) {
                    try {
                        numberClass = Class.forName("java.lang.Number");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }

                    numberClassCache = numberClass;
                }

                if (!numberClass.isAssignableFrom(type)) {
                    Class classClass = classClassCache;

                    if (classClass == null) {
                        try {
                            classClass = Class.forName("java.lang.Class");
                        } catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }

                        classClassCache = classClass;
                    }

                    // Named by getName, so a nested class appears with its $ separator, for
                    // example a.B$C.
                    if (type == classClass) {
                        return
                            varMap.get(j2eeModule) +
                            ".loadClass(\"" + ((Class)value).getName() + "\")";
                    }

                    // A declared Object holding Integer 5 is retried through toJavaObject as new
                    // Integer(5), and one holding the String x ends up as "x". toJavaObject falls
                    // back to toJava with the runtime class, where this branch cannot trigger
                    // again, so the retry happens at most once.
                    if (type != value.getClass()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Don't know how to serialize declared type " +
                                type.getName() + " of " + value.toString() +
                                ", trying with actual type " + value.getClass().getName());
                        }

                        // Try with actual type;
                        return toJavaObject(value);
                    }

                    // Reached only when the runtime class equals the declared type and is none of
                    // the handled kinds; the exception propagates through run to dump's catch.
                    log.error("Don't know how to serialize objects of type " + type.getName());
                    throw new IllegalArgumentException("Don't know how to serialize objects of type " +
                        type.getName());
                }
            }

            // Only primitive char reaches this test, since Character is neither primitive nor a
            // Number.
            if (type == char.class)
                return wrapString(value.toString()) + ".charAt(0)";

            // Matched by declared type or by boxed runtime value, so a Float held in a
            // Number-typed property also gets the suffix: 1.5 becomes 1.5f.
            if ((type == float.class) || (value instanceof Float))
                return value.toString() + "f";

            // The L suffix keeps values beyond the int range valid as literals: 7 becomes 7L.
            if ((type == long.class) || (value instanceof Long))
                return value.toString() + "L";

            // int, short, byte, double and the other Number subclasses use their toString form,
            // for example 5 or 2.5.
            return value.toString();
        }

        /**
         * Null becomes the literal null, so map entries with null keys or values still render.
         */
        String toJavaObject(Object value) {
            if (value == null)
                return "null";

            return toJavaObject(value.getClass(), value);
        }

        /**
         * Renders value as an object expression, boxing primitives and wrapper values through
         * their constructors: int or Integer 5 gives new Integer(5), long 7 gives new Long(7L),
         * char x gives new Character("x".charAt(0)). Map keys and values are rendered this way
         * because they must be objects; any other type goes to toJava with the same type.
         */
        String toJavaObject(Class type, Object value) {
            if (type.isPrimitive()) {
                if (type == boolean.class)
                    return "new Boolean(" + value.toString() + ")";

                if (type == byte.class)
                    return "new Byte(" + value.toString() + ")";

                if (type == char.class)
                    return "new Character(" + wrapString(value.toString()) + ".charAt(0))";

                if (type == short.class)
                    return "new Short(" + value.toString() + ")";

                if (type == int.class)
                    return "new Integer(" + value.toString() + ")";

                if (type == long.class)
                    return "new Long(" + value.toString() + "L)";

                if (type == float.class)
                    return "new Float(" + value.toString() + ")";

                if (type == double.class)
                    return "new Double(" + value.toString() + ")";
            }

            Class booleanClass = booleanClassCache;

            if (booleanClass == null) {
                try {
                    booleanClass = Class.forName("java.lang.Boolean");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                booleanClassCache = booleanClass;
            }

            if (type == booleanClass)
                return "new Boolean(" + value.toString() + ")";

            Class byteClass = byteClassCache;

            if (byteClass == null) {
                try {
                    byteClass = Class.forName("java.lang.Byte");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                byteClassCache = byteClass;
            }

            if (type == byteClass)
                return "new Byte(" + value.toString() + ")";

            Class characterClass = characterClassCache;

            if (characterClass == null) {
                try {
                    characterClass = Class.forName("java.lang.Character");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                characterClassCache = characterClass;
            }

            if (type == characterClass)
                return "new Character(" + wrapString(value.toString()) + ".charAt(0))";

            Class shortClass = shortClassCache;

            if (shortClass == null) {
                try {
                    shortClass = Class.forName("java.lang.Short");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                shortClassCache = shortClass;
            }

            if (type == shortClass)
                return "new Short(" + value.toString() + ")";

            Class integerClass = integerClassCache;

            if (integerClass == null) {
                try {
                    integerClass = Class.forName("java.lang.Integer");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                integerClassCache = integerClass;
            }

            if (type == integerClass)
                return "new Integer(" + value.toString() + ")";

            Class longClass = longClassCache;

            if (longClass == null) {
                try {
                    longClass = Class.forName("java.lang.Long");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                longClassCache = longClass;
            }

            if (type == longClass)
                return "new Long(" + value.toString() + "L)";

            Class floatClass = floatClassCache;

            if (floatClass == null) {
                try {
                    floatClass = Class.forName("java.lang.Float");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                floatClassCache = floatClass;
            }

            if (type == floatClass)
                return "new Float(" + value.toString() + ")";

            Class doubleClass = doubleClassCache;

            if (doubleClass == null) {
                try {
                    doubleClass = Class.forName("java.lang.Double");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                doubleClassCache = doubleClass;
            }

            if (type == doubleClass)
                return "new Double(" + value.toString() + ")";

            return toJava(type, value);
        }
        /**
         * Class references filled lazily and shared by every ValueSetter; this
         * modelElementClassCache is a separate field from the outer class's field of the same
         * name.
         */
        static Class stringClassCache;
        static Class booleanClassCache;

        static Class numberClassCache;

        static Class classClassCache;

        static Class byteClassCache;
        static Class characterClassCache;
        static Class shortClassCache;
        static Class integerClassCache;
        static Class longClassCache;
        static Class floatClassCache;
        static Class doubleClassCache;

        static Class mapClassCache;
        static Class methodClassCache;

        static Class modelElementClassCache;
        static Class tagLibLoaderClassCache;

        static Class metaModelFactoryClassCache;
        static Class dirHandleClassCache;
        static Class classLoaderClassCache;

        /**
         * Emits the statement for this property, choosing by declared type in this order: Map,
         * Method, ModelElement, array of ModelElement, other array, tag lib loader, skipped
         * framework types, and finally scalars through toJava. A branch that needs an element
         * without a variable defers before writing anything, so a re-run never leaves a partial
         * statement behind.
         */
        void run() {
            if (value == null) {
                return;
            }

            Class mapClass = mapClassCache;

            if (mapClass == null) {
                try {
                    mapClass = Class.forName("java.util.Map");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                mapClassCache = mapClass;
            }

            // A map {1=e} with e dumped as var2 becomes tmpMap = new HashMap(); tmpMap.put(new
            // Integer(1), var2); and then the setter call with tmpMap. Each map gets a fresh
            // HashMap, so maps already handed to earlier setters are not changed by later puts.
            // The put statements are collected first, so a deferral partway through writes
            // nothing, and an empty map still yields new HashMap() and the setter call.
            if (mapClass.isAssignableFrom(type)) {
                Map m = (Map)value;
                Iterator entries = m.entrySet().iterator();
                ArrayList putStmts = new ArrayList();

                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry)entries.next();
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    String keyVar;

                    // Model element keys and values are written as their variables and must
                    // already be dumped; other objects are rendered with toJavaObject.
                    if (key instanceof ModelElement) {
                        keyVar = (String)varMap.get(key);

                        if (keyVar == null) {
                            // Key defined yet?
                            addDeferred(this, key);
                            return;
                        }
                    } else
                        keyVar = toJavaObject(key);

                    String valueVar;

                    if (value instanceof ModelElement) {
                        valueVar = (String)varMap.get(value);

                        if (valueVar == null) {
                            // Value defined yet?
                            addDeferred(this, value);
                            return;
                        }
                    } else
                        valueVar = toJavaObject(value);

                    putStmts.add(new String("tmpMap.put(" + keyVar + ", " + valueVar + ");"));
                }

                out.lOut("tmpMap = new HashMap();");

                Iterator ps = putStmts.iterator();

                while (ps.hasNext())
                    out.lOut((String)ps.next());

                out.lOut(varName + "." + writeMethod.getName() + "(tmpMap);");

                return;
            }

            Class type = this.type;

            Class methodClass = methodClassCache;

            if (methodClass == null) {
                try {
                    methodClass = Class.forName("java.lang.reflect.Method");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                methodClassCache = methodClass;
            }

            // A Method is recreated by name through resolveMethod on the variable of the
            // j2eeModule element: foo(int, String) declared in p.A becomes resolveMethod("p.A",
            // "foo", new String[] { "int", "java.lang.String" }).
            if (type == methodClass) {
                Method m = (Method)value;
                Class cls = m.getDeclaringClass();
                Class[] args = m.getParameterTypes();
                StringBuffer params = new StringBuffer();

                for (int i = 0; i < args.length; ++i) {
                    params.append("\"" + args[i].getName() + "\"");

                    if (i < (args.length - 1))
                        params.append(", ");
                }

                out.lOut(varName + "." + writeMethod.getName() +
                    "(" +
                    varMap.get(j2eeModule) +
                    ".resolveMethod(\"" + cls.getName() +
                    "\", \"" + m.getName() + "\", " +
                    "new String[] { " + params + " }" +
                    "));");

                return;
            }

            Class modelElementClass = modelElementClassCache;

            if (modelElementClass == null) {
                try {
                    modelElementClass = Class.forName("com.obnefen.eas.api.metamodel.ModelElement");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                modelElementClassCache = modelElementClass;
            }

            // A single element reference is emitted as the referenced variable, or parked under
            // that element until dump reaches it.
            if (modelElementClass.isAssignableFrom(type)) {
                String sourceVar = (String)varMap.get(value);

                if (sourceVar == null) {
                    addDeferred(this, value);
                    return;
                }

                out.lOut(varName + "." + writeMethod.getName() + "(" + sourceVar + ");");

                return;
            }

            // An array whose component type is a ModelElement type becomes an initializer of
            // variables such as new p.T[] { var1, var4,  }; the trailing comma is legal Java. The
            // first element without a variable defers the whole setter, and a null entry reaches
            // addDeferred, which throws IllegalArgumentException.
            if (type.isArray()) {
                Class elementClass = modelElementClassCache;

                if (elementClass == null) {
                    try {
                        elementClass = Class.forName("com.obnefen.eas.api.metamodel.ModelElement");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }

                    modelElementClassCache = elementClass;
                }

                if (elementClass.isAssignableFrom(type.getComponentType())) {
                    Object[] values = (Object[])value;
                    StringBuffer sequenceDef = new StringBuffer();

                    for (int i = 0; i < values.length; ++i) {
                        String sourceVar = (String)varMap.get(values[i]);

                        if (sourceVar == null) {
                            addDeferred(this, values[i]);
                            return;
                        }

                        sequenceDef.append(sourceVar + ", ");
                    }

                    out.lOut(varName + "." + writeMethod.getName() + "(new " + type.getComponentType().getName() +
                        "[] { " + sequenceDef + " });");

                    return;
                }
            }

            // Any other array is rendered entry by entry with toJava under the component type,
            // after Array.get boxes primitive entries: an int array {1, 2} gives new int[] { 1, 2,
            // }.
            if (type.isArray()) {
                int length = Array.getLength(value);

                StringBuffer sequenceDef = new StringBuffer();

                for (int i = 0; i < length; ++i)
                    sequenceDef.append(toJava(type.getComponentType(), Array.get(value, i)) + ", ");

                out.lOut(
                    varName + "." + writeMethod.getName() + "(new " + type.getComponentType().getName() +
                    "[] { " + sequenceDef + " });"
                );

                return;
            }

            // Tag lib loaders are recreated from their class name
            Class tagLibLoaderClass = tagLibLoaderClassCache;

            if (tagLibLoaderClass == null) {
                try {
                    tagLibLoaderClass = Class.forName("com.obnefen.eas.api.metamodel.WebApplication$TagLibLoader");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                tagLibLoaderClassCache = tagLibLoaderClass;
            }

            // The generated call uses Class.newInstance, which needs an accessible no-argument
            // constructor on the runtime class.
            if (tagLibLoaderClass.isAssignableFrom(type)) {
                out.lOut(varName + "." + writeMethod.getName() + "((WebApplication.TagLibLoader)java.lang.Class.forName(\"" +
                    value.getClass().getName() + "\").newInstance());");

                return;
            }

            // Factories, directory handles and class loaders are not serialized
            Class metaModelFactoryClass = metaModelFactoryClassCache;

            if (metaModelFactoryClass == null) {
                try {
                    metaModelFactoryClass = Class.forName("com.obnefen.eas.api.metamodel.MetaModelFactory");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                metaModelFactoryClassCache = metaModelFactoryClass;
            }

            if (metaModelFactoryClass.isAssignableFrom(type)) {
                return;
            }

            Class dirHandleClass = dirHandleClassCache;

            if (dirHandleClass == null) {
                try {
                    dirHandleClass = Class.forName("com.obnefen.util.dir.DirHandle");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                dirHandleClassCache = dirHandleClass;
            }

            if (dirHandleClass.isAssignableFrom(type)) {
                return;
            }

            Class classLoaderClass = classLoaderClassCache;

            if (classLoaderClass == null) {
                try {
                    classLoaderClass = Class.forName("java.lang.ClassLoader");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                classLoaderClassCache = classLoaderClass;
            }

            if (classLoaderClass.isAssignableFrom(type)) {
                return;
            }

            // Remaining types are treated as scalars; toJava throws IllegalArgumentException for a
            // type it cannot render, which propagates to dump and ends that element.
            String stringVal = toJava(type, value);

            if (stringVal != null)
                out.lOut(varName + "." + writeMethod.getName() + "(" + stringVal + ");");
        }
    }

    /**
     * Parks setter under the element it needs; each element keeps a HashSet, so the same setter
     * parked twice under one element is stored once.
     */
    void addDeferred(ValueSetter setter, Object modelElement) {
        if (modelElement == null)
            throw new IllegalArgumentException("modelElement is null");

        Set s = (Set)deferredSetters.get(modelElement);

        if (s == null) {
            s = new HashSet();

            deferredSetters.put(modelElement, s);
        }

        s.add(setter);
    }

    /**
     * Removes and returns the setters waiting for modelElement, so each runs at most once per dump
     * of that element; returns null when none are waiting.
     */
    Iterator getDeferred(ModelElement modelElement) {
        Set s = (Set)deferredSetters.remove(modelElement);

        if (s == null) {
            return null;
        }

        return s.iterator();
    }

    /**
     * Apply this visitor to the specified {@link Namespace}.
     * <p>
     * Output is flushed as a result to applying this visitor.
     */
    public void applyTo(Namespace top) {
        // accept drives the traversal; afterwards the extras are written and close() finishes the
        // class and closes the output, so no further dumping can follow.
        top.accept(this);

        // Write the extras added.

        Iterator itor = extras.iterator();

        while (itor.hasNext()) {
            out.ctxOut((String)itor.next());
        }

        close();
    }

    /**
     * Dumps every visited model element.
     *
     * @see com.obnefen.eas.api.metamodel.MetaModelUniVisitor#uniVisit(com.obnefen.eas.api.metamodel.ModelElement)
     */
    public void uniVisit(ModelElement me) {
        // Every visited element, whatever its kind, goes through dump.
        dump(me);
    }
}
