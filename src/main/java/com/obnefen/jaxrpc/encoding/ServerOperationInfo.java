/*
 * Server-side metadata for one incoming operation, resolved against an ExtendedSEIDataLayer.
 * Binding an operation through setOperationQName or setSEIOperationDataLayer stores its data layer
 * and QName and gives parameterValues one null slot per parameter. ParameterIterator walks that
 * operation's parameters and wraps each one in a ServerPartInfo made by the subclass. Each part
 * keeps its position, so its value goes to the matching parameterValues slot. getBodyParts,
 * getHeaderParts and findPart are built on this iterator. Style comes from the service data layer;
 * use comes from the bound operation.
 */
package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIDataLayer;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIOperationDataLayer;
import com.obnefen.jaxrpc.metamodel.datalayer.ParameterInfo;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;

/**
 * This implment the meta class info used for deserialization the body of
 * a SOAP message in RPC/literal, RPC/encoded and document style.
 *
 */
public abstract class ServerOperationInfo extends OperationInfo {
    /**
     * Null until an operation is bound; getOperationQName then calls getSEIOperationDataLayer to
     * try to fill it.
     */
    protected QName operationQName;
    private ExtendedSEIDataLayer   dataLayer;
    protected ExtendedSEIOperationDataLayer seiOperationDataLayer;
    /**
     * One slot per parameter of the bound operation, in parameter order. It is null until
     * setSEIOperationDataLayer creates it, so code that indexes it needs an operation bound first.
     */
    protected LinkedList           parameterValues;

    protected TypeRepository typeRepository;

   public ServerOperationInfo(ExtendedSEIDataLayer dataLayer, TypeRepository typeRepository)
   {
      this.dataLayer = dataLayer;
      parameterValues = null; // We don't know now ...
      this.typeRepository = typeRepository;
   }

   /**
    * Document style returns before seiOperationDataLayer is read, so only RPC style needs a bound
    * operation here. Any input use other than "literal" (case-insensitive) counts as encoded.
    */
   public boolean getPartUse()
   {
	if (getOperationStyle() == DOCUMENT_OPERATIONSTYLE) {
	    // Documents are always literal
	    return LITERAL;
	}
	String use = seiOperationDataLayer.getInputUse();

	if (use.equalsIgnoreCase("literal")) {
	    return LITERAL;
	}
	return ENCODED;
   }

   /**
    * Any style string other than "document" (case-insensitive) is treated as RPC.
    */
   public boolean getOperationStyle()
   {
      String style = dataLayer.getStyle();

      if (style.equalsIgnoreCase("document")) {
         return DOCUMENT_OPERATIONSTYLE;
      } else {
         return RPC_OPERATIONSTYLE;
      }
   }

    public ExtendedSEIOperationDataLayer getSEIOperationDataLayer()
    {
        return seiOperationDataLayer;
    }

    /**
     * Factory hook: the subclass returns its own kind of ServerPartInfo for the parameter at the
     * given position.
     */
    protected abstract PartInfo newServerPartInfo(ParameterInfo callParameter, int index);

    /**
     * View over one parameter of the bound operation; index is its position, which is also its
     * slot in parameterValues.
     */
    protected abstract class ServerPartInfo implements PartInfo {
	protected ParameterInfo callParameter;
	protected int index;

	ServerPartInfo(ParameterInfo callParameter, int index)
	{
	    this.callParameter = callParameter;
	    this.index = index;
	}

	public Class getClassType()
	{
	    return getJavaType()!=null?getJavaType().getClassType():null;
	}

	/**
	 * IN parameters use the declared type directly. Other modes look up the repository type for
	 * the declared XML type, because for them the declared Java class is the holder that
	 * ServerRequestPartInfo.setValue instantiates.
	 */
	public com.obnefen.jaxrpc.wsdl.javatypes.Type getJavaType()
	{
	    if (getParameterMode() == javax.xml.rpc.ParameterMode.IN) {
		// Type from callParameter
		return callParameter.getType();
	    }

	    // Get the type from the typreRepository using the callParameter's type
	    // as input
            Type result = typeRepository.getType(callParameter.getType().getXmlType());

            return result;
	}

        /**
         * RPC parts are named by the unqualified parameter name; document parts are named by the
         * parameter's element QName.
         */
        public final QName getName()
        {
            if (getOperationStyle() == RPC_OPERATIONSTYLE) {
                return new QName(callParameter.getName());
            }
            return callParameter.getElement();
        }

	public javax.xml.rpc.ParameterMode getParameterMode()
	{
	    return callParameter.getParameterMode();
	}

	public QName getXmlType()
	{
	    return getJavaType().getXmlType();
	}

        /**
         * Reads parameterValues by index, so it needs an operation bound.
         */
        public String toString()
        {
            StringBuffer result = new StringBuffer();

            result.append(
                new StringBuffer("[")
                    .append(getName())
                    .append(" ] xmlType: <")
                    .append(getXmlType())
                    .append("> javaType: <")
                    .append(getJavaType())
                    .append("> value <")
                    .append(ServerOperationInfo.this.parameterValues.get(index))
                    .append(">")
                    .toString());

            return result.toString();
        }
    }

  /**
   * Filtering iterator that keeps one look-ahead part in next, so hasNext only tests that field.
   * index counts every parameter, skipped or not, so each part keeps its absolute position.
   */
  protected class ParameterIterator implements Iterator {
      private Iterator parameterIterator;
      private int index;
      private int type;
      private PartInfo next;

      /**
       * ALL is the bitwise OR of the other two; any value other than BODYONLY or HEADERSONLY keeps
       * every parameter.
       */
      public static final int HEADERSONLY = 0x1;
      public static final int BODYONLY    = 0x2;
      public static final int ALL         = 0x3;

      /**
       * Constructor for the ParameterIterator.
       * @param type HEADERSONLY, BODYONLY or ALL
       */
      public ParameterIterator(int type) {
          super();

          // With no operation bound, the iterator is empty instead of failing.
          if( seiOperationDataLayer != null ) {
              this.parameterIterator = seiOperationDataLayer.getParameters();
          } else {
              this.parameterIterator = (new LinkedList()).iterator();
          }
          this.next = null;
          this.type = type;
          this.index = 0;
          getNext();
      }

      /**
       * Moves to the next parameter that passes the filter and calls itself again to pass skipped
       * ones. Example: parameters [h header, b1, b2] under BODYONLY yield b1 with index 1, then b2
       * with index 2.
       */
      private void getNext()
      {
          if (this.parameterIterator.hasNext()) {

              ParameterInfo nextParameter = (ParameterInfo)this.parameterIterator.next();
              next = newServerPartInfo(nextParameter, index);
              index++;

              // Generate next as normal or header depending on "type" of iterator.
              if (type == BODYONLY) {
                  if (nextParameter.isHeader()) {
                      next = null;
                      getNext();
                  }
              } else if (type == HEADERSONLY) {
                  if (!nextParameter.isHeader()) {
                      next = null;
                      getNext();
                  }
              }
          } else {
              next = null;
          }
      }

      /**
       * Checks if there is further parameters to return. 
       */
      public boolean hasNext()
      {
          if( next != null ) {
              return true;
          } else {
              return false;
          }
      }

      /**
       * Returns the next element of type PartInfo.
       * @return the next PartInfo
       */
      public Object next()
      {
          // Past the end this returns null rather than throwing NoSuchElementException.
          PartInfo result = next;

          getNext();

          return (Object)result;
      }

      /**
       * Method remove.
       * Not supported at the moment.
       */
      public void remove() {}

  }

    public Iterator getBodyParts()
    {
        return new ParameterIterator(ParameterIterator.BODYONLY);
    }

    public Iterator getHeaderParts()
    {
        return new ParameterIterator(ParameterIterator.HEADERSONLY);
    }

    /**
     * Document style matches the full QName, while RPC matches only the local part, so the
     * namespace of partName is ignored. Returns null when nothing matches or no operation is
     * bound.
     */
    public PartInfo findPart(QName partName)
    {
        Iterator iter = new ParameterIterator(ParameterIterator.ALL);

        if (getOperationStyle() == DOCUMENT_OPERATIONSTYLE) {
            // Find by QName
            while (iter.hasNext()) {
                PartInfo element = (PartInfo)iter.next();

                if (element.getName().equals(partName)) {
                    return element;
                }

            }
        } else {
            // Find method on parameter's method
            while (iter.hasNext()) {
                PartInfo element = (PartInfo)iter.next();

                if (element.getName().getLocalPart().equals(partName.getLocalPart())) {
                    return element;
                }

            }
        }

	// Not yet initialized parts will be null and handled as SOAP encoded NULL.

        return null;
    }

    /**
     * Where a subclass's getSEIOperationDataLayer binds an operation on demand, this call can fill
     * operationQName; otherwise the result stays null.
     */
    public QName getOperationQName()
    {
	if (operationQName != null) {
	    return operationQName;
	}

	getSEIOperationDataLayer();

	return operationQName;
    }

    public void setOperationQName(String operationName) throws NonExistentOperationException
    {
        setOperationQName(new QName("", operationName));
    }

    /**
     * The lookup uses only the local part. The given QName, namespace included, is kept as the
     * operation QName, and an unknown name throws before anything is bound.
     */
    public void setOperationQName(QName operationQName) throws NonExistentOperationException
    {
	ExtendedSEIOperationDataLayer operation = (ExtendedSEIOperationDataLayer) dataLayer.getSEIOperationDataLayer( operationQName.getLocalPart() );

	if (operation == null) {
	    throw new NonExistentOperationException(operationQName.getLocalPart());
	}

	setSEIOperationDataLayer(operation, operationQName);
    }


    /**
     * Rebinding replaces parameterValues, which drops any values already set.
     */
    protected void setSEIOperationDataLayer(ExtendedSEIOperationDataLayer seiOperationDataLayer,
                                                 QName operationQName)
    {
        this.seiOperationDataLayer = seiOperationDataLayer;

        Iterator parameters = seiOperationDataLayer.getParameters();

        parameterValues = new LinkedList();
        while (parameters.hasNext()) {
            ParameterInfo parameter  = (ParameterInfo) parameters.next();

            parameterValues.add(null);
        }

        this.operationQName = operationQName;
    }

    public ExtendedSEIDataLayer getSEIDataLayer()
    {
        return dataLayer;
    }

    public TypeRepository getTypeRepository()
    {
        return typeRepository;
    }


    /**
     * Returns an empty iterator rather than null when no operation can be bound.
     */
    public Iterator getFaults()
    {
        ExtendedSEIOperationDataLayer operationDataLayer = getSEIOperationDataLayer();

        if (operationDataLayer != null) {
            return getSEIOperationDataLayer().getFaults();
        }

        return (new LinkedList()).iterator();
    }

}
