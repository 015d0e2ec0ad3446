/*
 * Identifies an EJB invocation target by component, primary key and home flag, with a byte-array
 * form.
 */
package com.obnefen.eas.ejb.api;

import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;

public interface EjbID extends ObjectID
{
    public Object getPrimaryKey();
    public MOPEjbComponent getEjbComponent();
    public String getComponentName();
    public boolean isHomeID();

    public byte[] toByteArray();    
}
