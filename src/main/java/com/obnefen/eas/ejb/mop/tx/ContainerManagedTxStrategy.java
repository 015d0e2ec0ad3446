/*
 * Common base for the container-run strategies; it adds nothing to AbstractTxStrategy.
 */
package com.obnefen.eas.ejb.mop.tx;

public abstract class ContainerManagedTxStrategy extends AbstractTxStrategy
{

    public ContainerManagedTxStrategy(ContainerManagedTxController ctrl)
    {
        super(ctrl);
    }

}
