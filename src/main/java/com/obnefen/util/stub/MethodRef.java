package com.obnefen.util.stub;

import java.lang.reflect.Method;

/**
 * Names a method by its name and parameter types, without tying it to a declaring class: the
 * same reference finds the method in a bean class and in the stub class made from it.
 */
public class MethodRef
{
    private String name;
    private Class[] parameterTypes;

    public MethodRef()
    {
    }

    public MethodRef(Method method)
    {
        this.name = method.getName();
        this.parameterTypes = method.getParameterTypes();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Class[] getParameterTypes()
    {
        return parameterTypes;
    }

    public void setParameterTypes(Class[] parameterTypes)
    {
        this.parameterTypes = parameterTypes;
    }

}
