/*
 * Drives the result list screen under Robolectric. setUp installs the listing, delivers a fix at
 * campground 2's coordinates and opens the list for ids 1 to 4. The controller is kept so that
 * tests can pause and resume the list around a returned result. The amenity tests build the real
 * AmenitiesActivity from the intent the list starts, and hand its result back through the list's
 * shadow as the framework would.
 */
package com.veldaren.ahlacampground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The campground list and its amenity filter.
 */
@RunWith(RobolectricTestRunner.class)
public class CampgroundsActivityTest {
	private ActivityController<CampgroundsActivity> controller;
	private CampgroundsActivity list;

	@Before
	public void setUp() throws Exception {
		Device.installListing();
		// Distances in the rows are measured from here.
		Device.deliverFix(51.2310, -115.5080);
		Intent intent = new Intent(Device.app(), CampgroundsActivity.class)
				.putIntegerArrayListExtra("campIds", new ArrayList<>(Arrays.asList(1, 2, 3, 4)));
		controller = Robolectric.buildActivity(CampgroundsActivity.class, intent).setup();
		list = controller.get();
	}

	private String count() {
		return ((TextView) list.findViewById(R.id.campgroundCount)).getText().toString();
	}

	private View row(int position) {
		// getView with a null convertView builds a fresh row for that position, so rows can be
		// read without the ListView laying them out.
		return list.cursorAdapter.getView(position, null, (ListView) list.findViewById(R.id.campgroundsListView));
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsCountRowsDistanceFavoritesAndDetails() {
		// Four ids were passed, so four rows are counted.
		assertEquals("4 campgrounds found", count());
		View row = row(0);
		// Row 0 is campground 3, not the first id that was passed.
		assertEquals("Johnston Canyon", text(row, R.id.txtCampgroundName));
		assertEquals("Banff", text(row, R.id.txtCampgroundLoc));
		// The distance text is the distance label followed by the compass label, here 20 to 29.9
		// km to the west.
		assertTrue(text(row, R.id.txtDistance).matches("2\\d\\.\\d km W"));

		View star = row.findViewById(R.id.btnFavorite);
		list.toggleFavorite(star);
		assertTrue(new CampgroundDB(list).checkIfFavorite(3));
		// The star's state lives in its tag under R.id.favorites_enabled, as "yes" once set.
		assertEquals("yes", star.getTag(R.id.favorites_enabled));
		list.toggleFavorite(star);
		assertFalse(new CampgroundDB(list).checkIfFavorite(3));

		// Row 3 holds campground 4, and its details button carries that id into the started
		// intent.
		list.showCampgroundDetails(row(3).findViewById(R.id.btnViewDetails));
		Intent details = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(CampgroundActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(4, details.getIntExtra("campground_id", 0));
	}

	@Test
	public void rowWithoutFixHidesDistanceAndShowsItWhenRecycledWithAFix() {
		android.location.LocationManager lm = (android.location.LocationManager) Device.app().getSystemService(android.content.Context.LOCATION_SERVICE);
		// Clearing the GPS last known location leaves no fix at all, because no network fix has
		// been set.
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, null);
		View row = row(0);
		// INVISIBLE rather than GONE, so the row keeps its size.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.distanceWrapper).getVisibility());
		Device.deliverFix(51.2310, -115.5080);
		// The old row is passed back as convertView. Binding must show the distance again on a
		// recycled row, not only on a new one.
		row = list.cursorAdapter.getView(0, row, (ListView) list.findViewById(R.id.campgroundsListView));
		assertEquals(View.VISIBLE, row.findViewById(R.id.distanceWrapper).getVisibility());
	}

	private Intent amenities(Integer... tapped) {
		// Starting the picker is checked through the intent, which the test then turns into a real
		// AmenitiesActivity.
		list.showAmenitiesPage(null);
		Intent intent = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(AmenitiesActivity.class.getName(), intent.getComponent().getClassName());
		AmenitiesActivity picker = Robolectric.buildActivity(AmenitiesActivity.class, intent).setup().get();
		LinearLayout grids = (LinearLayout) picker.findViewById(R.id.gridViewWrapper);
		// Facilities, Hookups and Miscellaneous, each a header and a grid.
		assertEquals(6, grids.getChildCount());
		assertEquals("Miscellaneous", ((TextView) grids.getChildAt(4)).getText().toString());
		GridView facilities = (GridView) grids.getChildAt(1);
		for (int position : tapped) {
			// Clicking a position toggles that feature. The view is built fresh only because
			// performItemClick needs one.
			facilities.performItemClick(facilities.getAdapter().getView(position, null, facilities), position, 0);
		}
		// Apply when something was tapped, otherwise Clear. Either way the picker must answer
		// RESULT_OK.
		picker.onOptionsItemSelected(new RoboMenuItem(tapped.length > 0 ? R.id.action_apply : R.id.action_clear));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	private void receive(Intent result) {
		// Pausing first and resuming after mirrors the list sitting behind the picker while the
		// result is delivered.
		controller.pause();
		shadowOf(list).receiveResult(new Intent(list, AmenitiesActivity.class), Activity.RESULT_OK, result);
		controller.resume();
	}

	@Test
	public void amenityFilterNarrowsToAnyChosenFeatureAndClearRestores() {
		// Facilities by name: Flush Toilets (13), Laundry (14), Showers (12).
		Intent result = amenities(0, 2);
		// The features come back in tap order: position 0 gives 13, position 2 gives 12.
		assertEquals(Arrays.asList(13, 12), result.getIntegerArrayListExtra("features"));
		receive(result);
		// A campground is kept when it has any of the chosen features, not all of them.
		assertEquals("2 campgrounds found", count());
		assertEquals("Tunnel Mountain Village", text(row(0), R.id.txtCampgroundName));

		// Clearing returns an empty choice, and the list goes back to all four ids.
		receive(amenities());
		assertEquals("4 campgrounds found", count());
	}
}
