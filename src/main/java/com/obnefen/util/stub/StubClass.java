/*
 * Builds one bytecode subclass per call to make with BCEL. It declares a handler field and two
 * static fields, adds a constructor and the Stub accessor, then one interceptor per chosen method,
 * and defines the bytes in a fresh loader. The statics are set by reflection only after
 * definition, and must be in place before any instance is built, because the generated constructor
 * reads the initializer from one of them. Each interceptor finds its target object by its position
 * in the handlers array, so the order of the method list and of handlers must agree.
 */
package com.obnefen.util.stub;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

/**
 * Makes stub classes: a subclass of a given class, generated as bytecode, in which chosen
 * methods are taken over. Each instance gets its stub handler from the StubInitializer when it
 * is constructed. A call to an intercepted method i becomes
 * <code>invokeMethod(handler, this, handlers[i], arguments)</code>, with the arguments boxed in
 * an Object[]; its result is returned, unboxed for a primitive return type (null gives 0 or
 * false). The stub also implements Stub, whose method returns the handler.
 */
public class StubClass
{
    /**
     * These names are matched as strings both in the generated bytecode and in the getField calls
     * of make, so they must stay in step.
     */
    private static final String HANDLER_FIELD = "____handler";
    private static final String INIT_FIELD = "____init";
    private static final String HANDLERS_FIELD = "____handlers";

    /**
     * Serves as both the declared type of the static field and the descriptor of the getstatic
     * that reads it.
     */
    private static final ObjectType INITIALIZER_TYPE = new ObjectType(StubInitializer.class.getName());

    /**
     * Returns the handler the stub instance got from its StubInitializer.
     */
    public static Object getStubHandler(Stub stub)
    {
        // Each generated class implements this method in addGetStubHandler, where it reads the
        // instance's handler field.
        return stub.____getObnefenStubHandler();
    }

    /**
     * Defines the stub class of superClass as pkg + "." + its simple name, in a new class loader
     * under loader.
     *
     * @param defaultImplements further interfaces the stub declares
     * @param interceptedMethods methods of superClass to take over, by name and parameters
     * @param interceptedReflectMethods more methods to take over; their handlers follow those of
     *        interceptedMethods in handlers
     * @param handlers the object handed to invokeMethod for each intercepted method
     * @param invokeMethod an instance method of the handler's class taking (Object self, handler,
     *        Object[] arguments)
     */
    public static Class make(ClassLoader loader,
                             Class superClass,
                             Class[] defaultImplements,
                             MethodRef[] interceptedMethods,
                             Method[] interceptedReflectMethods,
                             Object[] handlers,
                             Method invokeMethod,
                             String pkg,
                             StubInitializer init)
    {
        String superName = superClass.getName();
        // The simple name is cut after the last dot, so superClass "com.a.Bean" with pkg "gen"
        // gives "gen.Bean", and a nested "com.a.Outer$Inner" gives "gen.Outer$Inner".
        String className = pkg + "." + superName.substring(superName.lastIndexOf('.') + 1);

        // Stub is always the first interface, so every class made here can be passed to
        // getStubHandler.
        String[] interfaces = new String[defaultImplements.length + 1];
        interfaces[0] = Stub.class.getName();
        for (int i = 0; i < defaultImplements.length; i++)
            interfaces[i + 1] = defaultImplements[i].getName();

        // The generated constructor calls super() with no arguments, so superClass needs a
        // no-argument constructor the stub can reach.
        ClassGen cg = new ClassGen(className, superName, "<generated>",
                                   Const.ACC_PUBLIC | Const.ACC_SUPER, interfaces);
        InstructionFactory factory = new InstructionFactory(cg);

        // The per-instance handler stays private; the two statics are public because
        // Class.getField in make only finds public fields.
        cg.addField(new FieldGen(Const.ACC_PRIVATE, Type.OBJECT, HANDLER_FIELD,
                                 cg.getConstantPool()).getField());
        cg.addField(new FieldGen(Const.ACC_PUBLIC | Const.ACC_STATIC, INITIALIZER_TYPE,
                                 INIT_FIELD, cg.getConstantPool()).getField());
        cg.addField(new FieldGen(Const.ACC_PUBLIC | Const.ACC_STATIC,
                                 new ArrayType(Type.OBJECT, 1), HANDLERS_FIELD,
                                 cg.getConstantPool()).getField());

        addConstructor(cg, factory, superName);
        addGetStubHandler(cg, factory);

        // Index i of this array is the index the interceptor uses into handlers: with two
        // MethodRefs and one Method, handlers[0] and [1] serve the refs and handlers[2] the
        // Method.
        Method[] methods = new Method[interceptedMethods.length + interceptedReflectMethods.length];
        for (int i = 0; i < interceptedMethods.length; i++)
            methods[i] = findMethod(superClass, interceptedMethods[i]);
        System.arraycopy(interceptedReflectMethods, 0, methods, interceptedMethods.length,
                         interceptedReflectMethods.length);
        for (int i = 0; i < methods.length; i++)
            addInterceptor(cg, factory, methods[i], i, invokeMethod);

        byte[] bytes = cg.getJavaClass().getBytes();
        // A new StubLoader per call lets make define the same class name again without a
        // duplicate-class error.
        Class result = new StubLoader(loader).define(className, bytes, superClass);
        try
        {
            // Static fields, hence the null target; any reflective failure is turned into
            // IllegalStateException.
            result.getField(INIT_FIELD).set(null, init);
            result.getField(HANDLERS_FIELD).set(null, handlers);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot set up stub class " + className + ": " + ex);
        }
        return result;
    }

    /** The method of clazz or one of its superclasses that ref names. */
    private static Method findMethod(Class clazz, MethodRef ref)
    {
        // getDeclaredMethod on each class up the chain also finds protected and package-level
        // methods, which getMethod would miss.
        for (Class c = clazz; c != null; c = c.getSuperclass())
        {
            try
            {
                return c.getDeclaredMethod(ref.getName(), ref.getParameterTypes());
            }
            catch (NoSuchMethodException ex)
            {
                // look further up
            }
        }
        try
        {
            // Reached when no superclass declares the method, e.g. a public method known only
            // through an interface of clazz.
            return clazz.getMethod(ref.getName(), ref.getParameterTypes());
        }
        catch (NoSuchMethodException ex)
        {
            throw new IllegalArgumentException("No method " + ref.getName() + " in " + clazz);
        }
    }

    /** public Stub() { super(); ____handler = ____init.getStubHandler(); } */
    private static void addConstructor(ClassGen cg, InstructionFactory factory, String superName)
    {
        InstructionList il = new InstructionList();
        il.append(InstructionConst.ALOAD_0);
        // super() runs before the handler is stored, so an intercepted method called from the
        // superclass constructor sees a null handler.
        il.append(factory.createInvoke(superName, Const.CONSTRUCTOR_NAME, Type.VOID,
                                       Type.NO_ARGS, Const.INVOKESPECIAL));
        il.append(InstructionConst.ALOAD_0);
        il.append(factory.createGetStatic(cg.getClassName(), INIT_FIELD, INITIALIZER_TYPE));
        // Called once per instance, so each instance may receive its own handler.
        il.append(factory.createInvoke(StubInitializer.class.getName(), "getStubHandler",
                                       Type.OBJECT, Type.NO_ARGS, Const.INVOKEINTERFACE));
        il.append(factory.createPutField(cg.getClassName(), HANDLER_FIELD, Type.OBJECT));
        il.append(InstructionConst.RETURN);
        addMethod(cg, new MethodGen(Const.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, null,
                                    Const.CONSTRUCTOR_NAME, cg.getClassName(), il,
                                    cg.getConstantPool()));
    }

    private static void addGetStubHandler(ClassGen cg, InstructionFactory factory)
    {
        InstructionList il = new InstructionList();
        il.append(InstructionConst.ALOAD_0);
        il.append(factory.createGetField(cg.getClassName(), HANDLER_FIELD, Type.OBJECT));
        il.append(InstructionConst.ARETURN);
        addMethod(cg, new MethodGen(Const.ACC_PUBLIC, Type.OBJECT, Type.NO_ARGS, null,
                                    "____getObnefenStubHandler", cg.getClassName(), il,
                                    cg.getConstantPool()));
    }

    private static void addInterceptor(ClassGen cg, InstructionFactory factory, Method method,
                                       int index, Method invokeMethod)
    {
        Class[] params = method.getParameterTypes();
        Type[] argTypes = Type.getTypes(params);
        Type returnType = Type.getType(method.getReturnType());
        // The call built below pushes the handler (receiver), this, handlers[index] and the boxed
        // Object[], so invokeMethod must take exactly three parameters in that order.
        Class handlerClass = invokeMethod.getDeclaringClass();
        Class[] invokeParams = invokeMethod.getParameterTypes();

        InstructionList il = new InstructionList();
        // handler
        il.append(InstructionConst.ALOAD_0);
        il.append(factory.createGetField(cg.getClassName(), HANDLER_FIELD, Type.OBJECT));
        // The field is typed Object; the cast gives the verifier the receiver type the invoke
        // instruction needs.
        il.append(factory.createCheckCast((ReferenceType) Type.getType(handlerClass)));
        // this
        il.append(InstructionConst.ALOAD_0);
        // handlers[index]
        il.append(factory.createGetStatic(cg.getClassName(), HANDLERS_FIELD,
                                          new ArrayType(Type.OBJECT, 1)));
        il.append(new PUSH(cg.getConstantPool(), index));
        il.append(InstructionConst.AALOAD);
        // A handlers entry that is not an instance of invokeMethod's second parameter type fails
        // here with ClassCastException when the method is called.
        il.append(factory.createCheckCast((ReferenceType) Type.getType(invokeParams[1])));
        // the arguments, boxed
        il.append(new PUSH(cg.getConstantPool(), params.length));
        il.append(factory.createNewArray(Type.OBJECT, (short) 1));
        // Slot 0 holds this; long and double take two slots, so (int a, long b, String c) loads
        // from slots 1, 2 and 4.
        int slot = 1;
        for (int i = 0; i < params.length; i++)
        {
            // DUP keeps the array reference on the stack, since each AASTORE consumes one copy.
            il.append(InstructionConst.DUP);
            il.append(new PUSH(cg.getConstantPool(), i));
            il.append(InstructionFactory.createLoad(argTypes[i], slot));
            if (params[i].isPrimitive())
            {
                String wrapper = wrapperOf(params[i]);
                il.append(factory.createInvoke(wrapper, "valueOf", new ObjectType(wrapper),
                                               new Type[] {argTypes[i]}, Const.INVOKESTATIC));
            }
            il.append(InstructionConst.AASTORE);
            slot += argTypes[i].getSize();
        }
        // The opcode follows the handler's declaring class: an interface needs INVOKEINTERFACE.
        il.append(factory.createInvoke(handlerClass.getName(), invokeMethod.getName(),
                                       Type.getType(invokeMethod.getReturnType()),
                                       Type.getTypes(invokeParams),
                                       handlerClass.isInterface() ? Const.INVOKEINTERFACE
                                                                  : Const.INVOKEVIRTUAL));
        // the result
        Class rc = method.getReturnType();
        // Both branches below treat invokeMethod's result as a single reference; for void methods
        // it is simply dropped.
        if (rc == Void.TYPE)
        {
            il.append(InstructionConst.POP);
            il.append(InstructionConst.RETURN);
        }
        else if (rc.isPrimitive())
        {
            // null gives the type's zero
            il.append(InstructionConst.DUP);
            // The target is not known yet; it is set below once the unboxing instruction exists.
            BranchInstruction ifNonNull = InstructionFactory.createBranchInstruction(Const.IFNONNULL, null);
            il.append(ifNonNull);
            il.append(InstructionConst.POP);
            // A null result is popped and replaced by the type's zero: Integer 0 serves boolean,
            // byte, char, short and int, which are all ints on the JVM stack, so a boolean method
            // returns false.
            il.append(new PUSH(cg.getConstantPool(), zeroOf(rc)));
            il.append(InstructionFactory.createReturn(returnType));
            String wrapper = wrapperOf(rc);
            // A wrapper of another type, such as an Integer for a long method, fails this cast
            // with ClassCastException.
            InstructionHandle unbox = il.append(factory.createCheckCast(new ObjectType(wrapper)));
            il.append(factory.createInvoke(wrapper, rc.getName() + "Value", returnType,
                                           Type.NO_ARGS, Const.INVOKEVIRTUAL));
            il.append(InstructionFactory.createReturn(returnType));
            ifNonNull.setTarget(unbox);
        }
        else
        {
            il.append(factory.createCheckCast((ReferenceType) returnType));
            il.append(InstructionConst.ARETURN);
        }

        // Only public and protected survive; static, final, synchronized and the other flags are
        // dropped, and a package-level method gets access 0.
        int access = method.getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED);
        String[] argNames = new String[params.length];
        for (int i = 0; i < argNames.length; i++)
            argNames[i] = "arg" + i;
        MethodGen mg = new MethodGen(access, returnType, argTypes, argNames, method.getName(),
                                     cg.getClassName(), il, cg.getConstantPool());
        // The override declares the same checked exceptions as the method it replaces.
        Class[] exceptions = method.getExceptionTypes();
        for (int i = 0; i < exceptions.length; i++)
            mg.addException(exceptions[i].getName());
        addMethod(cg, mg);
    }

    private static void addMethod(ClassGen cg, MethodGen mg)
    {
        // The stack and local sizes are computed from the finished list before getMethod; the list
        // is disposed afterwards and cannot be reused.
        mg.setMaxStack();
        mg.setMaxLocals();
        cg.addMethod(mg.getMethod());
        mg.getInstructionList().dispose();
    }

    private static String wrapperOf(Class primitive)
    {
        // Only int and char have wrapper names that are not the capitalized primitive name: "long"
        // gives "java.lang.Long", "boolean" gives "java.lang.Boolean".
        if (primitive == Integer.TYPE)
            return Integer.class.getName();
        if (primitive == Character.TYPE)
            return Character.class.getName();
        String name = primitive.getName();
        return "java.lang." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static Number zeroOf(Class primitive)
    {
        if (primitive == Long.TYPE)
            return Long.valueOf(0);
        if (primitive == Float.TYPE)
            return Float.valueOf(0);
        if (primitive == Double.TYPE)
            return Double.valueOf(0);
        return Integer.valueOf(0);
    }

    /** Defines one stub class, so that each stub can be unloaded with its bean. */
    private static final class StubLoader extends ClassLoader
    {
        StubLoader(ClassLoader parent)
        {
            super(parent);
        }

        Class define(String name, byte[] bytes, Class superClass)
        {
            // The stub gets the superclass's protection domain, and with it the permissions of the
            // bean class's code.
            return defineClass(name, bytes, 0, bytes.length, superClass.getProtectionDomain());
        }
    }
}
