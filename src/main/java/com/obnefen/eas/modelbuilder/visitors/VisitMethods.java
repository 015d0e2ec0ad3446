/*
 * Lets a caller hand a visitor the Namespace at the model's top.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.Namespace;

public interface VisitMethods {

  public void setTop(Namespace top);

}
