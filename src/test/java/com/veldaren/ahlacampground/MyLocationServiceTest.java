/*
 * Drives MyLocationService directly through onStartCommand with action-only intents and checks the
 * location it reports. A fix after startListening is kept, and a stop takes hold only after a real
 * wait plus simulated main-looper time. A start sent before that wait ends keeps the service
 * listening, and gps_enabled set to false blocks fixes. A screen-off broadcast starts the service
 * with startListening. Each test gets a freshly created service from setUp.
 */
package com.veldaren.ahlacampground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The background location listener's start, delayed stop and screen-off receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationServiceTest {
	private MyLocationService service;

	@Before
	public void setUp() {
		service = Robolectric.buildService(MyLocationService.class).create().get();
	}

	private void send(String action) {
		// Flags 0 and start id 1 are fixed, so only the action differs between commands.
		service.onStartCommand(new Intent(action), 0, 1);
	}

	@Test
	public void startListeningReceivesFixesAndStopTurnsThemOffAfterItsDelay() throws Exception {
		send("startListening");
		Device.deliverFix(51.0, -114.0);
		assertEquals(51.0, service.getLocation().getLatitude(), 1e-9);
		send("stopListening");
		// The assertion below expects the 52.0 fix to be ignored only after this real 3.5 s wait
		// and the simulated 11 s that follow it.
		Thread.sleep(3500);
		// Past the service's 10 s between fixes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Device.deliverFix(52.0, -114.0);
		assertEquals(51.0, service.getLocation().getLatitude(), 1e-9);
	}

	@Test
	public void startAfterStopCancelsTheStop() throws Exception {
		send("startListening");
		send("stopListening");
		send("startListening");
		Thread.sleep(3500);
		Device.deliverFix(52.0, -114.0);
		assertNotNull(service.getLocation());
	}

	@Test
	public void nothingIsHeardWithGpsSettingOff() {
		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("gps_enabled", false).commit();
		send("startListening");
		Device.deliverFix(51.0, -114.0);
		assertNull(service.getLocation());
	}

	@Test
	public void screenOffStartsListening() {
		Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Runs the queued broadcast on the main looper, so the receiver's service start is
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(Device.app()).getNextStartedService();
		assertEquals("startListening", started.getAction());
		assertEquals(MyLocationService.class.getName(), started.getComponent().getClassName());
	}
}
