/*
 * Static helpers that put the app in the state a device would reach, without the framework parts
 * Robolectric does not run. install starts the local listing and map servers, queues the download
 * through SettingsActivity's own methods, then plays the device's part. It copies the served file
 * to the request's destination, marks the request successful and broadcasts completion to a
 * DownloadReceiver registered only for that call. Helpers that trigger posted work idle the main
 * looper before returning, so callers see the effects at once.
 */
package com.veldaren.ahlacampground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import servers.ListingServer;
import servers.MapServer;

/**
 * Does the device's part that Robolectric leaves out: finishes a queued download and delivers a
 * location fix. The start example and the tests share it.
 */
final class Device {
	private Device() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static DownloadManager downloadManager() {
		return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Fetches the request's URI, writes its destination file, marks it successful and sends
	 * ACTION_DOWNLOAD_COMPLETE with its id.
	 */
	static void finishDownload(long id) throws IOException {
		// The outer shadowOf finds the request by id on the manager's shadow. The inner one
		// exposes the request's URI, destination and status.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager()).getRequest(id));
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			// REPLACE_EXISTING lets a test install the same file twice.
			Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The status is set before the broadcast, so a receiver querying the manager sees a
		// successful download.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Runs the receiver and anything it posts to the main thread before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Finishes the newest queued download (ids count from 0).
	 */
	static void finishLastDownload() throws IOException {
		finishDownload(shadowOf(downloadManager()).getRequestCount() - 1);
	}

	/**
	 * Downloads remote into local through the app's own startDownload, received by a
	 * DownloadReceiver as a screen would receive it.
	 */
	static void install(int remote, int local, int title) throws IOException {
		// Both servers must be up before finishDownload opens the request's URL.
		ListingServer.start();
		MapServer.start();
		Application app = app();
		// The trailing slash is added because a file name is appended to this directory.
		SettingsActivity.initDownload(app.getExternalFilesDir(null) + "/", downloadManager());
		SettingsActivity.startDownload(app.getString(remote), app.getString(local), app.getString(title), app);
		DownloadReceiver receiver = new DownloadReceiver();
		// The receiver is registered only around this one download, so it cannot react to
		// downloads a test queues later.
		app.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		finishLastDownload();
		app.unregisterReceiver(receiver);
	}

	static void installListing() throws IOException {
		// The listing lands at its temporary path, and DownloadReceiver moves it to the final
		// listing path.
		install(R.string.pref_url_listing_remote_path, R.string.pref_url_listing_local_temp_path, R.string.pref_url_listing_local_title);
	}

	static void installMap() throws IOException {
		install(R.string.pref_url_map_remote_path, R.string.pref_url_map_local_path, R.string.pref_url_map_local_title);
	}

	/**
	 * Creates the location service that bindService hands to the screens, as the device would.
	 */
	static MyLocationService bindLocationService() {
		MyLocationService service = Robolectric.buildService(MyLocationService.class).create().get();
		// Binding to MyLocationService then hands out this instance's binder, so screens and the
		// test share one service.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MyLocationService.class), service.onBind(null));
		return service;
	}

	/**
	 * Delivers a GPS fix to the location listeners and as the last known location.
	 */
	static Location deliverFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The wall-clock and elapsed-realtime stamps give the fix current times, as a real
		// provider's fix would have.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Sets the last known location and notifies registered listeners.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Runs listener callbacks posted to the main thread before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}
}
