/*
 * Turns a map of Java package names to namespace URIs into a JAX-RPC mapping metamodel and
 * attaches it to the given web service info. Each map entry becomes one package mapping, added in
 * the map's iteration order, and an empty map still attaches a mapping with no entries.
 */
package com.obnefen.eas.modelbuilder.wstools;

import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.PackageMapping;
import com.obnefen.eas.api.metamodel.WebServiceInfo;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;

import java.util.Iterator;
import java.util.Map;

public class MappingGenTool {

	protected MetaModelFactory factory;
	
	public MappingGenTool() {
		factory = new DefaultMetaModelFactory();
	}
	
	public void makeNewMetaModel(WebServiceInfo parent, Map pkg2NsMap) {
		JavaWSDLMapping javaWSDLMapping = factory.createJavaWSDLMapping();
		
		Iterator iter = pkg2NsMap.keySet().iterator();
		while (iter.hasNext()) {
			// Keys and values must both be strings, or these casts throw ClassCastException.
			String pkg = (String) iter.next();
			String ns = (String) pkg2NsMap.get(pkg);
			
			PackageMapping pkgMapping = factory.createPackageMapping();
			pkgMapping.setPackageType(pkg);
			pkgMapping.setNamespaceURI(ns);
			javaWSDLMapping.addPackageMapping(pkgMapping);
		}
		parent.setJavaWSDLMapping(javaWSDLMapping);
	}
}
