/*
 * Gives an XAResourceWrapper the OnePhaseXAResource type, passing resource and manager unchanged
 * to XAResourceWrapper.
 */
package com.obnefen.eas.jdbcpool;

import com.obnefen.eas.api.resource.OnePhaseXAResource;

import javax.transaction.xa.XAResource;

public class OnePhaseXAResourceWrapper extends XAResourceWrapper implements OnePhaseXAResource {
  OnePhaseXAResourceWrapper(XAResource resource, Object manager) {
    super(resource, manager);
  }
}
