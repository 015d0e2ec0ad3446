package dk.allavan.corba.core;

import java.nio.channels.SelectableChannel;

import org.apache.log4j.Category;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHolder;

/**
 * Protocol endpoint owned by one ORB; it produces Transports from accept() or connect() and adds
 * or reads the IOR profiles for its protocol.
 */
public abstract class Acceptor
{
	public abstract String protocol();
	public abstract int profileTag();
	public abstract void close();
	public abstract Transport accept(boolean blocking);
	public abstract Transport connect();
	public abstract void add_profiles(SelectedProfile p, IORHolder holder);
	public abstract SelectedProfile[] get_local_profiles(IOR ior);
	public abstract void debug_local_profiles(Category log, IOR ior);
        /**
         * Defaults to false, so only a subclass that overrides this reports NIO use.
         */
        public boolean usesNIO()
        {
            return false;
        }
	
	/*
	 * The ORB for which this Acceptor is operating
	 */
	protected final ORB orb;	

        /**
         * Returns the channel to use for select().
         * @return the channel for the select
         */
        protected abstract SelectableChannel getChannel();
        
	/*
	 * Constructs a new acceptor for an ORB.
	 */
	protected Acceptor(ORB orb)
	{
		this.orb = orb;
	}
}
