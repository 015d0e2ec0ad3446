package com.obnefen.jaxrpc.wsdl.javatypes.helpers;

import com.obnefen.jaxrpc.wsdl.javatypes.Interface;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class to produce an Servlet Impl of a given SEI. The class has non specific
 * Servlet methods implements. This means that you have to extend the Stub and
 * add the rest of the methods before you run it in a container.
 * 
 */
public class SEIServletStubImpl extends AbstractSEIStubImpl {

  public SEIServletStubImpl(String name, String _package, Interface sei) {
    super(name, _package, sei);
  }

  public SEIServletStubImpl(String name, Interface sei) {
    super(name, sei);
  }

  /**
   * Implements only the SEI, with no container interface.
   */
  protected void addImplements(Interface sei) {
    // add super interfaces
    List implList = new ArrayList();
    implList.add(sei);
    setImplements(implList);
  }

  /**
   * Left empty on purpose: no servlet methods are generated, so a subclass has to supply them.
   */
  protected void addSpecificMethods(Interface sei) {
  }
}
