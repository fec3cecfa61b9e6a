/*
 * Opens the SmartTVView activity, tagged with the boot-completed action, on every broadcast it
 * receives.
 */
package com.briredex.smarttv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d("Geofence", "Device booted.  Registering event ended alarm again.");
		
		Intent i = new Intent(context,
				SmartTVView.class);
		i.setAction(Intent.ACTION_BOOT_COMPLETED);
		// A receiver's context is not an activity, so starting one from it needs a new task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
