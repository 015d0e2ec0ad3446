/*
 * Resolves EL function calls of the form prefix:name to reflected Methods, using a map from
 * namespace prefix to the library info built for that prefix. The prefix selects the library info,
 * and its underlying TagLibrary is then searched for a TagFunction of that name. An unknown prefix
 * or function name is logged and yields null.
 */
package com.obnefen.eas.jspc;

import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.TagFunction;
import com.obnefen.eas.api.metamodel.TagLibrary;

import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.jsp.el.FunctionMapper;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import org.apache.log4j.Category;

/** A function mapper that looks up a function name in a map
 *  of TagLibraryInfo objects.
 *  @see javax.servlet.jsp.el.FunctionMapper
 */
public class TaglibFunctionMapper implements FunctionMapper {
	
	private static final Category log = Category.getInstance(TaglibFunctionMapper.class);

	/**
	 * Keys are namespace prefixes. Values must be TagLibraryInfoImpl instances, because
	 * resolveFunction casts to that class.
	 */
	Map tagLibs;
	
	TaglibFunctionMapper(Map tagLibs) {
		this.tagLibs = tagLibs;
	}
	
	public Method resolveFunction(String nameSpace, String funcName) {
		TagLibraryInfo tagLibInfo = (TagLibraryInfo) tagLibs.get(nameSpace);
		if (tagLibInfo == null) {
			log.error("Unknown namespace in invocation of function " + nameSpace + ":" + funcName);
			return null;
		}
		TagLibrary tagLib = ((TagLibraryInfoImpl) tagLibInfo).getTagLibrary();
		TagFunction func = 
            (TagFunction) tagLib.selectModelElement(new NameTypePredicate(funcName, TagFunction.class));
        if (func == null) {
        	log.error("Undefined tag function: " + nameSpace + ":" + funcName);
        	return null;
        }
		return func.getMethod();
	}

}
