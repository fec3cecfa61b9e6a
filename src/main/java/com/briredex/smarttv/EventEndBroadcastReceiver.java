/*
 * On any broadcast it receives, without checking the action, it logs the end of the event and
 * starts SmartTVView with the STOP_TRACKING action.
 */
package com.briredex.smarttv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EventEndBroadcastReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d("Geofence", "Event ended.  Stopping tracking service.");
		
		Intent i = new Intent(context,
				SmartTVView.class);
		i.setAction("com.briredex.smarttv.STOP_TRACKING");
		// A receiver's Context is not an Activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
