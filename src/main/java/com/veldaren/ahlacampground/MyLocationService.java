/*
 * Keeps one set of location updates running for the app and stores the newest fix, which bound
 * screens read through LocalBinder. Screens steer it with start commands. "startListening" cancels
 * any pending stop and requests updates, while "stopListening" only schedules disableLocation on a
 * Timer. Because of that, a start arriving within STOP_DELAY keeps the updates running. A
 * screen-off receiver is registered in onCreate and removed in onDestroy, so it lives exactly as
 * long as the service.
 */
package com.veldaren.ahlacampground;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Timer;

/**
 * Listens to the GPS and network providers for the screens. "startListening" starts the updates,
 * "stopListening" turns them off a short delay later, so the next screen's "startListening"
 * cancels the stop and listening goes on across screen changes.
 */
public class MyLocationService extends Service implements LocationListener {
	/**
	 * Milliseconds between a "stopListening" and the updates turning off.
	 */
	private static final long STOP_DELAY = 2000;

	private final IBinder binder = new LocalBinder();
	private LocationManager locationManager;
	private MyScreenReceiver screenReceiver;
	/**
	 * Non-null only while a stop is pending. cancelStop is the one place that clears it.
	 */
	private Timer timer;
	/**
	 * Written on the main looper by onLocationChanged and read by bound screens through
	 * getLocation.
	 */
	private Location location;

	public class LocalBinder extends Binder {
		public MyLocationService getServiceInstance() {
			return MyLocationService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// ACTION_SCREEN_OFF reaches only receivers registered in code.
		screenReceiver = new MyScreenReceiver();
		registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ("startListening".equals(action)) {
			// Cancelling first means a stop queued by the previous screen cannot fire after this
			// start.
			cancelStop();
			// With the gps_enabled preference off (it defaults to on), a start only cancels the
			// pending stop and requests no updates.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("gps_enabled", true)) {
				enableLocation();
			}
		} else if ("stopListening".equals(action)) {
			cancelStop();
			// Each stop replaces any earlier timer, so only the latest stop counts and its 2 s
			// delay starts afresh.
			timer = new Timer();
			timer.schedule(new MyTimerTask(this), STOP_DELAY);
		}
		return START_NOT_STICKY;
	}

	private void cancelStop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void enableLocation() {
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (locationManager.isProviderEnabled(provider)) {
				// Asks each enabled provider for updates every 10 s or 10 m, delivered on the main
				// looper. A disabled provider is skipped, so with both off no fix ever arrives.
				locationManager.requestLocationUpdates(provider, 10000, 10, this, getMainLooper());
			}
		}
	}

	/**
	 * Removes the updates; MyTimerTask calls it on the Timer's thread.
	 */
	public void disableLocation() {
		locationManager.removeUpdates(this);
	}

	/**
	 * The newest fix, or null before the first one.
	 */
	public Location getLocation() {
		return location;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// The pending timer is cancelled before teardown so MyTimerTask cannot call back into a
		// destroyed service.
		cancelStop();
		unregisterReceiver(screenReceiver);
		disableLocation();
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
