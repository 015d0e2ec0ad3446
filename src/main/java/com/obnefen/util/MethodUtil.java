package com.obnefen.util;

import com.obnefen.util.stub.MethodRef;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class MethodUtil
{


    /**
     * Arrays are written as the element name plus "[]", so int[][] gives "int[][]" rather than
     * "[[I".
     */
    public static String className(Class clz)
    {
        if (clz.isArray())
        {
            Class element = clz.getComponentType();
            return className(element) + "[]";
        }
        else
        {
            return clz.getName();
        }
    }

    public static String createMethodSelector(Method method)
    {
        return createMethodSelector(method.getName(),
                                    method.getParameterTypes());
    }

    public static String createMethodSelector(String methodName,
            Class[] parameterTypes)
    {
        // Can't call class.getName() since arrays aren't resolved
        // correctly.
        String[] params = new String[parameterTypes.length];

        for (int i = 0; i < params.length; i++)
        {
            params[i] = className(parameterTypes[i]);
        }
        return createMethodSelector(methodName, params);
    }

    public static String createMethodSelector(String methodName,
            String[] parameterTypes)
    {
        // Produces "foo(int, java.lang.String)". The result is interned, so equal selectors are
        // the same String instance.
        StringBuffer sb = new StringBuffer(methodName);
        sb.append('(');

        for (int n = 0; n < parameterTypes.length; n++)
        {
            sb.append(parameterTypes[n]);

            if (n < parameterTypes.length - 1)
            {
                sb.append(", ");
            }
        }
        sb.append(')');

        return sb.toString().intern();
    }

    /**
     ** Parses a method selector of the form
     ** <code>methodname(type1, type2)</code> where <code>type1</code>
     ** and <code>type2</code> are strings representing types/classes.
     **
     ** @param selector the method selector.
     ** @param parameterTypes the method parameter types are put into
     **             an array stored in <code>parameterTypes[0]</code>.
     **
     ** @return the method name.
     **/

    public static String parseMethodSelector(String selector,
            String[][] parameterTypes)
    {
        // "foo(int, java.lang.String)" gives "foo" and {"int", "java.lang.String"}, while "foo()"
        // gives no types. parameterTypes needs at least one slot, and the name is not trimmed.
        StringTokenizer st = new StringTokenizer(selector, "(,)");
        ArrayList paramList = new ArrayList();
        String name = st.nextToken();

        while (st.hasMoreTokens())
        {
            paramList.add(st.nextToken().trim());
        }
        parameterTypes[0] = new String[paramList.size()];
        paramList.toArray(parameterTypes[0]);

        return name;
    }

    public static Map collectMethodSelectors(Class cls)
    {
        // Maps each selector to a public method, inherited ones included. getMethods has no fixed
        // order, so which of several methods sharing a selector is kept is not fixed.
        Map methodMap = new HashMap();

        Method[] methods = cls.getMethods();

        for (int n = 0; n < methods.length; n++)
        {
            Method method = methods[n];
            String selector = createMethodSelector(method);

            if (!methodMap.containsKey(selector))
            {
                methodMap.put(selector, method);
            }
        }

        return methodMap;
    }

    /**
     ** Given a method selector of the form
     ** <code>method_name(type_name_1, type_name_2)</code> containing
     ** fully qualified names, the parameter types of the method and
     ** the method name is resolved and returned as a
     ** <code>MethodRef</code>.
     **/

    public static MethodRef
    createMethodRef(String selector,
                    ClassLoader classLoader)
    throws ClassNotFoundException
    {
        // Parameter names must be loadable by Class.forName, which also initializes the classes.
        // It rejects primitive names such as "int" and the "[]" form from className with
        // ClassNotFoundException.
        String[][] paramTypesHolder = new String[1][];
        String methodName = parseMethodSelector(selector, paramTypesHolder);
        Class[] paramTypes = new Class[paramTypesHolder[0].length];

        for (int i = 0; i < paramTypes.length; i++)
        {
            paramTypes[i] =
                Class.forName(paramTypesHolder[0][i], true, classLoader);
        }

        MethodRef methodRef = new MethodRef();
        methodRef.setName(methodName);
        methodRef.setParameterTypes(paramTypes);

        return methodRef;
    }

}
