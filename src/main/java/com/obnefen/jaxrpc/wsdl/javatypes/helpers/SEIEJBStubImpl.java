/*
 * Builds a stateless-style EJB stub class model for a service interface. It implements both the
 * interface and javax.ejb.SessionBean, and it adds the session bean lifecycle methods. The base
 * constructor calls these hooks before it copies the interface methods, so the lifecycle methods
 * come first in the class.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.helpers;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class to produce an EJB stub of a given SEI.
 * 
 */
public class SEIEJBStubImpl extends AbstractSEIStubImpl {

  public SEIEJBStubImpl(String name, String _package, Interface sei) {
    super(name, _package, sei);
  }

  public SEIEJBStubImpl(String name, Interface sei) {
    super(name, sei);
  }

  /**
   * Sets the implements list to exactly two entries, in this order: the service interface and then
   * SessionBean. Any earlier list is replaced.
   */
  protected void addImplements(Interface sei) {
    // add super interfaces
    Interface sessionBeanInterface = TypeFactory.createInterface("SessionBean",
        TypeFactory.createPackage("javax.ejb"));
    List implList = new ArrayList();
    implList.add(sei);
    implList.add(sessionBeanInterface);
    setImplements(implList);
  }

  /**
   * Adds five methods built from a name alone: ejbCreate, ejbActivate, ejbRemove, ejbPassivate and
   * setSessionContext. Of these, only setSessionContext is given a parameter.
   */
  protected void addSpecificMethods(Interface sei) {
    // add EJB specific methods
    Method ejbCreate = TypeFactory.createMethod("ejbCreate");
    this.addMethod(ejbCreate);

    Method ejbActivate = TypeFactory.createMethod("ejbActivate");
    this.addMethod(ejbActivate);

    Method ejbRemove = TypeFactory.createMethod("ejbRemove");
    this.addMethod(ejbRemove);

    Method ejbPassivate = TypeFactory.createMethod("ejbPassivate");
    this.addMethod(ejbPassivate);

    Method setSessionContext = TypeFactory.createMethod("setSessionContext");
    // SessionContext is described as a class type in javax.ejb, and null is passed for the third
    // factory argument.
    ClassType sessionContext = TypeFactory.createClassType("SessionContext", TypeFactory
        .createPackage("javax.ejb"), null);
    // The parameter is named "sc", so the generated signature reads
    // setSessionContext(SessionContext sc) in whatever form Parameter renders.
    Parameter sessionContextParam = TypeFactory.createParameter("sc", sessionContext);
    setSessionContext.addParameter(sessionContextParam);
    this.addMethod(setSessionContext);
  }
}
