package com.obnefen.eas.ejb.metamodel;

/**
 * Marker for operations invoked on a bean instance rather than on its home.
 */
public interface MOPEjbInstanceOperation extends MOPEjbOperation {}
