package dk.allavan.corba.core;

import org.omg.IOP.IOR;

/**
 * Carries the IOR to forward a request to, plus whether the forward is permanent. The one-argument
 * constructor defaults to permanent.
 */
public class LocationForwardException extends Exception {

	private final IOR ior;
	private final boolean permanent;
	
	/**
	 * Create new LocationForwardException exception with the specified IOR and
	 * the specified permanent flag
	 */
	public LocationForwardException(IOR ior, boolean permanent) {
		this.ior = ior;
		this.permanent = permanent;
	}

	/**
	 * Create new LocationForwardException exception with the specified IOR and
	 * the permanent flag set to true
	 * 
	 */
	public LocationForwardException(IOR ior) {
		this(ior, true);
	}

	public IOR getIor() {
		return this.ior;
	}

	public boolean isPermanent() {
		return permanent;
	}

}
