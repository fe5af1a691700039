/*
 * Tests the help screen's topic handling and the options menu every BaseActivity shares. help
 * opens the screen with or without a topic extra, and menu items are fed in as RoboMenuItems, with
 * the started intents read from the application's shadow.
 */
package com.veldaren.ahlacampground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The help screen's topic and the menu every BaseActivity shares.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	private HelpActivity help(String topic) {
		Intent intent = new Intent(Device.app(), HelpActivity.class);
		// For null the extra is left out entirely, matching a screen started without a topic.
		if (topic != null) {
			intent.putExtra("topic", topic);
		}
		return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheTopicsSectionOrElseTheInitialHelp() {
		HelpActivity screen = help("CampgroundActivity");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.help_CampgroundActivity).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.help_initial).getVisibility());
		assertEquals(View.VISIBLE, help(null).findViewById(R.id.help_initial).getVisibility());
		// No section is named help_MainActivityMap, so the initial help shows and the other
		// sections stay GONE.
		screen = help("MainActivityMap");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.help_initial).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.help_MainActivitySearch).getVisibility());
	}

	@Test
	public void commonMenuClosesGoesHomeAndOpensSettingsAndHelp() {
		HelpActivity screen = help(null);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
		Intent home = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Only the CLEAR_TOP bit is checked, so other flags on the intent do not matter.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		// The help item passes the current screen's simple class name as the topic.
		assertEquals("HelpActivity", shadowOf(Device.app()).getNextStartedActivity().getStringExtra("topic"));
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The up button finishes the screen instead of starting another.
		assertTrue(screen.isFinishing());
	}
}
