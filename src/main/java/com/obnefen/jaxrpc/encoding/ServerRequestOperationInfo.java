/*
 * Request-side metadata shared by the RPC and document servers. Its parts are writable
 * ServerRequestPartInfo objects that store values into parameterValues and wrap non-IN values in
 * holder instances. getOperationSignature and getParameters then read back the bound operation's
 * parameter classes and argument values as arrays in parameter order.
 */
package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIDataLayer;
import com.obnefen.jaxrpc.metamodel.datalayer.ParameterInfo;

import java.lang.reflect.Field;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public abstract class ServerRequestOperationInfo extends ServerOperationInfo {

    private static final Category log =
        Category.getInstance(ServerRPCRequestOperationInfo.class);

    /**
     * Constructor for ServerRequestOperationInfo.
     * @param dataLayer
     * @param typeRepository
     */
    public ServerRequestOperationInfo(ExtendedSEIDataLayer dataLayer, TypeRepository typeRepository) {
        super(dataLayer, typeRepository);
    }

    /**
     * A request message is named after its operation.
     */
    public QName getMessageQName()
    {
	return getOperationQName();
    }


    public boolean isRequest()
    {
	return true;
    }

    /**
     * Needs a bound operation, because parameterValues is null before one is bound.
     */
    public int getNrOfParts()
    {
	return parameterValues.size();
    }

    protected class ServerRequestPartInfo extends ServerPartInfo implements PartInfoWriter {

	public ServerRequestPartInfo(ParameterInfo callParameter, int index)
	{
	    super(callParameter, index);
	}

	/**
	 * For non-IN modes, a new holder is made from the declared class with its no-arg constructor
	 * and stored in the slot. Its public value field is then set unless value is null or the
	 * NullValue marker, so a null leaves the holder at its default. Reflection errors are logged
	 * and swallowed, leaving the slot as far as it got.
	 */
	public void setValue(Object value) {

            if (getParameterMode() != javax.xml.rpc.ParameterMode.IN) {

                Class holderClass = callParameter.getType().getClassType();
                Object holderObject = null;

                try {
                    holderObject = holderClass.newInstance();
                    parameterValues.set(index, holderObject);

                    if (value != null && value != NullValue.getInstance() ) {
                        Field valueField = holderClass.getField("value");

                        valueField.set(holderObject, value);
                    }
                }  catch (Exception e) {
                    log.error(e.getMessage());
                    e.printStackTrace();
                }
            } else {
                parameterValues.set(index, value);
            }
	}

	/**
	 * position is ignored, and the part's own index selects the slot. For a non-IN slot never set,
	 * a new empty holder is returned but not stored, so each such call yields a different
	 * instance.
	 */
	public Object getRealValue(int position) {

            if (getParameterMode() != javax.xml.rpc.ParameterMode.IN) {

                Object holderObject = parameterValues.get(index);

                if( holderObject == null ) {

                    Class holderClass = callParameter.getType().getClassType();
                    try {
                        holderObject = holderClass.newInstance();
                    } catch (Exception e) {
                        log.error(e.getMessage());
                        e.printStackTrace();
                    }

                    return holderObject;
                }
            }
            return parameterValues.get(index);

	}
    }

    protected PartInfo newServerPartInfo(ParameterInfo callParameter, int index)
    {
	return new ServerRequestPartInfo(callParameter, index);
    }

    /**
     * Method getOperationSignature.
     * Gets the Classes of all the method's arguments.
     * @return Class[] with all the method's arguments
     */
    public Class[] getOperationSignature() {
    
        // If no operation is bound yet, this asks getSEIOperationDataLayer to bind one and then
        // computes the signature again; the document subclass binds by matching parts.
        if( seiOperationDataLayer != null ) {
            // The array is sized from parameterValues, which has one slot per parameter, so the
            // loop fills it exactly.
            Class[] signature = new Class[getNrOfParts()];
    
            Iterator iter = seiOperationDataLayer.getParameters();
            int index = 0;
    
            while( iter.hasNext() ) {
                ParameterInfo element = (ParameterInfo)iter.next();
                signature[index++] = element.getType().getClassType();
            }
            return signature;
        }
        getSEIOperationDataLayer();
        return getOperationSignature();
    }


    /**
     * Method getParameters.
     * @return Object[] with the values of all the method's arguments
     */
    public Object[] getParameters() {

        int nrOfParts = getNrOfParts();
        Object[] values = new Object[nrOfParts];

	// ALL keeps both header and body parameters in parameter order, so the values line up with the
	// classes from getOperationSignature.
	Iterator iter = new ParameterIterator(ParameterIterator.ALL);
        int index = 0;

        while( iter.hasNext() ) {
	    ServerRequestPartInfo element = (ServerRequestPartInfo)iter.next();

            Object value = element.getRealValue(index);

	    // The NullValue marker becomes a plain null in the returned arguments.
	    if (value instanceof com.obnefen.jaxrpc.NullValue) {
		value = null;
	    }

            values[index++] = value;
        }

        return values;
    }
}
