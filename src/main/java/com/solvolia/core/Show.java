/*
 * Decides whether a show may be recorded. It reads the show's SubscriberOnly flag from the
 * database, and for flagged shows it also requires the shared user's subscription to be active.
 */
package com.solvolia.core;

import com.solvolia.database.DAL;

public class Show {

	private int _showID;
	
	public Show(int showID)
	{
		_showID = showID;
	}
	
	public boolean isSubscriberOnly()
	{
		int subs = DAL.instance().getIntValue(String.format("SELECT %s FROM %s WHERE %s=%d", "SubscriberOnly", "vwShow", "_id", _showID), 1);
		// Any nonzero flag value counts as subscriber only.
		return subs != 0;
	}
	public boolean canRecord()
	{
		boolean canRecord = true;
		
		boolean subscriberOnly = this.isSubscriberOnly();
		if(subscriberOnly) // show is marked subscriber only
		{
			SharedContext mContext = SharedContext.GetInstance();
			//** check if user is subscribed
			if(!mContext.GetUser().SubscriptionIsActive())
			{
				canRecord = false;
			}
		}
		
		return canRecord;
	}
}
