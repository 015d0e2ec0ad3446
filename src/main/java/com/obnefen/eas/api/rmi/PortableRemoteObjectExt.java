/*
 * Keeps a per-thread stack of PortableRemoteObjectState objects, switching the thread's context
 * class loader on each new push and restoring it on the matching pop. When the stack is empty,
 * getState falls back to a default state from a delegate that init loads lazily by class name.
 * toStub acts on the calling thread's current state, and child threads start with a copy of their
 * parent's stack.
 */
package com.obnefen.eas.api.rmi;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;

import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.log4j.Category;
import org.omg.CORBA.ORB;

public class PortableRemoteObjectExt {

	private static final Category log = Category.getInstance(PortableRemoteObjectExt.class);
	
	private static PortableRemoteObjectExtDelegate delegate;
	
	/**
	 * Lazily creates the delegate named by the system property
	 * obnefen.rmi.PortableRemoteObjectExtClass. Once a delegate exists, the property is not read
	 * again.
	 */
	private static void init() {
		
		if(delegate != null) {
			return;
		}
		
		String delegateName = System.getProperty(
			"obnefen.rmi.PortableRemoteObjectExtClass",
			"com.obnefen.rmi.impl.PortableRemoteObjectExtImpl");
		
		Class clazz = null;
		try {
			// A ClassNotFoundException from the context class loader is swallowed and
			// Class.forName is tried; only the second failure is thrown.
			clazz = Thread.currentThread().getContextClassLoader().loadClass(delegateName);
		} catch(ClassNotFoundException e) {
		}
		
		if(clazz == null) {
			try {
				clazz = Class.forName(delegateName);
			} catch(ClassNotFoundException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		
		try {
			delegate = (PortableRemoteObjectExtDelegate)clazz.newInstance();
			
		} catch(InstantiationException ex) {
			throw new RuntimeException("internal problem: " + ex.getMessage());
			
		} catch(IllegalAccessException ex) {
			throw new RuntimeException("internal problem: " + ex.getMessage());
		}
	}
	
	private static ORB defaultOrb = null;
	
	public static void setDefaultOrb(ORB orb) {
		// Settable once; passing null leaves it unset, so a later call may still set it.
		if(defaultOrb != null) throw new IllegalStateException("Default ORB already set");
		defaultOrb = orb;
	}
	
	public static ORB getDefaultOrb() {
		
		if(defaultOrb == null) {
			// Without a set default, each call initializes a new ORB from the system properties
			// and does not store it.
			return ORB.init(new String[0], System.getProperties());
			
		} else {
			return defaultOrb;
			
		}
	}
	
	public static PortableRemoteObjectState createState(ORB orb, String name, String realm, InvocationBlockFactory handler) {
		init();
		return delegate.createState(orb, name, realm, handler);
	}
	
	public static Remote toStub(ObjectID id, Class stubClass) {
		init();
		return getState().toStub(id, stubClass);
	}
	
// *********************************************************************
// * THREAD LOCAL RMI STATES
// *********************************************************************
	
	private static InheritableThreadLocal stack = new InheritableThreadLocal() {
		// The child gets copies of the parent's frames, so a child pushState that bumps count on
		// the top frame cannot change the parent's count.
		protected Object childValue(Object parentValue) {
			if(parentValue instanceof Frame) {
				return cloneFrameStack((Frame)parentValue);
			}
			return parentValue;
		}
		
		private Frame cloneFrameStack(Frame frame) {
			if(log.isDebugEnabled()) {
				if(frame != null) {
					log.debug(
						"cloneFrameStack, thread: " + Thread.currentThread().getId(),
						new Throwable());
				} else {
					log.debug(
						"cloneFrameStack, thread: " + Thread.currentThread().getId()
						+ " no current rmi state to clone");
				}
			}
			Frame newFrame = (Frame)frame.clone();
			Frame f = newFrame;
			while(f.prev != null) {
				f.prev = (Frame)f.prev.clone();
				f = f.prev;
			}
			return newFrame;
		}
	};
	
	/**
	 * One stack entry: count is how many extra pushes of the same state it absorbs (0 means one
	 * push), and savedLoader is the loader restored when the entry is removed.
	 */
	private static class Frame {
		Frame prev;
		PortableRemoteObjectState state;
		ClassLoader savedLoader;
		int count;
		Frame() {}
		public Object clone() {
			Frame copy = new Frame();
			copy.prev = this.prev;
			copy.state = this.state;
			copy.savedLoader = this.savedLoader;
			copy.count = this.count;
			return copy;
		}
	}
	
	public static PortableRemoteObjectState getState() {
		Frame now = (Frame)stack.get();
		if(log.isDebugEnabled()) {
			log.debug(
				"getState, thread: " + Thread.currentThread().getId()
				+ ", rmi state: " + now);
		}
		if(now != null) {
			return now.state;
		}
		init();
		// Passes the defaultOrb field as is, so null when setDefaultOrb was never called.
		return delegate.getDefaultState(defaultOrb);
	}
	
	public static PortableRemoteObjectState pushState(final PortableRemoteObjectState state) {
		Frame top = (Frame)stack.get();
		if(log.isDebugEnabled()) {
			log.debug(
				"pushState, thread: " + Thread.currentThread().getId()
				+ ", rmi state: " + state);
		}
		// Repeating the top state (compared by identity) only bumps count; e.g. push A, push A,
		// push B leaves A with count 1 under B with count 0.
		if(top != null && top.state == state) {
			top.count++;
		} else {
			final Frame frame = new Frame();
			frame.prev = top;
			frame.state = state;
			
			final Thread currentThread = Thread.currentThread();
			if(System.getSecurityManager() == null) {
				frame.savedLoader = currentThread.getContextClassLoader();
				currentThread.setContextClassLoader(state.getClassLoader());
			} else {
				AccessController.doPrivileged(
					new PrivilegedAction() {
						public Object run() {
							frame.savedLoader = currentThread.getContextClassLoader();
							currentThread.setContextClassLoader(state.getClassLoader());
							return null;
						}
					});
			}
			stack.set(frame);
		}
		// Returns the previous top state, or null if the stack was empty.
		return (top == null)?null:top.state;
	}
	
	public static PortableRemoteObjectState popState() throws IllegalStateException {
		Frame top = (Frame)stack.get();
		if(log.isDebugEnabled()) {
			log.debug(
				"popState, thread: " + Thread.currentThread().getId()
				+ ", rmi state: " + ((top != null)?top.state:null));
		}
		if(top == null) {
			throw new IllegalStateException("no current PortableRemoteObjectState");
		}
		// In that example the pops go: B removed, restoring the loader saved when B was pushed;
		// A's count drops from 1 to 0; A removed, restoring the original loader.
		if(top.count == 0) {
			stack.set(top.prev);

			final Frame frame = top;
			if(System.getSecurityManager() == null) {
				Thread.currentThread().setContextClassLoader(frame.savedLoader);
			} else {
				AccessController.doPrivileged(
					new PrivilegedAction() {
						public Object run() {
							Thread.currentThread().setContextClassLoader(frame.savedLoader);
							return null;
						}
					});
			}
		} else {
			top.count--;
		}
		return top.state;
	}
}
