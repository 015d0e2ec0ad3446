/*
 * Runs a named class's main method with a given argument array, loading and initializing the class
 * through the current thread's context class loader.
 */
package com.obnefen.eas.client;

import java.lang.reflect.Method;

import org.apache.log4j.Category;

public class ExecuteClientClass extends AbstractClientContainerCommand {
    private static final Category log = Category.getInstance(ExecuteClientClass.class);

    protected String classname;
    protected String[] arguments;

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public void setArguments(String[] arguments) {
        this.arguments = arguments;
    }

    public void execute() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Method mainMethod = null;

        try {
            Class mainClass = Class.forName(classname, true, cl);

            Class[] mainParamTypes = new Class[1];

            mainParamTypes[0] = Class.forName("[Ljava.lang.String;");

            // getDeclaredMethod finds main only if the class itself declares it, not a superclass.
            // Invoking on null requires main to be static.
            mainMethod = mainClass.getDeclaredMethod("main", mainParamTypes);

            Object[] params = new Object[1];

            // The String array is wrapped as the single element of the parameter array, so it
            // reaches main as one argument rather than being spread.
            params[0] = arguments;

            mainMethod.invoke(null, params);
        } catch (Exception ex) {
            // Every failure, from class lookup to an exception thrown inside main, is only logged.
            // execute returns normally.
            log.error("Unable to invoke client", ex);
        }
    }
}
