/*
 * Extends the default metamodel factory so each web service reference it creates is a
 * RuntimeWebServiceReferenceImpl.
 */
package com.obnefen.eas.client;

import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.jaxrpc.metamodel.api.impl.RuntimeWebServiceReferenceImpl;

public class ClientContainerModelFactory extends DefaultMetaModelFactory {
	
	public WebServiceReference createWebServiceReference (){
		return new RuntimeWebServiceReferenceImpl();
	}
}
