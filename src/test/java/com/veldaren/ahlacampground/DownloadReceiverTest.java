/*
 * Tests DownloadReceiver against finished downloads that differ in status and title. A listing
 * replaces the listing file and becomes queryable, a map only toasts, and any other title or a
 * failed download changes nothing. The first two go through Device's full install, while receive
 * enqueues a throwaway request and calls onReceive directly with its id.
 */
package com.veldaren.ahlacampground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * What a finished download does, by its status and title.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
	private File dir;

	@Before
	public void setUp() {
		dir = Device.app().getExternalFilesDir(null);
	}

	private void receive(String title, int status) throws Exception {
		long id = Device.downloadManager().enqueue(new DownloadManager.Request(Uri.parse("http://localhost/x"))
				.setTitle(title).setDestinationUri(Uri.fromFile(new File(dir, "x"))));
		// The status is set after enqueue, because the enqueue shadow starts every request
		// pending.
		shadowOf(shadowOf(Device.downloadManager()).getRequest(id)).setStatus(status);
		// onReceive runs synchronously here, so no broadcast or looper idle is needed.
		new DownloadReceiver().onReceive(Device.app(), new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	@Test
	public void finishedListingReplacesTheListingAndIsAttached() throws Exception {
		Device.installListing();
		// The temporary file is gone and the final one exists, so the download was moved into
		// place rather than copied.
		assertFalse(new File(dir, Device.app().getString(R.string.pref_url_listing_local_temp_path)).exists());
		assertTrue(new File(dir, Device.app().getString(R.string.pref_url_listing_local_path)).exists());
		assertEquals("Download complete: Campground Listing", ShadowToast.getTextOfLatestToast());
		assertEquals(7, new CampgroundDB(Device.app()).getCampgroundIds("", "").size());
	}

	@Test
	public void finishedMapOnlyToasts() throws Exception {
		Device.installMap();
		assertEquals("Download complete: Alberta Map", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(dir, "alberta.map").exists());
	}

	@Test
	public void otherTitlesAndFailedDownloadsAreIgnored() throws Exception {
		File listing = new File(dir, Device.app().getString(R.string.pref_url_listing_local_path));
		// A listing already in place must survive a failed listing download.
		listing.createNewFile();
		receive("Something else", DownloadManager.STATUS_SUCCESSFUL);
		receive(Device.app().getString(R.string.pref_url_listing_local_title), DownloadManager.STATUS_FAILED);
		// Neither the unknown title nor the failed listing produced a toast.
		assertNull(ShadowToast.getLatestToast());
		assertTrue(listing.exists());
	}
}
