package com.veldaren.ahlacampground;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.ListingServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashQueuesListingThenOpensMain() throws Exception {
		ListingServer.start();
		Device.bindLocationService();
		Robolectric.buildActivity(SplashScreen.class).setup();
		Device.finishLastDownload();
		Thread.sleep(2500);
		Intent next = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(7, new CampgroundDB(main).getCampgroundIds("", "").size());
	}
}
