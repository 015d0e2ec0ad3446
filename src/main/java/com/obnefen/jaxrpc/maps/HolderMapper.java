/*
 * Maps Java type names to Type descriptors for the holder classes of the javax.xml.rpc.holders
 * package. The constructor runs init, which fills a per-instance HashMap with 21 fixed entries.
 * getHolder then does a plain name lookup and returns null, with a debug message, for any name not
 * listed. Class objects for reference types are resolved through Class.forName once and cached in
 * static fields shared by all instances, so only the first instance pays for loading them.
 */
package com.obnefen.jaxrpc.maps;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Util class for mapping for a standard data type to a holder class
 * described in the JAX-RPC specification
 */
public class HolderMapper {
    /**
     * Category instance for this class, set once in the static block and used only for the debug
     * message in getHolder.
     */
    private static final Category log;
    /**
     * These static fields cache Class objects resolved lazily by the static block and by init; a
     * null field means the class has not been looked up yet.
     */
    static Class holderMapperClass;
    static Class bigDecimalClass;
    static Class bigIntegerClass;
    static Class cachedClass3;
    static Class booleanWrapperClass;
    static Class cachedClass5;
    static Class byteWrapperClass;
    static Class calendarClass;
    static Class cachedClass8;
    static Class doubleWrapperClass;
    static Class cachedClass10;
    static Class floatWrapperClass;
    static Class integerWrapperClass;
    static Class cachedClass13;
    static Class cachedClass14;
    static Class longWrapperClass;
    static Class objectClass;
    static Class qNameClass;
    static Class cachedClass18;
    static Class shortWrapperClass;
    static Class stringClass;
    static {
        // Resolves this class through the same cache-or-Class.forName pattern used in init, so the
        // log category is named after HolderMapper; a lookup failure surfaces as
        // NoClassDefFoundError during class initialization.
        Class class$;
        if ((class$ = holderMapperClass) == null) {
            try {
                class$ = Class.forName("com.obnefen.jaxrpc.maps.HolderMapper");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            holderMapperClass = class$;
        }
        log =
                Category.getInstance(class$);
    }

    /**
     * Keys are names in Class.getName form ("int", "java.lang.Integer") except the literal
     * "byte[]"; values are the holder Type descriptors built in init.
     */
    protected Map className2HolderMap;

    /**
     * Constructs a HolderMapper
     * Initializes the mappings for all standard data types to the
     * holder class representing the type.
     */
    public HolderMapper() {
        // Because init is protected and called here, a subclass override runs before that
        // subclass's own field initializers have executed.
        init();
    }

    /**
     * Lookup is an exact, case-sensitive string match: "int" yields IntHolder and
     * "java.lang.Integer" yields IntegerWrapperHolder, while "Integer" or "char" yields null.
     */
    public Type getHolder(String className) {
        Type holderType =
                (Type) className2HolderMap.get(className);
        // The isDebugEnabled check keeps the message string from being built when debug logging is
        // off.
        if (log.isDebugEnabled()) {
            if (holderType == null)
                log.debug(new StringBuffer("No standard holder found for type: ").append(className).toString());
        }
        return holderType;
    }

    protected void init() {
        // A new map is created on each call, so calling init again discards earlier entries,
        // including any a subclass added.
        className2HolderMap = new HashMap();
        // One JavaPackage object is shared by every holder Type created below.
        JavaPackage pack = TypeFactory.createPackage("javax.xml.rpc.holders");
        Class class$;
        // Each reference type is resolved with Class.forName only while its static cache field is
        // still null; the caught ClassNotFoundException is rethrown as the unchecked
        // NoClassDefFoundError, so init declares no checked exception.
        if ((class$ = bigDecimalClass) == null) {
            try {
                class$ = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            bigDecimalClass = class$;
        }
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("BigDecimalHolder", pack));
        if ((class$ = bigIntegerClass) == null) {
            try {
                class$ = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            bigIntegerClass = class$;
        }
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("BigIntegerHolder", pack));
        // Boolean.TYPE.getName() is "boolean", a different key from "java.lang.Boolean" below, so
        // the primitive maps to BooleanHolder and the wrapper to BooleanWrapperHolder; the same
        // split holds for the other primitives.
        className2HolderMap.put(Boolean.TYPE.getName(), TypeFactory.createClass("BooleanHolder", pack));
        if ((class$ = booleanWrapperClass) == null) {
            try {
                class$ = Class.forName("java.lang.Boolean");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            booleanWrapperClass = class$;
        }
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("BooleanWrapperHolder", pack));
        // The key is the source-style name "byte[]", not what Class.getName returns for a byte
        // array ("[B"), so callers must pass the former to find ByteArrayHolder.
        className2HolderMap.put("byte[]", TypeFactory.createClass("ByteArrayHolder", pack));
        className2HolderMap.put(Byte.TYPE.getName(), TypeFactory.createClass("ByteHolder", pack));
        if ((class$ = byteWrapperClass) == null) {
            try {
                class$ = Class.forName("java.lang.Byte");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            byteWrapperClass = class$;
        }
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("ByteWrapperHolder", pack));
        if ((class$ = calendarClass) == null) {
            try {
                class$ = Class.forName("java.util.Calendar");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            calendarClass = class$;
        }
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("CalendarHolder", pack));
        className2HolderMap.put(Double.TYPE.getName(), TypeFactory.createClass("DoubleHolder", pack));
        if ((class$ = doubleWrapperClass) == null) {
            try {
                class$ = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            doubleWrapperClass = class$;
        }
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("DoubleWrapperHolder", pack));
        className2HolderMap.put(Float.TYPE.getName(), TypeFactory.createClass("FloatHolder", pack));
        if ((class$ = floatWrapperClass) == null) {
            try {
                class$ = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            floatWrapperClass = class$;
        }
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("FloatWrapperHolder", pack));
        if ((class$ = integerWrapperClass) == null) {
            try {
                class$ = Class.forName("java.lang.Integer");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            integerWrapperClass = class$;
        }
        // Here the holder names do not follow the type names: the wrapper gets
        // IntegerWrapperHolder, while the primitive "int" on the next line gets IntHolder.
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("IntegerWrapperHolder", pack));
        className2HolderMap.put(Integer.TYPE.getName(), TypeFactory.createClass("IntHolder", pack));
        className2HolderMap.put(Long.TYPE.getName(), TypeFactory.createClass("LongHolder", pack));
        if ((class$ = longWrapperClass) == null) {
            try {
                class$ = Class.forName("java.lang.Long");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            longWrapperClass = class$;
        }
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("LongWrapperHolder", pack));
        if ((class$ = objectClass) == null) {
            try {
                class$ = Class.forName("java.lang.Object");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            objectClass = class$;
        }
        // Matching is by exact name only, so a subclass of Object or of any listed type finds no
        // holder through its superclass.
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("ObjectHolder", pack));
        if ((class$ = qNameClass) == null) {
            try {
                class$ = Class.forName("javax.xml.namespace.QName");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            qNameClass = class$;
        }
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("QNameHolder", pack));
        className2HolderMap.put(Short.TYPE.getName(), TypeFactory.createClass("ShortHolder", pack));
        if ((class$ = shortWrapperClass) == null) {
            try {
                class$ = Class.forName("java.lang.Short");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            shortWrapperClass = class$;
        }
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("ShortWrapperHolder", pack));
        if ((class$ = stringClass) == null) {
            try {
                class$ = Class.forName("java.lang.String");
            } catch (ClassNotFoundException x1) {
                throw new NoClassDefFoundError(x1.getMessage());
            }
            stringClass = class$;
        }
        // This is the last of the 21 entries; char and java.lang.Character have no entry.
        className2HolderMap.put(class$.getName(), TypeFactory.createClass("StringHolder", pack));
    }

}
