/*
 * Holds the EjbID of the bean this stub refers to.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbID;

public class AbstractLocalStub {

    public EjbID ejbid;
}
