package dk.allavan.corba;

/**
 * Central location for minor codes used by EOS Corba core components.
 * Using these minor codes instead of constructing one's own values
 * will hopefully save a little bit of maintainence.
 */
public class MinorCodes {
	/**
	 * Not instantiable; RECEIVE_FAILED is VMCID plus 1, so new codes use the low byte.
	 */
	private MinorCodes() { }
	
	/** Vendor minor codeset id on which the minor codes below are based. */
	public static final int VMCID = 0x454F5300;
	
	/** An exception occured when trying to receive the response to a request */
	public static final int RECEIVE_FAILED = 0x454F5301;
	
}
