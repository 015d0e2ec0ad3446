/*
 * Carries the shared state a TypeMapper needs for one mapping call: the emitter that collects
 * generated classes, the namespace-to-package map, the type repository, the Java/WSDL mapping, the
 * QName being mapped and the TypesMapper to call back into. TypesMapper.createMapperContext fills
 * every field before a mapper sees it. The class itself only stores and returns these values.
 */
package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;

import java.util.Map;

import javax.xml.namespace.QName;

public class MapperContext {
	protected Emitter emitter;
	
	protected Map namespace2Package;
	
	protected WSDLDefinition metamodelRoot;

	protected String targetNamespace;

	/**
	 * The QName whose declaration is being mapped; each decode step in TypesMapper builds its own
	 * context with this set.
	 */
	protected QName typeQName;
	
    protected TypeRepository typeRepository;
	
	protected boolean lookupJavaTypes;
	
	protected JavaWSDLMapping javaWSDLMapping;
	
	/**
	 * The TypesMapper that built this context; SimpleTypeMapper calls its decodeType and
	 * decodeElement to resolve a restriction base, so a context without it cannot map that case.
	 */
	protected TypesMapper typesMapper;
	
	public Emitter getEmitter() {
		return emitter;
	}
	
	public void setEmitter(Emitter emitter) {
		this.emitter = emitter;
	}
	
	public WSDLDefinition getMetamodelRoot() {
		return metamodelRoot;
	}
	
	public void setMetamodelRoot(WSDLDefinition wsdlMetamodelRoot) {
		this.metamodelRoot = wsdlMetamodelRoot;
	}

	public Map getNamespace2Package() {
		return namespace2Package;
	}

	public void setNamespace2Package(Map namespace2Package) {
		this.namespace2Package = namespace2Package;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public boolean isLookupJavaTypes() {
		return lookupJavaTypes;
	}
	
	public void setLookupJavaTypes(boolean lookupJavaTypes) {
		this.lookupJavaTypes = lookupJavaTypes;
	}

	public QName getTypeQName() {
		return typeQName;
	}

	public void setTypeQName(QName typeQName) {
		this.typeQName = typeQName;
	}

	public TypeRepository getTypeRepository() {
		return typeRepository;
	}

	public void setTypeRepository(TypeRepository typeRepository) {
		this.typeRepository = typeRepository;
	}

	public JavaWSDLMapping getJavaWSDLMapping() {
		return javaWSDLMapping;
	}

	public void setJavaWSDLMapping(JavaWSDLMapping javaWSDLMapping) {
		this.javaWSDLMapping = javaWSDLMapping;
	}

	public TypesMapper getTypesMapper() {
		return typesMapper;
	}

	public void setTypesMapper(TypesMapper typesMapper) {
		this.typesMapper = typesMapper;
	}
	
	
}
