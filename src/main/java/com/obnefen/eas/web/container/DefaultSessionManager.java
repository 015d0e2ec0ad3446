/*
 * Keeps the application's sessions in the inherited id2session map. When the web application uses
 * persistent sessions, it restores them at init from one serialized file per session id and writes
 * them back at shutdown. lookupSession finds or creates a DefaultHttpSession under the map's lock
 * and then calls beforeInvocation on it.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.impl.AbstractJ2EEModule;
import com.obnefen.eas.api.metamodel.impl.AbstractModelElement;
import com.obnefen.eas.api.metamodel.impl.DefaultWebApplication;
import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * HttpSession registry used to keep track of active http sessions. Sessions
 * can be stored to and loaded from disk if the web application uses
 * persistent sessions; fail-over is not supported.
 * 
 */
public class DefaultSessionManager extends AbstractSessionManager {

    private static final Category log = Category
	    .getInstance(DefaultSessionManager.class);

    // =============================================================
    // Constants
    // =============================================================

    static final String SESSION_STATE_DIR = "sessionstate";

    // =============================================================
    // Initialization and shutdown
    // =============================================================

    DefaultSessionManager(EasWebApplication webApp) {
	super(webApp);
    }

    // ==================================================

    /** {@inheritDoc} */
    public void init() {
	super.init();

	if (((DefaultWebApplication) super.webApp).isPersistentSessions())
	    loadSessionState();
    }

    public void shutdown() {
	if (((DefaultWebApplication) super.webApp).isPersistentSessions()) {
	    // cleanupSessions gets false when sessions are to be stored and true otherwise;
	    // storeSessionState then writes whatever id2session still holds.
	    cleanupSessions(false);
	    storeSessionState();
	} else {
	    cleanupSessions(true);
	}
	super.shutdown();
    }

    /** Load session states */
    protected void loadSessionState() {

	// The whole load runs under the map's lock, so no lookup sees a partly filled registry.
	synchronized (super.id2session) {
	    try {
		// A missing directory or any unreadable file throws into the outer catch, which logs at
		// debug level and skips the remaining files; sessions read before the failure stay in the
		// map.
		DirHandle dir = ((AbstractJ2EEModule) super.webApp)
			.getApplicationRootDir().openDir(SESSION_STATE_DIR);
		if (dir != null) {
		    String[] sessionFiles = dir.list();
		    for (int i = 0; i < sessionFiles.length; i++) {
			// Each file name is used as the session id, matching the names storeSessionState
			// writes.
			String id = sessionFiles[i];
			InputStream in = null;
			try {
			    in = dir.openFile(id).getInputStream();
			    ObjectInputStream ois = new ObjectInputStream(in);
			    ObnefenHttpSession session = (ObnefenHttpSession) ois
				    .readObject();
			    // Deserialized sessions are reattached to this application before they are
			    // registered.
			    session.setWebApp(super.webApp);
			    super.id2session.put(id, session);
			} finally {
			    if (in != null) {
				try {
				    in.close();
				} catch (IOException e) {
				    // do nothing
				}
			    }
			}
		    }
		}
	    } catch (Exception e) {
		log.debug(new StringBuffer(
			"Failed to read session state for webapp ").append(
			((AbstractModelElement) super.webApp).getName())
			.toString());
	    }
	}
    }

    /** Store session states */
    protected void storeSessionState() {
	synchronized (super.id2session) {
	    Map.Entry[] entries = new Map.Entry[super.id2session.size()];
	    super.id2session.entrySet().toArray(entries);
	    File sessionStateDir = null;
	    try {
		sessionStateDir = ((AbstractJ2EEModule) super.webApp)
			.getApplicationRootDir().createDir(SESSION_STATE_DIR)
			.getFile();
	    } catch (IOException e) {
		log.error("Failed to create session state directory");
		// If the directory cannot be created, nothing is written and the method returns after
		// logging.
		return;
	    }
	    for (int i = 0; i < entries.length; i++) {
		String id = (String) entries[i].getKey();
		ObnefenHttpSession session = (ObnefenHttpSession) entries[i]
			.getValue();
		// One file per session, named by its id: for example, id "abc" goes to sessionstate/abc. A
		// failed write is logged and the loop moves on to the next session.
		File f = new File(sessionStateDir, id);
		ObjectOutputStream out = null;
		try {
		    out = new ObjectOutputStream(
			    new FileOutputStream(f));
		    out.writeObject(session);
		} catch (IOException ex) {
		    log.warn(new StringBuffer(
			    "Failed to store session state for session \"")
			    .append(id).append("\"").toString(), ex);
		} finally {
		    if (out != null) {
			try {
			    out.close();
			} catch (IOException e) {
			    // do nothing
			}
		    }
		}
	    }
	}
    }

    // ==================================================
    // Public methods
    // ==================================================

    public ObnefenHttpSession lookupSession(String id, boolean create,
	    HttpServletRequest req, HttpServletResponse resp) {

	ObnefenHttpSession result = null;

	synchronized (super.id2session) {
	    result = (ObnefenHttpSession) super.id2session.get(id);

	    if (result != null) {
		result.updateAccessTime();
	    }

	    // A session is created only when create is true and none exists; an existing session gets
	    // its access time refreshed, a new one does not.
	    if (create == true && result == null) {
		result = new DefaultHttpSession(this, id, super.webApp);
		super.id2session.put(id, result);
	    }
	}

	// beforeInvocation runs outside the lock; when create is false and no session exists, null is
	// returned.
	if (result != null) {
	    result.beforeInvocation(req, resp);
	}

	return result;
    }
}
