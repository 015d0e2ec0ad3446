/*
 * Generates a WSDL document from a Java service endpoint interface. validate() must run first: it
 * loads the named class through a class loader that can be extended with the configured classpath,
 * checks that the class is an interface extending java.rmi.Remote, and stores it in
 * loadedSEIClass. execute() then fills a WSDLConfigData with the target namespace, location, port
 * type, binding and service names and the package-to-namespace mappings. The endpoint reader
 * parses the loaded class into a WSDLDefinition, which is written to the output file. The name
 * getters derive their defaults from inputSEIName, so it must be set before execute().
 */
package com.obnefen.eas.toolcommands.webservices;

import com.obnefen.eas.api.tools.WebservicesCreateWSDLCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.jaxrpc.metamodel.builder.DefaultServiceEndpointInterfaceReader;
import com.obnefen.jaxrpc.metamodel.builder.ServiceEndpointInterfaceReader;
import com.obnefen.jaxrpc.metamodel.builder.WSDLConfigData;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.wsdl.Generator;
import com.obnefen.jaxrpc.wsdl.fromjava.generator.WSDL4JWriter;
import com.obnefen.util.dir.DirHandleClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

public class WebservicesCreateWSDLCommandImpl extends AbstractManagementCommand
		implements WebservicesCreateWSDLCommand {

	/**
	 * Package-to-namespace pairs added through addPkg2NsMapping. A second mapping for the same
	 * package replaces the first, and execute() copies every entry into the WSDL configuration.
	 */
	protected Map pkg2NsMap = new HashMap();
	private String classpath;
	private String inputSEIName;
	private File outputWSDLFile;
	private String targetNamespace;
	/**
	 * Set only by validate() once the class has loaded. It stays null until then, and execute()
	 * hands it to the endpoint reader.
	 */
	protected Class loadedSEIClass;
	protected String location;
	protected boolean isServiceInterface = false;
	protected String portTypeName;
	protected String bindingName;
	protected String serviceName;
	/**
	 * java.rmi.Remote, looked up lazily and shared by all instances. It is filled by the first
	 * validate() call that reaches the Remote check.
	 */
	static Class remoteInterfaceClass;

	/**
	 * @return Returns the classpath.
	 */
	public String getClasspath() {
		return this.classpath;
	}

	/**
	 * @return Returns the loadedSEIClass.
	 */
	public Class getLoadedSEIClass() {
		return this.loadedSEIClass;
	}

	/**
	 * @return Returns the outputWSDLFile.
	 */
	public File getOutputWSDLFile() {
		return this.outputWSDLFile;
	}

	/**
	 * @return Returns the pkg2NsMap.
	 */
	public Map getPkg2NsMap() {
		return this.pkg2NsMap;
	}

	/**
	 * @return Returns the targetNamespace.
	 */
	public String getTargetNamespace() {
		// Provide a default targetNamespace in case it has not been set.
		if (this.targetNamespace == null)
			return "urn:targetNamespace";
		return this.targetNamespace;
	}

	/**
	 * @return Returns the location.
	 */
	public String getLocation() {
		// When no location is set, the WSDL gets a fixed placeholder address rather than null.
		if (this.location == null)
			return "REPLACE_WITH_ACTUAL_URL";
		return location;
	}

	/**
	 * @param location
	 *            The location to set.
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	public void setBindingName(String bindingName) {
		this.bindingName = bindingName;
	}

	public void setPortTypeName(String portTypeName) {
		this.portTypeName = portTypeName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		// The default is derived once and stored in the field, so later calls return it even if
		// inputSEIName changes. For example, com.acme.Quote gives lastDot 8 and QuoteService; a
		// name with no dot gives lastDot -1, so the whole name is kept.
		if (this.serviceName == null) {
			int lastDot = this.inputSEIName.lastIndexOf(".");
			this.serviceName = this.inputSEIName.substring(lastDot + 1)
					+ "Service";
		}
		return this.serviceName;
	}

	public String getPortTypeName() {
		// Same derivation without a suffix: com.acme.Quote gives the port type Quote.
		if (this.portTypeName == null) {
			int lastDot = this.inputSEIName.lastIndexOf(".");
			this.portTypeName = this.inputSEIName.substring(lastDot + 1);
		}
		return this.portTypeName;
	}

	public String getBindingName() {
		// com.acme.Quote gives QuoteBinding; as with the other name getters, the result is cached
		// in the field.
		if (this.bindingName == null) {
			int lastDot = this.inputSEIName.lastIndexOf(".");
			this.bindingName = this.inputSEIName.substring(lastDot + 1)
					+ "Binding";
		}
		return this.bindingName;
	}

	// Interface methods

	public void execute() throws Exception {
		// Every exception, including I/O errors from the writer, is printed and rethrown, so
		// execute() does not return normally when no WSDL is written.
		try {
			WSDLConfigData wsdlConfigData = new WSDLConfigData();
			// Built our package to namespace mappings
			WSDLDefinition definition = null;
			if (!this.isServiceInterface) {

				ServiceEndpointInterfaceReader seir = new DefaultServiceEndpointInterfaceReader();
				// The port type and service names are qualified with the same target namespace,
				// which falls back to its default when unset. The binding name is passed as a
				// plain string.
				wsdlConfigData.setTargetNamespace(this.getTargetNamespace());
				wsdlConfigData.setLocation(this.getLocation());
				wsdlConfigData.setPortTypeName(new QName(
						this.getTargetNamespace(), this.getPortTypeName()));
				wsdlConfigData.setBindingName(this.getBindingName());
				wsdlConfigData.setServiceName(new QName(this
						.getTargetNamespace(), this.getServiceName()));

				// HashMap iteration order is unspecified, so the mappings reach the configuration
				// in no fixed order.
				Iterator iter = this.pkg2NsMap.keySet().iterator();
				while (iter.hasNext()) {
					String pkg = (String) iter.next();
					String ns = (String) this.pkg2NsMap.get(pkg);
					wsdlConfigData.addPkg2NSMapping(pkg, ns);
				}
				definition = seir.parseClass(this.getLoadedSEIClass(),
						wsdlConfigData);
			}
			Generator wsdlWriter = new WSDL4JWriter(definition, this.getOutputWSDLFile());
			wsdlWriter.generate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public boolean requiresManagementEJB() {
		return false;
	}

	public void addPkg2NsMapping(String _package, String namespaceURI) {
		this.pkg2NsMap.put(_package, namespaceURI);
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public void setInputSEIName(String inputSEIName) {
		this.inputSEIName = inputSEIName;
	}

	public void setOutputWSDLFile(File outputWSDLFile) {
		this.outputWSDLFile = outputWSDLFile;
	}

	public void setTargetNamespace(String tns) {
		this.targetNamespace = tns;
	}

	public boolean validate() {
		DirHandleClassLoader cl = new DirHandleClassLoader(Thread
				.currentThread().getContextClassLoader());
		// The working directory is added only together with an explicit classpath. With no
		// classpath, nothing is appended to the loader.
		if (this.getClasspath() != null) {
			cl.appendClasspath(this.getClasspath());
			// Also add current directory
			cl.appendClasspath(System.getProperty("user.dir"));
		}
		try {
			// With initialize set to true, the interface's static initializers run during loading.
			// A missing class is logged and reported as a failed validation.
			this.loadedSEIClass = Class.forName(inputSEIName, true, cl);
		} catch (ClassNotFoundException e) {
			this.getManagementCommandLog().info(
					"Could not load specified service endpoint interface: "
							+ this.inputSEIName);
			return false;
		}

		if (!this.loadedSEIClass.isInterface()) {
			this.getManagementCommandLog().info(
					"Specified service endpoint interface: " + this.inputSEIName
							+ " is not an interface");
			return false;
		}
		// java.rmi.Remote is resolved once and kept in the static field. If it cannot be found,
		// the ClassNotFoundException is turned into a NoClassDefFoundError.
		Class remoteClass = WebservicesCreateWSDLCommandImpl.remoteInterfaceClass;
		if (remoteClass == null) {
			try {
				remoteInterfaceClass = remoteClass = Class
						.forName("java.rmi.Remote");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		// isAssignableFrom accepts Remote itself and any interface that extends it, directly or
		// indirectly.
		if (!remoteClass.isAssignableFrom(this.loadedSEIClass)) {
			this.getManagementCommandLog()
					.info("Specified service endpoint interface is not valid since it does not extend java.rmi.Remote");
			return false;
		}
		return true;
	}
}
