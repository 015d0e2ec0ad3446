package com.obnefen.eas.api.cluster;

/**
 * Picks the profile a call on a clustered object goes to. The class is named in the object's IOR
 * (TAG_CALL_ROUTER) and made by the client ORB; the answer must be one of the profiles given.
 * info is the server of the caller's transaction, or null.
 */
public interface CallRouter {
	CallProfile selectProfile(String operation, CallProfile[] profiles, ServerInfo info);
}
