/*
 * Adapts a `java.lang.reflect.Method` to the code-model interfaces, reading the name, return type,
 * parameters, thrown exceptions, modifier and static flag from the wrapped method on each call.
 * `calculateType` is the shared conversion used for return and parameter types. It removes one
 * array level, maps a primitive through `TypeFactory` and anything else to a `ReflectionClass`,
 * then wraps arrays again. Each list is a new `ArrayList` per call.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.refectionbased;

import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionMethodMethodDelegate 
implements ReflectionMethodDelegate
{
    protected Method baseMethod;

    private String body;

    public ReflectionMethodMethodDelegate(final Method baseMethod) {
        this.baseMethod = baseMethod;
    }

    public Type getReturnType() {
        Class returnType = baseMethod.getReturnType();

        return calculateType(returnType);
    }

    /**
     * Only one array level is removed. For `int[]` the result is the primitive `int` wrapped in an
     * array type. For `int[][]` the component `int[]` is not primitive, so it becomes a
     * `ReflectionClass` inside an array type.
     */
    protected Type calculateType(Class baseType) {
        final Class type = baseType.isArray()? baseType.getComponentType() : baseType;

        Type resultType;
        if (type.isPrimitive())
            resultType = TypeFactory.createPrimitiveType(type.getName(), null, null);
        else
            resultType = new ReflectionClass(type);

        return baseType.isArray()? TypeFactory.createArrayType(resultType, null) : resultType;
    }

    public List getParameters() {
        final Class[] paramTypes = baseMethod.getParameterTypes();

        final List returnList = new ArrayList();
        for (int i=0; i<paramTypes.length; i++) {
            final Type paramType = calculateType(paramTypes[i]);
            // Names come from position, counting from one, so the third parameter becomes
            // `param3`.
            final Parameter param = TypeFactory.createParameter("param" + (i + 1), paramType);
            returnList.add(param);
        }

        return returnList;
    }

    public List getException() {
        final Class[] exceptions = baseMethod.getExceptionTypes();

        final List returnList = new ArrayList();
        for (int i=0; i<exceptions.length; i++)
            returnList.add(new ReflectionClass(exceptions[i]));

        return returnList;
    }

    public Modifier getModifier() {
        return new ReflectionModifier(baseMethod.getModifiers());
    }

    public boolean isConstructor() {
        return false;
    }

    public boolean isStatic() {
        return java.lang.reflect.Modifier.isStatic(baseMethod.getModifiers());
    }

    public String getName() {
        return baseMethod.getName();
    }
}
