package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;

import java.util.List;

/**
 * Operation of a port type.
 */
public interface WSDLOperation extends Namespace {

    public void setName(String name);

    public String getName();

    public void setInput(WSDLInput input);

    public WSDLInput getInput();

    public void setOutput(WSDLOutput output);

    public WSDLOutput getOutput();

    public void addFault(WSDLFault fault);

    public WSDLFault[] getFaults();

    /**
     * The parameterOrder attribute as a list of part names, or null when not given.
     */
    public void setParameterOrder(List parameterOrder);

    public List getParameterOrder();
}
