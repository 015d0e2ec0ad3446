package com.obnefen.eas.jts;

import org.omg.CORBA_2_3.portable.ObjectImpl;

/**
 * This is the ServantDelegate between the Terminator and the TerminatorServant.
 */
final class TerminatorImpl extends ObjectImpl
    implements org.omg.CosTransactions.Terminator
{
	TerminatorServant servant;

	/**
	 * commit and rollback call the servant directly without going through the ORB.
	 */
	TerminatorImpl(TerminatorServant servant)
	{
		this.servant = servant;
	}


	/*
	 * Called by the application if it wants to commit the transaction.
	 */
	public void commit(boolean report_heuristics)
		throws org.omg.CosTransactions.HeuristicMixed,
		       org.omg.CosTransactions.HeuristicHazard
	{
		servant.commit(report_heuristics);
	}

	/**
	 * Called by the application if it wants to rollback the transaction.
	 */
	public void rollback()
	{
		servant.rollback();
	}

	/**
	 * The interface list comes from the servant's POA skeleton, called without a POA or object id.
	 */
	public String[] _ids()
	{
		return (
			(org.omg.CosTransactions.TerminatorPOA)servant
		)._all_interfaces(null,null);
	}

	// Falls back to the delegate of the exported servant when none is set yet
	public org.omg.CORBA.portable.Delegate _get_delegate()
	{
		try
		{
			return super._get_delegate();
		}
		catch (org.omg.CORBA.BAD_OPERATION ex)
		{
			org.omg.CORBA.portable.ObjectImpl obj=servant.get_exported();
			// Stored so later calls take the normal path.
			_set_delegate(obj._get_delegate());
			return obj._get_delegate();
		}
	}
}
