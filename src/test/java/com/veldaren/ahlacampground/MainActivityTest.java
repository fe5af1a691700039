/*
 * Tests MainActivity's map and search modes with the listing installed, the location service bound
 * and the initial help turned off. Map mode needs the map file, so openMap installs it, and
 * without the file the screen falls back to search mode. Map state is read from the layer list:
 * the tile layer, then the location overlay while GPS is on, then one marker per shown campground,
 * so 9 layers means all 7 campgrounds. The last tests run whole lifecycles through Settings to
 * check that changes made there reach the main screen when it comes back.
 */
package com.veldaren.ahlacampground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.layer.MyLocationOverlay;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main screen's map and search modes, as they open after the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// The flag is static and outlives a test, so it is reset for the alert test to see a first
		// showing.
		Global.locationDisabledAlertShown = false;
		Device.installListing();
		Device.bindLocationService();
		prefs = PreferenceManager.getDefaultSharedPreferences(Device.app());
		// Keeps the initial help from opening over the screen under test.
		prefs.edit().putBoolean("show_initial_help", false).commit();
	}

	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private MainActivity openMap() throws Exception {
		Device.installMap();
		return open();
	}

	private Layers layers(MainActivity main) {
		return ((MapView) main.findViewById(R.id.mapView)).getLayerManager().getLayers();
	}

	private Intent nextStarted() {
		return shadowOf(Device.app()).getNextStartedActivity();
	}

	@Test
	public void mapModeShowsTileLayerLocationOverlayAndOneMarkerPerCampground() throws Exception {
		Layers layers = layers(openMap());
		// 1 tile layer plus 1 location overlay plus 7 markers.
		assertEquals(9, layers.size());
		assertTrue(layers.get(0) instanceof TileRendererLayer);
		assertTrue(layers.get(1) instanceof MyLocationOverlay);
		for (int i = 2; i < 9; i++) {
			assertTrue(layers.get(i) instanceof Marker);
		}
	}

	@Test
	public void withoutMapFileSearchModeOpensWithToast() {
		MainActivity main = open();
		assertEquals("Map Has Not Been Downloaded", ShadowToast.getTextOfLatestToast());
		// Search mode has no map view, only the search fields.
		assertNull(main.findViewById(R.id.mapView));
		assertNotNull(main.findViewById(R.id.searchName));
	}

	@Test
	public void tappingMarkerOpensItsCampground() throws Exception {
		MainActivity main = openMap();
		MapView mapView = (MapView) main.findViewById(R.id.mapView);
		// The first marker is the first campground by name: Bow River Mountain View, id 7.
		LatLong position = ((Marker) layers(main).get(2)).getLatLong();
		// Centring on the marker puts it on screen, so its pixel position receives the touch.
		mapView.getModel().mapViewPosition.setCenter(position);
		Point xy = new MapViewProjection(mapView).toPixels(position);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) xy.x, (float) xy.y, 0));
		// A down and an up at the same point 50 ms apart make a tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) xy.x, (float) xy.y, 0));
		Intent intent = nextStarted();
		assertEquals(CampgroundActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(7, intent.getIntExtra("campground_id", 0));
	}

	private void filter(MainActivity main, String name, boolean favorites, int button) {
		main.onClickFilter(null);
		// The latest dialog is the filter dialog just opened.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txt_campground_filter_name)).setText(name);
		((android.widget.Switch) dialog.findViewById(R.id.btnFilterByFavorites)).setChecked(favorites);
		dialog.getButton(button).performClick();
		// Runs the work the button posts before the layers are counted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mapFilterKeepsCampgroundsMatchingNameFavoritesAndAmenities() throws Exception {
		new CampgroundDB(Device.app()).insertFavorite(2);
		new CampgroundDB(Device.app()).insertFavorite(4);
		MainActivity main = openMap();
		filter(main, "s", true, DialogInterface.BUTTON_POSITIVE);
		// Names containing "s" among favourites 2 and 4 keep both, so the count is 2 markers plus
		// the tile layer and overlay.
		assertEquals(4, layers(main).size());
		// Flush toilets: Two Jack Lakeside (2) and Wapiti (5); with the favorites only 2 stays.
		main.features = new ArrayList<>(Arrays.asList(13));
		filter(main, "", true, DialogInterface.BUTTON_POSITIVE);
		// One marker is left, and latitude 51.2310 identifies it as campground 2.
		assertEquals(3, layers(main).size());
		assertEquals(51.2310, ((Marker) layers(main).get(2)).getLatLong().latitude, 1e-6);

		filter(main, "Nowhere", false, DialogInterface.BUTTON_POSITIVE);
		assertEquals("No campgrounds were found", ShadowToast.getTextOfLatestToast());
		// A filter that matches nothing toasts and leaves the previous markers on the map.
		assertEquals(3, layers(main).size());

		filter(main, "", false, DialogInterface.BUTTON_NEGATIVE);
		// The negative button resets the filter: all 7 markers return and the chosen amenities are
		// cleared.
		assertEquals(9, layers(main).size());
		assertTrue(main.features.isEmpty());
	}

	@Test
	public void currentPositionCentresMapOnFixOrSaysUnknown() throws Exception {
		MainActivity main = openMap();
		main.moveMapToCurrentPosition(null);
		// Before any fix the map cannot move.
		assertEquals(main.getString(R.string.location_unknown), ShadowToast.getTextOfLatestToast());

		Device.deliverFix(51.5, -115.0);
		MapView mapView = (MapView) main.findViewById(R.id.mapView);
		// The map is centred elsewhere first, so reaching 51.5 proves it moved.
		mapView.getModel().mapViewPosition.setCenter(new LatLong(53, -113));
		main.moveMapToCurrentPosition(null);
		assertEquals(51.5, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-6);
		// Moving to the fix also sets zoom level 13.
		assertEquals(13, mapView.getModel().mapViewPosition.getZoomLevel());
	}

	@Test
	public void mapWithGpsOffPutsMarkersAboveTileLayerAndTurnsLocationButtonsOff() throws Exception {
		prefs.edit().putBoolean("gps_enabled", false).commit();
		MainActivity main = openMap();
		Layers layers = layers(main);
		// With GPS off there is no overlay, so 7 markers sit directly above the tile layer.
		assertEquals(8, layers.size());
		assertTrue(layers.get(1) instanceof Marker);
		assertFalse(main.findViewById(R.id.nearMeBtn).isEnabled());
		assertFalse(main.findViewById(R.id.currentPositionBtn).isEnabled());
		prefs.edit().putBoolean("gps_follow", false).commit();
		filter(main, "", false, DialogInterface.BUTTON_NEGATIVE);
		// A filter reset with GPS off still adds no overlay.
		assertEquals(8, layers(main).size());
	}

	@Test
	public void nearMeListsCampgroundsAroundFixNearestFirst() throws Exception {
		MainActivity main = openMap();
		main.showNearMe(null);
		assertEquals(main.getString(R.string.location_unknown), ShadowToast.getTextOfLatestToast());
		// The fix is at campground 2, so 2 comes first, then 1 and 3, matching the box order in
		// CampgroundDBTest.
		Device.deliverFix(51.2310, -115.5080);
		main.showNearMe(null);
		Intent intent = nextStarted();
		assertEquals(CampgroundsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList(2, 1, 3), intent.getIntegerArrayListExtra("campIds"));
	}

	@Test
	public void nearMeInSearchModeAsksTheLocationService() throws Exception {
		prefs.edit().putString("app_default_view", "search").commit();
		MyLocationService service = Device.bindLocationService();
		// Starting the service's updates is what lets the fix below reach it, since search mode
		// has no map overlay to hold one.
		service.onStartCommand(new Intent("startListening"), 0, 1);
		MainActivity main = open();
		Device.deliverFix(52.85, -118.07);
		main.showNearMe(null);
		// Only campgrounds 4 and 5 lie around this fix, nearest first.
		assertEquals(Arrays.asList(4, 5), nextStarted().getIntegerArrayListExtra("campIds"));
	}

	@Test
	public void searchMatchesNameSubstringAndExactLocation() {
		prefs.edit().putString("app_default_view", "search").commit();
		MainActivity main = open();
		((EditText) main.findViewById(R.id.searchName)).setText("ake");
		((EditText) main.findViewById(R.id.searchLocation)).setText("Banff");
		main.findCampgrounds(null);
		Intent intent = nextStarted();
		assertEquals(CampgroundsActivity.class.getName(), intent.getComponent().getClassName());
		// "ake" matches inside the name, and Banff must match exactly, which leaves only Two Jack
		// Lakeside.
		assertEquals(Arrays.asList(2), intent.getIntegerArrayListExtra("campIds"));
	}

	@Test
	public void favoritesButtonListsFavorites() {
		prefs.edit().putString("app_default_view", "search").commit();
		new CampgroundDB(Device.app()).insertFavorite(6);
		new CampgroundDB(Device.app()).insertFavorite(3);
		MainActivity main = open();
		main.onClickFavorites(null);
		// Favourites were inserted as 6 then 3 but come back as 3, 6, so the list does not follow
		// insertion order.
		assertEquals(Arrays.asList(3, 6), nextStarted().getIntegerArrayListExtra("campIds"));
	}

	@Test
	public void menuSwitchesModeAndShowsOnlyTheOtherModesItem() throws Exception {
		MainActivity main = openMap();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_map).isVisible());
		// In map mode only the item that switches to the other mode is visible.
		assertTrue(menu.findItem(R.id.action_search).isVisible());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		assertNotNull(main.findViewById(R.id.searchName));
		// Switching updates the same menu object's items.
		assertTrue(menu.findItem(R.id.action_map).isVisible());
		assertFalse(menu.findItem(R.id.action_search).isVisible());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
		// Back in map mode, all 9 layers are rebuilt.
		assertEquals(9, layers(main).size());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		// The help topic names the current mode.
		assertEquals("MainActivityMap", nextStarted().getStringExtra("topic"));
	}

	@Test
	public void gpsAlertShowsOnceWhenBothProvidersAreOffAndYesOpensLocationSettings() {
		LocationManager lm = (LocationManager) Device.app().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The alert appears only when both providers are off.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		open();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Device.app().getString(R.string.gps_disabled_title), shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Yes opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
		ShadowAlertDialog.reset();
		open();
		// The static flag keeps a second screen from alerting again. reset only clears the record
		// of the last dialog shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	/**
	 * Opens Settings over the stopped main screen and clicks the view with the given id.
	 */
	private ActivityController<SettingsActivity> settingsOver(ActivityController<MainActivity> main, int id) {
		// Pausing and stopping first mirrors Settings covering the main screen.
		main.pause().stop();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings.get().findViewById(id).performClick();
		return settings;
	}

	@Test
	public void searchAfterListingUpdateFinishesOnMainScreenListsTheNewListing() throws Exception {
		prefs.edit().putString("app_default_view", "search").commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Settings is closed before the listing download finishes.
		settingsOver(main, R.id.btnUpdateCampListing).pause().stop().destroy();
		main.restart().resume();
		// The download completes after the main screen has resumed, so it must still reach the
		// listing that search reads.
		Device.finishLastDownload();
		main.get().findCampgrounds(null);
		assertEquals(7, nextStarted().getIntegerArrayListExtra("campIds").size());
	}

	@Test
	public void gpsBackOnAfterHomeWithGpsOffPutsTheOverlayOnTheNewMap() throws Exception {
		Device.installMap();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		// The switch starts on, so this click turns GPS off.
		ActivityController<SettingsActivity> settings = settingsOver(first, R.id.switchEnableGPS);
		// Home starts MainActivity with CLEAR_TOP. The test then builds the new main screen from
		// that started intent.
		settings.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
		settings.pause().stop().destroy();
		first.destroy();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
		assertFalse(main.get().findViewById(R.id.nearMeBtn).isEnabled());
		// A second click turns GPS back on while the new main screen is stopped.
		settingsOver(main, R.id.switchEnableGPS).pause().stop().destroy();
		main.restart().resume();
		// On return the overlay is inserted at index 1, above the tile layer and below the
		// markers.
		assertTrue(layers(main.get()).get(1) instanceof MyLocationOverlay);
		assertTrue(main.get().findViewById(R.id.nearMeBtn).isEnabled());
	}
}
