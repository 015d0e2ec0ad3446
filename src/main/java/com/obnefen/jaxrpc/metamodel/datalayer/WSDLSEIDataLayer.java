package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.util.Util;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class WSDLSEIDataLayer extends AbstractWSDLDataLayer implements SEIDataLayer {

    private static final Category log = Category.getInstance(WSDLSEIDataLayer.class.getName());

    protected WSDLPortType portType;
    protected String       serviceEndpointInterfaceName;
    protected String       seiName;
    protected String       seiPackage;
    protected WSDLDefinition definition;

    protected WSDLOperation[]        operations;
    protected WSDLBindingOperation[] bindingOperations;
    protected WSDLBinding            binding;

    public WSDLSEIDataLayer(WSDLPortType portType,
                            WSDLBinding binding,
                            String serviceEndpointInterfaceName,
                            Map ns2Pkg,
                            TypeRepository typeRepos,
                            TypesMapper typesMapper) {
        super(typesMapper);

        this.portType                    = portType;
        this.binding                     = binding;
        this.serviceEndpointInterfaceName = serviceEndpointInterfaceName;
        this.ns2Pkg                      = ns2Pkg;
        this.typeRepos                   = typeRepos;

        // The port type's owner must be a WSDLDefinition, or this cast throws ClassCastException.
        this.definition                  = (WSDLDefinition) portType.getOwner();

        // Runs last because init() reads the port type, binding, name and ns2Pkg assigned above.
        init();
    }

    protected void init() {
        this.operations = portType.getOperations();

        // A null binding becomes an empty array, so lookups by name return null rather than
        // failing.
        if (binding != null)
            this.bindingOperations = binding.getBindingOperations();
        else
            this.bindingOperations = new WSDLBindingOperation[0];

        // Figure out SEI name and package.
        // Depending on the definition, these values can either be explicitly set
        // or derived from the port type.
        //
        if (serviceEndpointInterfaceName != null) {
            // In this case we can simply chop up the FQN of the SEI.
            //
            int lastDot = serviceEndpointInterfaceName.lastIndexOf(".");
            seiName = upperCaseFirstChar(serviceEndpointInterfaceName.substring(lastDot + 1));
            // The name must contain a dot. For example, "a.b.myService" gives the SEI name
            // "MyService" and the package "a.b".
            seiPackage = serviceEndpointInterfaceName.substring(0, lastDot);
        } else {
            // Fall-back scenario: No SEI name and package was set, so we construct
            // the name of the SEI from the name of the port type.
            //
            // More specifically, the local name of the port type is used as the SEI name
            // (with the first character up-cased) and the namespace URI of the port type is used
            // as the basis for the package name.
            //
            seiName = upperCaseFirstChar(portType.getQName().getLocalPart());
            // An explicit ns2Pkg entry for the port type's namespace takes precedence. Only when
            // none exists is a default package derived from the URI.
            seiPackage = (String)ns2Pkg.get(portType.getQName().getNamespaceURI());
            if (seiPackage == null)
                seiPackage = Util.makeDefaultPackageMapping(portType.getQName().getNamespaceURI());
        }
    }

    /**
     * Expects a non-empty string, since substring(0,1) throws on "". Only the first character
     * changes, so "myPort" becomes "MyPort".
     */
    protected String upperCaseFirstChar(String str) {
        String first = str.substring(0,1);
        String last  = str.substring(1);
        return first.toUpperCase() + last;
    }

    public String getSEIName() {
        return seiName;
    }

    public String getSEIPackage() {
        return seiPackage;
    }

    public QName getPortTypeQName() {
        return portType.getQName();
    }

    public void setInterface(Interface _interface) {
        portType.setJavaInterface(_interface);
    }

    /**
     * Returns null when no operation has this name. If several share a name, the first wins, and
     * each call builds a new data layer.
     */
    public SEIOperationDataLayer getSEIOperationDataLayer(String name) {
        // Try to find the WSDLOperation that matches the name.
        //
        for (int i = 0; i < operations.length; i++)
            if (operations[i].getName().equals(name))
                return new WSDLSEIOperationDataLayer(operations[i], findBindingOperation(name), ns2Pkg, typeRepos, typesMapper);

        return null;
    }

    /*
     * Returns the <code>WSDLBindingOperation</code> with the given name,
     * or null if the binding has none.
     */
    protected WSDLBindingOperation findBindingOperation(String name) {
        // The first match wins. Null is passed on as the operation's binding operation.
        for (int i = 0; i < bindingOperations.length; i++)
            if (bindingOperations[i].getName().equals(name))
                return bindingOperations[i];

        return null;
    }

    /**
     * Returns an Iterator to iterate over all WSDLSEIOperationDataLayers for this SEIDataLayer.
     *
     * @return - An Iterator to iterate over all WSDLSEIOperationDataLayers for this SEIDataLayer.
     */
    public Iterator getSEIOperationDataLayers() {
        return new SEIOperationIterator(operations);
    }

    /**
     * Non-static, so it shares the outer ns2Pkg, typeRepos and binding lookup.
     */
    class SEIOperationIterator implements Iterator {
        protected WSDLOperation[] operations;
        protected int     count;

        public SEIOperationIterator(WSDLOperation[] operations) {
            this.operations = operations;

            count = 0;
        }

        public boolean hasNext() {
            if (count < operations.length)
                return true;
            else
                return false;
        }

        /**
         * Call only while hasNext() is true, because reading past the end indexes outside the
         * array.
         */
        public Object next() {
            WSDLOperation operation = operations[count];

            WSDLBindingOperation bindingOperation = WSDLSEIDataLayer.this.findBindingOperation(operation.getName());

            WSDLSEIOperationDataLayer dl = new WSDLSEIOperationDataLayer(operation, bindingOperation, ns2Pkg, typeRepos, typesMapper);

            count++;

            return dl;
        }

        public void remove() {
        }
    }
}
