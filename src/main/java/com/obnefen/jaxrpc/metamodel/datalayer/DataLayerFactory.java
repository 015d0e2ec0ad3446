/*
 * Declares the lookups a data layer factory offers, by SEI and service QNames, and two static
 * selectors that pick an implementation from their inputs. Without a WSDL definition the result
 * reads only the JAX-RPC mapping. With a definition, it reads the WSDL alone unless the mapping
 * has entries of the relevant kind. In that case a CombinedDataLayerFactory wraps a WSDL factory
 * and a JAX-RPC factory that share the WSDL's TypeRepository. The two selectors differ only in
 * which mapping array decides.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * The DataLayerFactory generates a data layer that can be used to access
 * WSDL and sometimes additional JAX-RPC information about services,
 * Service Endpoint Interfaces, etc.
 *
 */
public abstract class DataLayerFactory {

    public abstract Set getSEIQNames();

    public abstract SEIDataLayer getSEIDataLayer( QName qname );

    /**
     * Unlike the QName lookup above, the extended SEI layer is looked up by a String name.
     */
    public abstract ExtendedSEIDataLayer getExtendedSEIDataLayer( String qname );

    public abstract Set getServiceQNames();

    public abstract ServiceInterfaceDataLayer getServiceInterfaceDataLayer(
            QName serviceQName );

    /**
     * Overload that also receives a WebServiceReference when resolving a service interface.
     */
    public abstract ServiceInterfaceDataLayer getServiceInterfaceDataLayer(
        QName serviceQName, WebServiceReference wsr);

    /** May return either a JAXRPCDataLayerFactory, a WSDLDataLayerFactory, or
     * a CombinedDataLayerFactory depending on the provided arguments.
     *
     * @param seiMapping May be null.
     */
    public static DataLayerFactory getDataLayerFactoryForSEI(
            WSDLDefinition wsdlDef, JavaWSDLMapping seiMapping,
            Map ns2PkgMap, Emitter emitter)
    {
      DataLayerFactory dataLayerFactory;

      // With no WSDL, the JAX-RPC factory is given the null definition and a new TypeRepository,
      // since there is no WSDL repository to share.
      if ( wsdlDef == null ) {
        dataLayerFactory = new JAXRPCDataLayerFactory( wsdlDef, seiMapping,
            new TypeRepository() );
      } else {
        // One TypesMapper is built from the WSDL's TypeRepository and reused by whichever WSDL
        // factory the branches below create.
        TypesMapper typesMapper = new TypesMapper( emitter,
            wsdlDef, ns2PkgMap, wsdlDef.getTypeRepository(), seiMapping );

        // A null mapping, or one with zero SEI mappings, gives a WSDL-only factory; for example, a
        // mapping with two SEI mappings gives a combined one.
        if ((( seiMapping != null ) &&
             (seiMapping.getServiceEndpointInterfaceMappings().length != 0)))
        {
          WSDLDataLayerFactory wsdlDataLayerFactory = 
              new WSDLDataLayerFactory( wsdlDef, ns2PkgMap, typesMapper);
          // Passing the WSDL's TypeRepository rather than a new one keeps both halves of the
          // combined factory on the same types.
          JAXRPCDataLayerFactory jaxrpcDataLayerFactory =
              new JAXRPCDataLayerFactory(wsdlDef,seiMapping,
                      wsdlDef.getTypeRepository());
          dataLayerFactory = new CombinedDataLayerFactory(
            wsdlDataLayerFactory, jaxrpcDataLayerFactory);
        } else {
          dataLayerFactory = new WSDLDataLayerFactory( wsdlDef, ns2PkgMap, typesMapper);
         }
      }
      return dataLayerFactory;
    }

    /** May return either a JAXRPCDataLayerFactory, a WSDLDataLayerFactory, or
     * a CombinedDataLayerFactory depending on the provided parameters.
     */
    public static DataLayerFactory getDataLayerFactoryForServiceInterface(
            WSDLDefinition wsdlDef, JavaWSDLMapping seiMapping,
            Map ns2pkg, Emitter emitter)
    {
      DataLayerFactory dataLayerFactory;

      if ( wsdlDef == null ) {
        dataLayerFactory = new JAXRPCDataLayerFactory( wsdlDef, seiMapping,
            new TypeRepository() );
      } else {
        TypesMapper typesMapper = new TypesMapper( emitter,
            wsdlDef, ns2pkg, wsdlDef.getTypeRepository(), seiMapping );

        // Here the service interface mappings decide, so a mapping with SEI mappings but zero
        // service interface mappings still yields a WSDL-only factory.
        if ( (seiMapping != null) &&
             (seiMapping.getServiceInterfaceMappings().length != 0) )
        {
            WSDLDataLayerFactory wsdlDataLayerFactory = 
                new WSDLDataLayerFactory( wsdlDef, ns2pkg, typesMapper );
            JAXRPCDataLayerFactory jaxrpcDataLayerFactory = 
                new JAXRPCDataLayerFactory(wsdlDef, seiMapping,
                        wsdlDef.getTypeRepository());
            dataLayerFactory = 
                new CombinedDataLayerFactory(wsdlDataLayerFactory, 
                        jaxrpcDataLayerFactory);
        } else {
          dataLayerFactory = 
                new WSDLDataLayerFactory( wsdlDef, ns2pkg, typesMapper);
        }
      }
      return dataLayerFactory;
    }
}
