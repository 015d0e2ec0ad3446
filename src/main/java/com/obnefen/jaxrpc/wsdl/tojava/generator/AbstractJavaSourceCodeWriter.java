/*
 * Base for Generator implementations that build type models and hand them to the Emitter given at
 * construction; subclasses implement generate().
 */
package com.obnefen.jaxrpc.wsdl.tojava.generator;

import com.obnefen.jaxrpc.wsdl.Generator;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;

import java.io.IOException;

public abstract class AbstractJavaSourceCodeWriter implements Generator {
	protected Emitter emitter;

	public AbstractJavaSourceCodeWriter(Emitter emitter) {
		this.emitter = emitter;
	}

	public abstract void generate() throws IOException;
}
