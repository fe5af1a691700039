/*
 * Responds to screen-off broadcasts by sending MyLocationService a startListening command, so
 * location updates go on while the screen is off; it does this only when the gps_enabled_minimized
 * preference is on, which defaults to true.
 */
package com.veldaren.ahlacampground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyScreenReceiver extends BroadcastReceiver {
	

	@Override
	public void onReceive(Context ctx, Intent intent) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		String action = intent.getAction();


		if (sharedPref.getBoolean("gps_enabled_minimized", true) && action != null && action.equals(Intent.ACTION_SCREEN_OFF))
		{
			//Setup to start location updates when screen goes off.
			Intent locationService = new Intent(ctx, MyLocationService.class);
			locationService.setAction("startListening");
			ctx.startService(locationService);
		}
	}
}
