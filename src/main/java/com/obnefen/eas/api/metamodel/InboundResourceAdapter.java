package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultInboundResourceAdapter.
 */
public interface InboundResourceAdapter extends Namespace {
	MessageListener[] getMessageListeners();
}
