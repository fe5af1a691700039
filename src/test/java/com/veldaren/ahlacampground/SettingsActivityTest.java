/*
 * Opens SettingsActivity under Robolectric against a listing installed in setUp, and checks what
 * it saves and shows. Each switch starts on and writes false, or "search" for the start view, to
 * the default shared preferences, and a fresh screen reads them back. Map and listing downloads go
 * through the shadow DownloadManager and are finished by Device. Deleting the map and changing the
 * GPS format wait on an AlertDialog button, and a missing network gives a toast instead of a
 * queued request.
 */
package com.veldaren.ahlacampground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The settings screen: switches, map and listing downloads, GPS format.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Device.installListing();
		prefs = PreferenceManager.getDefaultSharedPreferences(Device.app());
	}

	private SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private String text(SettingsActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int requests() {
		return shadowOf(Device.downloadManager()).getRequestCount();
	}

	/**
	 * Takes the latest dialog, so it must follow the click that opened it; idling lets the
	 * button's handler run before the asserts.
	 */
	private void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachSwitchIsSavedUnderItsKeyAndShownFromIt() {
		SettingsActivity screen = open();
		// Every switch starts checked on a fresh install, and one click turns it off; the four
		// preference checks below read the result.
		for (int id : new int[] {R.id.switchMapOnStart, R.id.switchEnableGPS, R.id.switchMapFollowsGPS, R.id.switchAutoUpdate}) {
			assertTrue(((Switch) screen.findViewById(id)).isChecked());
			screen.findViewById(id).performClick();
		}
		// The map-on-start switch stores a string: off gives "search", so getting the default
		// "map" back would mean nothing was saved.
		assertEquals("search", prefs.getString("app_default_view", "map"));
		assertFalse(prefs.getBoolean("gps_enabled", true));
		assertFalse(prefs.getBoolean("gps_follow", true));
		assertFalse(prefs.getBoolean("listing_auto_update", true));

		// A new activity must take the unchecked states from the saved preferences, not from the
		// earlier screen's views.
		screen = open();
		for (int id : new int[] {R.id.switchMapOnStart, R.id.switchEnableGPS, R.id.switchMapFollowsGPS, R.id.switchAutoUpdate}) {
			assertFalse(((Switch) screen.findViewById(id)).isChecked());
		}
	}

	@Test
	public void mapIsDownloadedSizedAndDeletedOnConfirm() throws Exception {
		SettingsActivity screen = open();
		assertEquals("Not Yet Downloaded", text(screen, R.id.txtMapSize));
		assertEquals(View.GONE, screen.findViewById(R.id.txtMapDelete).getVisibility());
		screen.findViewById(R.id.btnDownloadMap).performClick();
		Device.finishLastDownload();
		File map = new File(Device.app().getExternalFilesDir(null), "alberta.map");
		assertTrue(map.exists());

		// Reopened so that the size and date fields are read after the map file exists.
		screen = open();
		assertNotEquals("Not Yet Downloaded", text(screen, R.id.txtMapSize));
		assertNotEquals(screen.getString(R.string.pref_summary_last_update_never), text(screen, R.id.txtLastMapUpdateDate));
		screen.findViewById(R.id.txtMapDelete).performClick();
		// Negative first: cancelling must leave the file in place; the positive button then
		// deletes it and hides the delete link.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(map.exists());
		screen.findViewById(R.id.txtMapDelete).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertFalse(map.exists());
		assertEquals(View.GONE, screen.findViewById(R.id.txtMapDelete).getVisibility());
		assertEquals("Not Yet Downloaded", text(screen, R.id.txtMapSize));

		screen.findViewById(R.id.txtMapTerms).performClick();
		assertEquals("http://www.openstreetmap.org/copyright", shadowOf(Device.app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void listingUpdatedWhileSettingsIsOpenStaysAttached() throws Exception {
		SettingsActivity screen = open();
		assertNotEquals(screen.getString(R.string.pref_summary_last_update_never), text(screen, R.id.txtLastCampgroundUpdateDate));
		screen.findViewById(R.id.btnUpdateCampListing).performClick();
		Device.finishLastDownload();
		assertTrue(new File(Device.app().getExternalFilesDir(null), screen.getString(R.string.pref_url_listing_local_path)).exists());
		assertEquals(7, new CampgroundDB(screen).getCampgroundIds("", "").size());
	}

	@Test
	public void downloadIsQueuedOnceWhileRunningAndNotWithoutNetwork() {
		SettingsActivity screen = open();
		int before = requests();
		screen.findViewById(R.id.btnUpdateCampListing).performClick();
		// A second click while the first download is queued must add no request.
		screen.findViewById(R.id.btnUpdateCampListing).performClick();
		assertEquals(before + 1, requests());

		// With a null active network the map button shows a toast instead of queuing, so the count
		// stays at before + 1.
		shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.btnDownloadMap).performClick();
		assertEquals(before + 1, requests());
		assertEquals(screen.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gpsFormatDialogSavesTheChosenFormat() {
		SettingsActivity screen = open();
		assertEquals(screen.getString(R.string.pref_gps_format_dddddd), text(screen, R.id.gpsFormat));
		screen.findViewById(R.id.gpsFormat).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 is saved as "ddmmmm" on the positive button; the second round checks that item 1
		// followed by the negative button leaves that value unchanged.
		shadowOf(dialog).clickOnItem(2);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ddmmmm", prefs.getString("gps_format", ""));
		assertEquals(screen.getString(R.string.pref_gps_format_ddmmmm), text(screen, R.id.gpsFormat));

		screen.findViewById(R.id.gpsFormat).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("ddmmmm", prefs.getString("gps_format", ""));
	}
}
