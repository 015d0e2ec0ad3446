/*
 * Builds the client stub class for one WSDL port type. The class implements the port type's Java
 * interface, extends the client Stub base, and gets a constructor that takes the service. generate
 * first creates method shells with placeholder bodies. implementOperations then replaces each
 * operation's body with code that creates a call, invokes it with the method's parameters,
 * rethrows a returned RemoteException and casts the result. The finished class is stored back on
 * the port type and handed to the emitter.
 */
package com.obnefen.jaxrpc.wsdl.tojava.generator;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;

import java.io.IOException;
import java.util.Iterator;

/**
 * The stub class for one port type: named after the port type's Java interface plus "Stub",
 * implementing that interface and extending com.obnefen.jaxrpc.client.Stub.
 */
public class StubWriter extends AbstractJavaSourceCodeWriter {

    /**
     * Supplies the Java interface and the operations, and receives the finished stub at the end of
     * generate.
     */
    protected WSDLPortType portType;
    /**
     * Null until generate runs; findMethod and implementOperations read it, so they work only
     * after generate has created it.
     */
    protected JavaClass stub;


    public StubWriter(Emitter em,
                      WSDLPortType portType) {

        super(em);

        this.portType = portType;
    }

    public void generate()
            throws IOException {

        //
        // Create shell for stub
        //
        Interface sei = portType.getJavaInterface();
        stub = TypeFactory.createClass(sei.getName() + "Stub");
        stub.implementEmpty(sei);
        ClassType stubImpl = TypeFactory.createClassType("Stub", TypeFactory.createPackage("com.obnefen.jaxrpc.client"), null);
        stub.addExtend(stubImpl);

        // Every method present at this point gets a placeholder body. The constructor is added
        // only afterwards, so its super(service) body is not overwritten by this loop.
        Iterator methodIterator = stub.getMethods().iterator();
        while (methodIterator.hasNext()) {
            Method method = (Method) methodIterator.next();

            method.setBody("return null;");
        }

        // Create constructor
        Method constructor = TypeFactory.createConstructor(stub.getName());
        Parameter serviceParameter = TypeFactory.createParameter("service", StdTypes.serviceInterface);
        constructor.addParameter(serviceParameter);
        constructor.setConstructor(true);
        constructor.setBody("super(service);");
        stub.addMethod(constructor);

        // Must run after the shells exist: it locates each operation's method by name and replaces
        // its placeholder body.
        implementOperations();

        // Store discovered stub in portType
        portType.setStub(stub);

        emitter.addClassToEmit(stub);
    }

    // Generate the body of the stub method for each operation of the port type
    protected void implementOperations() {
        WSDLOperation[] operations = portType.getOperations();

        for (int i = 0; i < operations.length; i++) {
            // Each operation name must match a method on the stub; with overloaded names, the
            // first match in stub order is used.
            Method method = findMethod(operations[i].getName());

            StringBuffer body = new StringBuffer();

            // The call variable is declared outside the try block so it stays in scope for the
            // invoke statement built below.
            body.append(StdTypes.obnefenCall.asFullyQualifiedName());
            body.append(" call = null;\n");
            body.append("try {\n");
            body.append("call = createCall();\n");
            // A ServiceException from createCall reaches the caller as a RemoteException carrying
            // its message and cause.
            body.append("} catch(javax.xml.rpc.ServiceException e) {\n");
            body.append("throw new java.rmi.RemoteException(e.getMessage(), e);");
            body.append("}\n");

            // For a method echo(String a, int b) this produces invoke(new java.lang.Object[] {a,
            // b}), then a RemoteException check, then a return that casts resp to the fully
            // qualified return type.
            body.append("java.lang.Object resp = call.invoke(new java.lang.Object[] {");
            // All of the method's parameters are passed to invoke, in declaration order.
            Iterator paramIterator = method.getParameters().iterator();
            while (paramIterator.hasNext()) {
                Parameter p = (Parameter) paramIterator.next();
                body.append(p.getName());
                if (paramIterator.hasNext()) {
                    body.append(", ");
                }
            }
            body.append("});\n");

            // A RemoteException returned as the response is thrown rather than cast to the return
            // type.
            body.append("if (resp instanceof java.rmi.RemoteException) {\n");
            body.append("throw (java.rmi.RemoteException)resp;\n");
            body.append("}\n");

            Type returnType = method.getReturnType();
            // Void methods get no return statement, so their body ends after the exception check.
            if (!"void".equals(returnType.asFullyQualifiedName())) {
                body.append("return (");
                body.append(returnType.asFullyQualifiedName());
                body.append(") resp;\n");
            }

            method.setBody(body.toString());
        }
    }

    /**
     * Linear scan of the stub's methods, constructor included; returns the first with an equal
     * name, or null when none matches.
     */
    protected Method findMethod(String name) {
        Iterator iterator = stub.getMethods().iterator();
        Method method;

        while (iterator.hasNext()) {
            method = (Method) iterator.next();

            if (name.equals(method.getName())) {
                return method;
            }
        }
        return null;
    }
}
