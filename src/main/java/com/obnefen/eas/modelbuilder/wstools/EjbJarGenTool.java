/*
 * Builds an EJB jar metamodel holding one stateless session bean exposed as a web service
 * endpoint. makeNewMetaModel names the bean after the implementation class and derives its JNDI
 * home name from that name. It keeps the bean in a field so that getLatestAddedEJBName can report
 * the name afterward, which requires makeNewMetaModel to have been called first.
 */
package com.obnefen.eas.modelbuilder.wstools;

import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.WebserviceEndpoint;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;

public class EjbJarGenTool {

	protected MetaModelFactory factory;
	protected EjbStatelessSessionComponent ssBean;
	
	public EjbJarGenTool() {
		factory = new DefaultMetaModelFactory();
	}
	
	public EjbJar makeNewMetaModel(Class seiClass, Class implClass, String endpointAddressURI, String portComponentName) {
		EjbJar ejbJar = factory.createEjbJar();
		
		ssBean = factory.createEjbStatelessSessionComponent();
		ssBean.setName(calculateBeanName(implClass.getName()));
		ssBean.setImplementationClass(implClass);
		ssBean.setServiceEndpointClass(seiClass);
		ssBean.setTransactionType("Bean");
		ssBean.setHomeJndiName("ejb/" + ssBean.getName());
		
		WebserviceEndpoint wsEndpoint = factory.createWebserviceEndpoint();
		wsEndpoint.setEndpointAddressURI(endpointAddressURI);
		wsEndpoint.setPortComponentName(portComponentName);
		ssBean.setWebserviceEndpoint(wsEndpoint);
		
		ejbJar.addModelElement(ssBean);
		
		return ejbJar;
	}
	
	/**
	 * Keeps only the text after the last dot and appends "WebService", so "com.acme.Echo" gives
	 * "EchoWebService"; a name with no dot is used whole.
	 */
	protected String calculateBeanName(String serviceImplClassName) {
		String[] parts = serviceImplClassName.split("\\.");
		
		return parts[parts.length-1] + "WebService";
	}

	public String getLatestAddedEJBName() {
		return ssBean.getName();
	}
}
