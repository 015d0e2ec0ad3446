package dk.allavan.corba.core;

/**
 * Each subclass serves one protocol identifier and builds Acceptors for it, handing them the ORB
 * kept here.
 */
public abstract class AcceptorFactory
{
	/**
	 * The channel protocol identifier that this can create
	 * acceptors for.
	 */
	public abstract String protocol();
	
	/**
	 * Constructs a new Acceptor supporting the given protocol.
	 *
	 * @param protocol the required protocol
	 * @param info     implementation specific information
	 */
	public abstract Acceptor getAcceptor(String protocol, Policies info);
	
	/*
	 * The ORB for which this AcceptorFactory is operating
	 */
	protected final ORB orb;


	/*
	 * Constructs a new acceptor factory for an ORB.
	 */
	protected AcceptorFactory(ORB orb)
	{
		this.orb = orb;
	}
}
