/*
 * Robolectric tests of the campground details screen. Each test opens it for a campground id from
 * a listing freshly installed through Device, then checks the result against that listing's data.
 * The tests cover which rows appear or disappear, how the favourite button writes to CampgroundDB,
 * the amenity icons, cursor leaks, the distance and coordinate text, and the legend screen reached
 * from it.
 */
package com.veldaren.ahlacampground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

/**
 * One campground's details and its legend.
 */
@RunWith(RobolectricTestRunner.class)
public class CampgroundActivityTest {
	@Before
	public void setUp() throws Exception {
		Device.installListing();
	}

	private CampgroundActivity open(int id) {
		// setup() runs create, start, resume and visible, so the views are filled before the tests
		// look them up.
		return Robolectric.buildActivity(CampgroundActivity.class,
				new Intent(Device.app(), CampgroundActivity.class).putExtra("campground_id", id)).setup().get();
	}

	private String text(CampgroundActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsHideEmptyFieldsAndToggleFavoriteAndShowAmenityIcons() {
		CampgroundActivity screen = open(2);
		assertEquals("Two Jack Lakeside", text(screen, R.id.campgroundName));
		assertEquals("Banff", text(screen, R.id.campgroundLocationValue));
		assertEquals("Lake Minnewanka Road", text(screen, R.id.campgroundDirectionsValue));
		assertEquals("403-555-0102", text(screen, R.id.campgroundPhoneValue));
		// Campground 2 has no address, email or website, and no fix has been delivered. These rows
		// are removed from the layout rather than hidden, so findViewById returns null.
		for (int id : new int[] {R.id.campgroundAddressLabel, R.id.campgroundAddressValue, R.id.campgroundEmailValue,
				R.id.campgroundWebsiteValue, R.id.campgroundDistanceLabel, R.id.campgroundDistanceValue}) {
			assertNull(screen.findViewById(id));
		}
		// With no gps_format preference set, the stored decimal degrees show as they are.
		assertEquals("51.231", text(screen, R.id.campgroundLatitudeValue));

		// Each click flips the stored favourite, which is checked through a fresh CampgroundDB so
		// the screen's own state cannot answer for it.
		screen.findViewById(R.id.btnFavorite).performClick();
		assertTrue(new CampgroundDB(screen).checkIfFavorite(2));
		screen.findViewById(R.id.btnFavorite).performClick();
		assertFalse(new CampgroundDB(screen).checkIfFavorite(2));

		GridView icons = (GridView) screen.findViewById(R.id.gridViewAmenities);
		assertEquals(2, icons.getCount());
		// Passing a null convertView builds a new tile. The description is the feature's category
		// and name, in the grid's order.
		assertEquals("Facilities: Flush Toilets", icons.getAdapter().getView(0, null, icons).getContentDescription());
		assertEquals("Hookups: Water", icons.getAdapter().getView(1, null, icons).getContentDescription());
	}

	private long openCursors() {
		// ShadowCloseGuard records closeable objects that were released without close(). Keeping
		// only the messages that mention Cursor counts leaked cursors and ignores every other kind
		// of leak.
		return ShadowCloseGuard.getErrors().stream().filter(e -> String.valueOf(e.getMessage()).contains("Cursor")).count();
	}

	@Test
	public void detailsCloseEveryCursorTheyOpen() {
		// Clears errors left by earlier tests, so only campground 6's screen is counted.
		ShadowCloseGuard.reset();
		open(6);
		assertEquals(0, openCursors());
	}

	@Test
	public void distanceAndBearingShowWithAFix() {
		Device.deliverFix(51.19, -115.70);
		// From the fix to campground 2 (51.231, -115.508) the offset is about 13.4 km east and 4.6
		// km north. That gives roughly 14 km at about 71°, and 71 / 45 rounds to point 2, "E".
		assertTrue(text(open(2), R.id.campgroundDistanceValue).matches("1\\d\\.\\d km E"));
	}

	@Test
	public void coordinatesFollowTheGpsFormatWithHemispheres() {
		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("gps_format", "ddmmss").commit();
		CampgroundActivity screen = open(2);
		// 51.231° is 51° plus 0.231 × 60 = 13.86', and 0.86 × 60 = 51.6", which rounds to 52".
		// Negative longitudes get W: 0.508 × 60 = 30.48', and 0.48 × 60 = 28.8", which rounds to
		// 29".
		assertEquals("N 51\u00B0 13' 52\"", text(screen, R.id.campgroundLatitudeValue));
		assertEquals("W 115\u00B0 30' 29\"", text(screen, R.id.campgroundLongitudeValue));
		// ddmmmm shows decimal minutes, so only the leading digits are checked and the number of
		// trailing places is left free.
		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("gps_format", "ddmmmm").commit();
		screen = open(2);
		assertTrue(text(screen, R.id.campgroundLatitudeValue).startsWith("N 51\u00B0 13.86"));
		assertTrue(text(screen, R.id.campgroundLongitudeValue).startsWith("W 115\u00B0 30.48"));
	}

	@Test
	public void legendGroupsTheCampgroundsFeaturesByCategory() {
		// The view argument is not needed, so null stands in for the tapped button.
		open(6).onClickLegend(null);
		Intent intent = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(6, intent.getIntExtra("campground_id", 0));
		LegendActivity legend = Robolectric.buildActivity(LegendActivity.class, intent).setup().get();
		LinearLayout wrapper = (LinearLayout) legend.findViewById(R.id.gridViewWrapper);
		// Power and Showers; the nameless feature 24 is left out.
		assertEquals(4, wrapper.getChildCount());
		assertEquals("Facilities", ((TextView) wrapper.getChildAt(0)).getText().toString());
		// The Facilities header is followed by a grid holding only this campground's one facility.
		assertEquals(1, ((GridView) wrapper.getChildAt(1)).getCount());
		assertEquals("Hookups", ((TextView) wrapper.getChildAt(2)).getText().toString());
	}
}
