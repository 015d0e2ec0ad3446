/*
 * Concrete request metadata for RPC calls. All behaviour is inherited, so parts and parameter
 * values exist only after setOperationQName has bound the operation.
 */
package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIDataLayer;

import org.apache.log4j.Category;

public class ServerRPCRequestOperationInfo extends ServerRequestOperationInfo {

    private static final Category log =
        Category.getInstance(ServerRPCRequestOperationInfo.class);

    public ServerRPCRequestOperationInfo(ExtendedSEIDataLayer dataLayer, TypeRepository typeRepository) {
            super(dataLayer, typeRepository);
    }

}
