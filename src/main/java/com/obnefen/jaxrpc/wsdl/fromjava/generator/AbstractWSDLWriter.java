/*
 * Base for WSDL generators: it holds the metamodel definition to write and the target file, which
 * subclasses read in generate(). Both are plain fields set without checks, so callers must set
 * them before generate().
 */
package com.obnefen.jaxrpc.wsdl.fromjava.generator;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.wsdl.Generator;

import java.io.File;
import java.io.IOException;

public abstract class AbstractWSDLWriter implements Generator
{
  protected File outputFile;
  protected WSDLDefinition definition;

  public File getOutputFile()
  {
    return this.outputFile;
  }

  public void setOutputFile(File outputFile) {
    this.outputFile = outputFile;
  }

  public WSDLDefinition getDefinition() {
    return this.definition;
  }

  public void setDefinition(WSDLDefinition definition) {
    this.definition = definition;
  }

  public abstract void generate()
    throws IOException;
}
