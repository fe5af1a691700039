/*
 * Walks the app from launcher to map as a user would, printing each step. It starts the local
 * listing and map servers, grants the manifest's permissions and binds the location service. It
 * then opens the splash, finishes its listing download and waits for it to start MainActivity.
 * From there it opens the campground list, goes to settings to download the map, and switches the
 * main screen to map mode. Each next() call consumes the oldest started-activity intent, so the
 * calls must follow the order in which the app starts screens.
 */
package com.veldaren.ahlacampground;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import servers.ListingServer;
import servers.MapServer;

/**
 * Starts the app as a user would, with Robolectric as the device: README's start command runs it
 * (mvn test leaves it out). It prints each screen that opens and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private static Intent next() {
		return shadowOf(Device.app()).getNextStartedActivity();
	}

	@Test
	public void start() throws Exception {
		// The device's part: the stand-in servers, the permissions the manifest asks, the service.
		ListingServer.start();
		MapServer.start();
		shadowOf(Device.app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Device.bindLocationService();

		Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
		System.out.println("Launcher: " + launch.getComponent().getShortClassName());
		Robolectric.buildActivity(SplashScreen.class, launch).setup();
		System.out.println("Splash queued " + shadowOf(Device.downloadManager()).getRequestCount() + " download(s); the device finishes the listing");
		Device.finishLastDownload();
		// Real-time wait for the splash to start MainActivity; StartTest waits the same 2.5 s.
		Thread.sleep(2500);

		Intent intent = next();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		System.out.println("Opened " + intent.getComponent().getShortClassName()
				+ (main.findViewById(R.id.mapView) == null ? " in search mode" : " in map mode"));
		// This takes the extra screen opened on first start, so the next intent is the campground
		// list started below.
		System.out.println("  first start also opened " + next().getComponent().getShortClassName());
		// Called with a null argument; the intent it starts is the one handed to
		// CampgroundsActivity.
		main.findCampgrounds(null);
		show(Robolectric.buildActivity(CampgroundsActivity.class, next()).setup().get());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next()).setup().get();
		System.out.println("Settings: download map");
		settings.findViewById(R.id.btnDownloadMap).performClick();
		Device.finishLastDownload();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
		MapView map = (MapView) main.findViewById(R.id.mapView);
		System.out.println("Main screen in map mode: " + map.getLayerManager().getLayers().size() + " layers, "
				+ new CampgroundDB(main).getCampgroundIds("", "").size() + " campground markers from layer 2");
	}

	private static void show(Activity list) {
		System.out.println("Opened " + list.getLocalClassName() + ": " + ((android.widget.TextView) list.findViewById(R.id.campgroundCount)).getText());
		Cursor rows = new CampgroundDB(list).getCampgroundsFromIds(Global.campIdsResume);
		// Reads before advancing, so the cursor is expected to arrive already on the first row of
		// a non-empty result.
		do {
			System.out.println("  " + rows.getString(rows.getColumnIndex("name")) + ", " + rows.getString(rows.getColumnIndex("city")));
		} while (rows.moveToNext());
		rows.close();
	}
}
