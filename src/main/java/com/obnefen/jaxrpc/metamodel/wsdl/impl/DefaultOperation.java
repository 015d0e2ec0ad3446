/*
 * Holds a port type operation's name, input, output, faults in the order added, and optional
 * parameter order. Input, output and each non-null fault are also passed to addModelElement when
 * set.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLFault;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * Port type operation. A one-way operation has no output.
 */
public class DefaultOperation extends AbstractNamespace implements WSDLOperation {

    protected String name;
    protected WSDLInput input;
    protected WSDLOutput output;
    /**
     * addFault skips null, so every entry here is a fault.
     */
    protected List faults = new ArrayList();
    /**
     * Stored as given, not copied, so later changes the caller makes to the list show through
     * getParameterOrder.
     */
    protected List parameterOrder;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike addFault, there is no null check, so null is stored and also passed to
     * addModelElement.
     */
    public void setInput(WSDLInput input) {
        this.input = input;
        addModelElement(input);
    }

    public WSDLInput getInput() {
        return input;
    }

    public void setOutput(WSDLOutput output) {
        this.output = output;
        addModelElement(output);
    }

    public WSDLOutput getOutput() {
        return output;
    }

    public void addFault(WSDLFault fault) {
        if (null != fault) {
            faults.add(fault);
            addModelElement(fault);
        }
    }

    public WSDLFault[] getFaults() {
        // A new array on each call, so changing it leaves the fault list untouched.
        WSDLFault[] result = new WSDLFault[faults.size()];
        faults.toArray(result);
        return result;
    }

    public void setParameterOrder(List parameterOrder) {
        this.parameterOrder = parameterOrder;
    }

    public List getParameterOrder() {
        return parameterOrder;
    }
}
