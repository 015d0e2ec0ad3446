package com.obnefen.eas.api.metamodel;

/**
 * Implemented by the Model class that JavaDumpVisitor writes: load() rebuilds the dumped model
 * through the MetaModelFactory given to its constructor.
 */
public interface ModelDump {
	Namespace load() throws Exception;
}
