/*
 * Builds the runtime metamodel for a web service or a web service reference from its WSDL file and
 * Java-to-WSDL mapping. The public entry points find the WSDL through a Locator, read it with a
 * WSDL4JReader, and pass the result to the protected overload. That overload builds a
 * namespace-to-package map and runs two generators into one shared emitter before emitting.
 * Callers get back the same WSDLDefinition they passed in, or null when there is no WSDL or
 * generation fails.
 */
package com.obnefen.jaxrpc.metamodel.builder;

import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.PackageMapping;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.util.locator.DirHandleLocator;
import com.obnefen.jaxrpc.util.locator.FileLocator;
import com.obnefen.jaxrpc.util.locator.HTTPCacheLocator;
import com.obnefen.jaxrpc.util.locator.Locator;
import com.obnefen.jaxrpc.wsdl.Generator;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.RuntimeModelEmitter;
import com.obnefen.jaxrpc.wsdl.tojava.generator.ServiceEndpointInterfaceWriter;
import com.obnefen.jaxrpc.wsdl.tojava.generator.ServiceInterfaceWriter;
import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

public class RunTimeModelBuilder {
    /**
     * Set once in the static initializer, from the class object resolved there.
     */
    private static final Category log;
    /**
     * Caches the class object that the static initializer resolves by name.
     */
    static Class runTimeModelBuilderClass = null;

    public RunTimeModelBuilder() {
    }

    /**
     * Reads the WSDL only from the module's root directory, with no override handling. It passes a
     * null reference, so the service interface writer is built without one.
     */
    public static WSDLDefinition createRuntimeModel(WebService ws) {
        DirHandle archiveDirHandle = ws.getParentJ2EEModule().getRootDir();
        String wsdlFileURI = ws.getWSDLFile();
        if (wsdlFileURI == null) {
            return null;
        } else {
            JavaWSDLMapping javaWSDLMapping = ws.getJavaWSDLMapping();
            Locator locator = new DirHandleLocator(archiveDirHandle, wsdlFileURI);
            WSDLReader wsdlReader = new WSDL4JReader();
            WSDLDefinition wsdlDefinition = wsdlReader.readFile(locator);
            return createRuntimeModel(wsdlDefinition, (WebServiceReference)null, javaWSDLMapping);
        }
    }

    public static WSDLDefinition createRuntimeModel(WebServiceReference wsr) {
        WSDLDefinition wsdlDefinition = null;
        J2EEModule j2eeModule = wsr.getParentJ2EEModule();
        if (log.isDebugEnabled()) {
            log.debug("J2EEModule type: " + j2eeModule.getClass().getName() + " - name: " + j2eeModule.getName());
        }

        DirHandle archiveDirHandle = j2eeModule.getRootDir();
        if (log.isDebugEnabled()) {
            log.debug("ArchiveDirHandle: " + archiveDirHandle);
        }

        // A missing root directory is only logged; the method still goes on to build locators with
        // the null handle.
        if (archiveDirHandle == null && log.isDebugEnabled()) {
            log.debug("archiveDirHandle was null for: " + wsr);
        }

        String wsdlFileURI = wsr.getWSDLFile();
        if (wsdlFileURI == null) {
            return null;
        } else {
            WSDLReader wsdlReader = new WSDL4JReader();
            String wsdlOverrideURI = wsr.getWsdlOverride();
            Locator locator;
            // An empty override counts as no override. For "http:" and "https:" URIs, an
            // HTTPCacheLocator rooted at the application root is used; for "file:" URIs, the
            // prefix is stripped, so "file:/tmp/a.wsdl" gives File "/tmp/a.wsdl". Any other scheme
            // leaves the definition null.
            if (wsdlOverrideURI != null && wsdlOverrideURI.length() != 0) {
                if (!wsdlOverrideURI.startsWith("http:") && !wsdlOverrideURI.startsWith("https:")) {
                    if (wsdlOverrideURI.startsWith("file:")) {
                        File file = new File(wsdlOverrideURI.substring("file:".length()));
                        locator = new FileLocator(file);
                        if (locator.baseInputSourceExists()) {
                            wsdlDefinition = readOverride(wsdlReader, locator);
                        }
                    }
                } else {
                    DirHandle applicationRootDirHandle = j2eeModule.getApplicationRootDir();
                    locator = new HTTPCacheLocator(applicationRootDirHandle, wsdlOverrideURI);
                    if (locator.baseInputSourceExists()) {
                        wsdlDefinition = readOverride(wsdlReader, locator);
                    }
                }

                // Reached when the override scheme is unsupported, its source is missing, or
                // reading it threw; the archive WSDL is then read with no existence check.
                if (wsdlDefinition == null) {
                    log.warn("Could not make MetaModel from overwritten WSDL file: " + wsdlOverrideURI + ", trying WSDL file in archive instead");
                    locator = new DirHandleLocator(archiveDirHandle, wsdlFileURI);
                    wsdlDefinition = wsdlReader.readFile(locator);
                }
            } else {
                // Without an override, a missing archive WSDL leaves the definition null, and only
                // the mapping file drives generation.
                locator = new DirHandleLocator(archiveDirHandle, wsdlFileURI);
                if (locator.baseInputSourceExists()) {
                    wsdlDefinition = wsdlReader.readFile(locator);
                }
            }

            wsr.getJavaWSDLMapping();
            return createRuntimeModel(wsdlDefinition, wsr, wsr.getJavaWSDLMapping());
        }
    }

    /**
     * An override that cannot be read gives null, so the caller falls back to the archive WSDL.
     */
    private static WSDLDefinition readOverride(WSDLReader wsdlReader, Locator locator) {
        try {
            return wsdlReader.readFile(locator);
        } catch (RuntimeException e) {
            log.warn("Could not read overwritten WSDL file: " + locator.getBaseURI(), e);
            return null;
        }
    }

    /**
     * With no WSDL and no mapping, the reference's service interface implementation is set to the
     * generic client service class and null is returned.
     */
    protected static WSDLDefinition createRuntimeModel(WSDLDefinition aWSDLFile, WebServiceReference wsr, JavaWSDLMapping aMappingFile) {
        if (aMappingFile == null && aWSDLFile == null) {
            if (wsr != null) {
                wsr.setServiceInterfaceImpl("com.obnefen.jaxrpc.client.WSService");
            }

            return null;
        } else {
            try {
                Emitter metaModelEmitter = new RuntimeModelEmitter();
                Map ns2PkgMap = new HashMap();
                if (aMappingFile != null) {
                    PackageMapping[] pkgMappingList = aMappingFile.getPackageMappings();

                    // The first mapping for a namespace wins; for example, mappings (urn:x → a)
                    // then (urn:x → b) put "a" in the map.
                    for(int i = 0; i < pkgMappingList.length; ++i) {
                        String namespaceURI = pkgMappingList[i].getNamespaceURI();
                        String packageName = pkgMappingList[i].getPackageType();
                        if (!ns2PkgMap.containsKey(namespaceURI)) {
                            ns2PkgMap.put(namespaceURI, packageName);
                        }
                    }
                }

                // Both data layer factories feed the same emitter. The endpoint interface writer
                // runs first, then the service interface writer, and emit() runs only after both
                // have generated.
                DataLayerFactory dataLayerFactory = DataLayerFactory.getDataLayerFactoryForSEI(aWSDLFile, aMappingFile, ns2PkgMap, metaModelEmitter);
                Generator gen = new ServiceEndpointInterfaceWriter(metaModelEmitter, dataLayerFactory);
                gen.generate();
                dataLayerFactory = DataLayerFactory.getDataLayerFactoryForServiceInterface(aWSDLFile, aMappingFile, ns2PkgMap, metaModelEmitter);
                if (wsr != null) {
                    gen = new ServiceInterfaceWriter(metaModelEmitter, dataLayerFactory, true, wsr);
                } else {
                    gen = new ServiceInterfaceWriter(metaModelEmitter, dataLayerFactory, true);
                }

                gen.generate();
                metaModelEmitter.emit();
                // This may be null when only a mapping file was supplied.
                return aWSDLFile;
            } catch (Exception e) {
                log.error("Could not create runtime model for WSDL definition: " + aWSDLFile, e);
                return null;
            }
        }
    }

    static {
        // Resolves this class by name, turns a lookup failure into NoClassDefFoundError, and uses
        // the result as the logging category.
        Class builderClass = runTimeModelBuilderClass;
        if (builderClass == null) {
            try {
                builderClass = runTimeModelBuilderClass = Class.forName("com.obnefen.jaxrpc.metamodel.builder.RunTimeModelBuilder");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        log = Category.getInstance(builderClass);
    }
}
