package com.obnefen.eas.api.resource;

import javax.transaction.xa.XAResource;

/**
 * <p>Marker interface to distinguish one-phase capable XA resources.</p>
 */
public interface OnePhaseXAResource extends XAResource
{
}
