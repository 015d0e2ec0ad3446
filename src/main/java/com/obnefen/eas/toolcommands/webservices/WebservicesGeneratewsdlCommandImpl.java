/*
 * Walks the metamodel of an ear, web or ejb archive, as chosen by topNodeType, and hands each web
 * service to generate. generate runs one WebservicesCreateWSDLCommandImpl per port component.
 * setMetaModelTopNode, setTopNodeType and setWsdlOutputDir must be called before execute, and
 * validate checks all three. An ear is visited web applications first, then EJB jars. Each call
 * passes the owning module so that getPath can resolve the port's address.
 */
package com.obnefen.eas.toolcommands.webservices;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.J2EEComponentReference;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.ServletReference;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;
import com.obnefen.eas.api.tools.WebservicesGeneratewsdlCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.util.dir.DirHandle;

import java.io.File;

/**
 * Writes a WSDL file for every port component of the archive's web services, made from the
 * port's service endpoint interface as WebservicesCreateWSDLCommandImpl makes it, into the WSDL
 * output directory (<PortType>.wsdl). A servlet port's address is
 * http://<host>:<port>/<context root>/<url pattern>, an EJB port's
 * http://<host>:<port>/<endpoint-address-uri> (localhost and 8080 unless given).
 */
public class WebservicesGeneratewsdlCommandImpl extends AbstractManagementCommand
		implements WebservicesGeneratewsdlCommand {

	/**
	 * execute casts this to EnterpriseArchive, WebApplication or EjbJar according to topNodeType,
	 * so the node and the type must agree.
	 */
	private Namespace topMetaModelElement;
	private String topNodeType;
	private DirHandle dirHandleArchive;
	private String wsdlOutputDir;
	/**
	 * Host and port are kept as strings and pasted into the address unchanged.
	 */
	private String host = "localhost";
	private String port = "8080";

	public void execute() throws Exception {
		// Creates the output directory and any missing parents before any WSDL file is written.
		new File(this.wsdlOutputDir).mkdirs();
		// A topNodeType other than ear, web or ejb matches no branch, and execute writes nothing.
		if ("ear".equals(topNodeType)) {
			EnterpriseArchive ear = (EnterpriseArchive) topMetaModelElement;
			WebApplication[] webApps = ear.getWebApplications();
			for (int i = 0; webApps != null && i < webApps.length; i++) {
				// Web modules pass a null EjbJar, so getPath tries only servlet links for their
				// ports; EJB jars below do the reverse.
				generate(webApps[i].getWebServices(), webApps[i], null);
			}
			EjbJar[] ejbJars = ear.getEjbJars();
			for (int i = 0; ejbJars != null && i < ejbJars.length; i++) {
				generate(ejbJars[i].getWebServices(), null, ejbJars[i]);
			}
		} else if ("web".equals(topNodeType)) {
			WebApplication webApp = (WebApplication) topMetaModelElement;
			generate(webApp.getWebServices(), webApp, null);
		} else if ("ejb".equals(topNodeType)) {
			EjbJar ejbJar = (EjbJar) topMetaModelElement;
			generate(ejbJar.getWebServices(), null, ejbJar);
		}
	}

	protected void generate(WebService[] webServices, WebApplication webApp, EjbJar ejbJar)
			throws Exception {
		for (int i = 0; webServices != null && i < webServices.length; i++) {
			PortComponent[] ports = webServices[i].getPortComponents();
			// Unlike webServices, ports is indexed without a null check, so each web service must
			// return an array.
			for (int j = 0; j < ports.length; j++) {
				Class sei = ports[j].getServiceEndpointInterface();
				// A port whose interface could not be loaded is logged and skipped; the remaining
				// ports are still generated.
				if (sei == null) {
					this.commandLog.error("Service endpoint interface of port "
							+ ports[j].getName() + " could not be loaded");
					continue;
				}
				// A fresh generator for each port, given this command's log so that its messages
				// reach the same output.
				WebservicesCreateWSDLCommandImpl wsdlGen = new WebservicesCreateWSDLCommandImpl();
				wsdlGen.setManagementCommandLog(getManagementCommandLog());
				wsdlGen.setInputSEIName(sei.getName());
				wsdlGen.loadedSEIClass = sei;
				// The target namespace comes from the port's wsdl-port QName when it has one;
				// otherwise none is set here.
				if (ports[j].getWSDLPort() != null
						&& ports[j].getWSDLPort().getNamespaceURI() != null) {
					wsdlGen.setTargetNamespace(ports[j].getWSDLPort().getNamespaceURI());
				}
				String path = getPath(ports[j], webApp, ejbJar);
				if (path != null) {
					wsdlGen.setLocation("http://" + this.host + ":" + this.port
							+ (path.startsWith("/") ? "" : "/") + path);
				}
				// The file name comes from the generator's port type name, so two ports with the
				// same port type in one run get the same file name.
				wsdlGen.setOutputWSDLFile(new File(this.wsdlOutputDir, wsdlGen
						.getPortTypeName() + ".wsdl"));
				wsdlGen.execute();
			}
		}
	}

	/**
	 * The context root and url-pattern of the servlet the port links to, or the
	 * endpoint-address-uri of the bean it links to; null when there is none.
	 */
	protected String getPath(PortComponent port, WebApplication webApp, EjbJar ejbJar) {
		J2EEComponentReference ref = port.getServiceImplBeanRef();
		// The link kind must fit the module: EJB links are resolved only when an EjbJar is given,
		// servlet links only when a WebApplication is given.
		if (ejbJar != null && ref instanceof WebServiceEjbReference) {
			EjbComponent[] beans = ejbJar.getEjbComponents();
			for (int i = 0; i < beans.length; i++) {
				// The first bean whose name equals the ejb-link and that has a webservice endpoint
				// wins. A name match without an endpoint is passed over and the search goes on.
				if (beans[i].getName().equals(((WebServiceEjbReference) ref).getEjbLinkName())
						&& beans[i].getWebserviceEndpoint() != null) {
					return beans[i].getWebserviceEndpoint().getEndpointAddressURI();
				}
			}
		} else if (webApp != null && ref instanceof ServletReference) {
			ServletMapping[] mappings = webApp.getServletMappings();
			for (int i = 0; i < mappings.length; i++) {
				if (mappings[i].getName().equals(((ServletReference) ref).getServletName())) {
					String urlPattern = mappings[i].getURLPattern();
					// Example: context root /shop and url-pattern orders give /shop/orders. Only
					// the first mapping for the servlet is used.
					return webApp.getContextRoot()
							+ (urlPattern.startsWith("/") ? "" : "/") + urlPattern;
				}
			}
		}
		// No matching bean or mapping, or a link that does not fit the module, gives null, and the
		// WSDL then gets no location.
		return null;
	}

	public boolean validate() {
		if (this.topMetaModelElement == null) {
			this.commandLog.error("Internal error: topMetaModelElement not set");
			return false;
		} else if (this.topNodeType == null || this.topNodeType.length() == 0) {
			this.commandLog.error("Internal error: topNodeType not set");
			return false;
		} else if (this.wsdlOutputDir == null) {
			this.commandLog.error("No WSDL output directory given (-wsdloutputdir)");
			return false;
		}
		return true;
	}

	/**
	 * Returns false: execute makes no management calls.
	 */
	public boolean requiresManagementEJB() {
		return false;
	}

	public void setMetaModelTopNode(Namespace topNode) {
		this.topMetaModelElement = topNode;
	}

	public void setTopNodeType(String topNodeType) {
		this.topNodeType = topNodeType;
	}

	public void setArchive(DirHandle archive) {
		this.dirHandleArchive = archive;
	}

	public void setWsdlOutputDir(String wsdlOutputDir) {
		this.wsdlOutputDir = wsdlOutputDir;
	}

	public String getWsdlOutputDir() {
		return this.wsdlOutputDir;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
