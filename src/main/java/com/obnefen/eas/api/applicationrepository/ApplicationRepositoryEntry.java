package com.obnefen.eas.api.applicationrepository;

import java.io.Serializable;

/**
 * One application held by the application repository, as its list operations return it.
 */
public interface ApplicationRepositoryEntry extends Serializable {
}
