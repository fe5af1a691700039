/*
 * Tests CampgroundDB against a listing installed through Device before each test. The checks run
 * from name and location search, through the nearby ranking that later queries follow, to
 * favourites, several instances sharing the database, and the answers given when no listing has
 * been installed.
 */
package com.veldaren.ahlacampground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The listing queries that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CampgroundDBTest {
	private CampgroundDB db() throws Exception {
		Device.installListing();
		return new CampgroundDB(Device.app());
	}

	@Test
	public void searchMatchesNameAndKnownLocationAndDropsAnUnknownLocation() throws Exception {
		CampgroundDB db = db();
		// The name test is a substring match and the location test is an exact match. "i" with
		// Jasper leaves campgrounds 5 and 4, in that order.
		assertEquals(Arrays.asList(5, 4), db.getCampgroundIds("i", "Jasper"));
		// A location that is not in the listing is dropped from the query rather than matching
		// nothing, so all 7 come back.
		assertEquals(7, db.getCampgroundIds("", "Nowhere").size());
		assertEquals(Arrays.asList(1), db.getCampgroundIds("tunnel", "Nowhere"));
		// Each location appears once, sorted.
		assertEquals(Arrays.asList("Banff", "Calgary", "Edmonton", "Jasper"), Arrays.asList(db.getLocationArray()));
	}

	@Test
	public void nearbyKeepsTheBoxAroundThePointNearestFirst() throws Exception {
		CampgroundDB db = db();
		Device.deliverFix(51.2450, -115.8390);
		// Ids come back nearest first from the box around the point.
		assertEquals(Arrays.asList(3, 1, 2), db.getNearbyCampgroundIds(51.2450, -115.8390, Device.app()));
		// While a nearby ranking exists, getCampgroundsFromIds orders rows by it, whatever order
		// the ids are passed in.
		assertEquals(Arrays.asList(3, 1, 2), db.getIdArrayFromCursor(db.getCampgroundsFromIds(new ArrayList<>(Arrays.asList(2, 1, 3)))));
		db.emptyNearby();
		// Once the ranking is emptied, the order no longer follows distance or the order of the
		// passed ids.
		assertEquals(Arrays.asList(1, 4), db.getIdArrayFromCursor(db.getCampgroundsFromIds(new ArrayList<>(Arrays.asList(4, 1)))));
	}

	@Test
	public void favoritesAreInsertedOnceCheckedAndDeleted() throws Exception {
		CampgroundDB db = db();
		assertTrue(db.insertFavorite(5) > 0);
		// A second insert of the same id gives -1, and the favourite stays single.
		assertEquals(-1, db.insertFavorite(5));
		assertTrue(db.checkIfFavorite(5));
		assertTrue(db.deleteFavorite(5));
		// Deleting a favourite that is not there reports false.
		assertFalse(db.deleteFavorite(5));
		assertFalse(db.checkIfFavorite(5));
	}

	@Test
	public void anEarlierInstanceStillQueriesAfterAnotherOpensAndAfterUnloadAndLoad() throws Exception {
		CampgroundDB first = db();
		// Creating a second instance must not cut off the first instance's database.
		new CampgroundDB(Device.app());
		assertEquals(7, first.getCampgroundIds("", "").size());
		first.unloadCampgroundDb();
		first.loadCampgroundDb();
		assertEquals(7, first.getCampgroundIds("", "").size());
	}

	@Test
	public void withoutListingQueriesFindNothing() {
		// No listing has been installed here, so the queries return null or empty results instead
		// of throwing.
		CampgroundDB db = new CampgroundDB(Device.app());
		assertNull(db.getCampgrounds());
		assertEquals(0, db.getLocationArray().length);
	}
}
