/*
 * Checks SplashScreen's listing download and MainActivity's first-run help. Each test starts the
 * listing server and binds the location service. requestsAfterSplash opens a fresh splash and
 * returns the DownloadManager request count so far, which includes earlier splashes in the same
 * test. A download is queued when there is no local listing or it is older than seven days, but
 * not with auto-update off or no active network; afterwards MainActivity has seven campgrounds and
 * opens HelpActivity only once.
 */
package com.veldaren.ahlacampground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import servers.ListingServer;

/**
 * The app's start: the splash, its listing auto-update and the first help.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		ListingServer.start();
		Device.bindLocationService();
	}

	private int requestsAfterSplash() {
		Robolectric.buildActivity(SplashScreen.class).setup();
		return shadowOf(Device.downloadManager()).getRequestCount();
	}

	private File listing() {
		return new File(Device.app().getExternalFilesDir(null), Device.app().getString(R.string.pref_url_listing_local_path));
	}

	@Test
	public void splashDownloadsListingThenOpensMainWhichShowsHelpOnce() throws Exception {
		assertEquals(1, requestsAfterSplash());
		assertEquals(Device.app().getString(R.string.pref_url_listing_remote_path),
				shadowOf(shadowOf(Device.downloadManager()).getRequest(0)).getUri().toString());
		Device.finishLastDownload();
		// Real-time wait for the splash to start MainActivity after the download is finished.
		Thread.sleep(2500);
		Intent next = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(7, new CampgroundDB(main).getCampgroundIds("", "").size());
		assertEquals(HelpActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class).setup();
		// The second MainActivity starts nothing, so the help screen is shown only on the first
		// start.
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
	}

	@Test
	public void listingIsRefreshedOnlyWhenOlderThanSevenDays() throws Exception {
		listing().createNewFile();
		// Six days in milliseconds is 6 × 24 × 3600 × 1000 = 518,400,000; the long literal keeps
		// the product out of int overflow, which 25 days would already exceed.
		listing().setLastModified(System.currentTimeMillis() - 6L * 24 * 3600 * 1000);
		assertEquals(0, requestsAfterSplash());
		listing().setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		// The count is cumulative: the first splash queued none, so this one queued exactly one.
		assertEquals(1, requestsAfterSplash());
	}

	@Test
	public void noDownloadWithAutoUpdateOffOrWithoutNetwork() {
		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("listing_auto_update", false).commit();
		assertEquals(0, requestsAfterSplash());
		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("listing_auto_update", true).commit();
		shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, requestsAfterSplash());
	}
}
