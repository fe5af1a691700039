/*
 * Shows one campground's details, loaded from CampgroundDB by the "campground_id" extra. Each
 * optional field is either filled in or has its label and value views removed when the value is
 * empty, or when the distance is not positive. Coordinates follow the "gps_format" preference, the
 * favourite button inserts or deletes a database row, and the campground's amenities are gathered
 * category by category, with Miscellaneous last, into a grid. When no campground is returned,
 * nothing is filled in and no listener is attached.
 */
package com.veldaren.ahlacampground;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CampgroundActivity extends BaseActivity {
	/**
	 * Defaults to 0 when the extra is missing; it is used for the favourites calls and passed on
	 * to the legend screen.
	 */
	private int camp_id;
	/**
	 * Mirrors whether a favourites row exists: it is set from the database on create and flipped
	 * by the button, so each click knows whether to insert or delete.
	 */
	private boolean isFavorite = false;
	
	ArrayList<Feature> featureList;
	GridView gridViewAmenities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campground);
		
		Intent intent = getIntent();
		camp_id = intent.getIntExtra("campground_id", 0);
		
		final CampgroundDB campgroundDB = new CampgroundDB(this);
		Campground campground = campgroundDB.getCampground(camp_id);
				
		if (campground != null) {
			// Campground Name
			TextView nameView = (TextView) findViewById(R.id.campgroundName);		
			nameView.setText(campground.getName());
			
			// Campground Location
			TextView valueView = (TextView) findViewById(R.id.campgroundLocationValue);
			
			// An empty field removes both its label and its value from the value view's parent
			// LinearLayout, so no blank row is left; the same pattern repeats for each field
			// below.
			if (!campground.getLocation().equals("")) {
				valueView.setText(campground.getLocation());
			} else {
				((LinearLayout) valueView.getParent()).removeView(findViewById(R.id.campgroundLocationLabel));
				((LinearLayout) valueView.getParent()).removeView(valueView);
			}
			
			// Campground Address
			valueView = (TextView) findViewById(R.id.campgroundAddressValue);
			
			if (!campground.getAddress().equals("")) {
				valueView.setText(campground.getAddress());
			} else {
				((LinearLayout) valueView.getParent()).removeView(findViewById(R.id.campgroundAddressLabel));
				((LinearLayout) valueView.getParent()).removeView(valueView);
			}
			
			// Campground Directions
			valueView = (TextView) findViewById(R.id.campgroundDirectionsValue);
			
			if (!campground.getDirections().equals("")) {
				valueView.setText(campground.getDirections());
			} else {
				((LinearLayout) valueView.getParent()).removeView(findViewById(R.id.campgroundDirectionsLabel));
				((LinearLayout) valueView.getParent()).removeView(valueView);
			}

			// Distance and bearing from current location to campground
			campground.calculateDistanceAndBearing(this);
			
			valueView = (TextView) findViewById(R.id.campgroundDistanceValue);
			if (campground.getDistance() > 0.0f) {
				String distance = campground.getDistanceLabel() + " " + campground.getBearingLabel();
				
				valueView.setText(distance);
			} else {
				((LinearLayout) valueView.getParent()).removeView(findViewById(R.id.campgroundDistanceLabel));
				((LinearLayout) valueView.getParent()).removeView(valueView);
			}
			
			// Campground Phone
			valueView = (TextView) findViewById(R.id.campgroundPhoneValue);
			if (!campground.getPhone().equals("")) {
				valueView.setText(campground.getPhone());
			} else {
				((LinearLayout) valueView.getParent()).removeView(findViewById(R.id.campgroundPhoneLabel));
				((LinearLayout) valueView.getParent()).removeView(valueView);
			}
			
			// Campground Email
			valueView = (TextView) findViewById(R.id.campgroundEmailValue);
			if (!campground.getEmail().equals("")) {
				valueView.setText(campground.getEmail());
			} else {
				((LinearLayout) valueView.getParent()).removeView(findViewById(R.id.campgroundEmailLabel));
				((LinearLayout) valueView.getParent()).removeView(valueView);
			}
			
			// Campground Website
			valueView = (TextView) findViewById(R.id.campgroundWebsiteValue);
			if (!campground.getWebsite().equals("")) {
				valueView.setText(campground.getWebsite());
			} else {
				((LinearLayout) valueView.getParent()).removeView(findViewById(R.id.campgroundWebsiteLabel));
				((LinearLayout) valueView.getParent()).removeView(valueView);
			}

			// Campground Latitude
			TextView latitudeView = (TextView) findViewById(R.id.campgroundLatitudeValue);
			// false selects N/S for latitude; longitude passes true for E/W.
			latitudeView.setText(formatCoord(campground.getLatitude(), false));
			
			// Campground Longitude
			TextView longitudeView = (TextView) findViewById(R.id.campgroundLongitudeValue);
			longitudeView.setText(formatCoord(campground.getLongitude(), true));
			
			// Favorites
			final Button btnFav = (Button) findViewById(R.id.btnFavorite);
			if (campgroundDB.checkIfFavorite(camp_id)) {
				btnFav.setBackgroundResource(R.drawable.fav_on);
				isFavorite = true;
			} else {
				btnFav.setBackgroundResource(R.drawable.fav_off);
				isFavorite = false;
			}
			
			// Amenities
			featureList = new ArrayList<Feature>();
			
			// Ids of the features this campground has; only features in this list are added below.
			ArrayList<Integer> featureIds = campgroundDB.getFeatureIdsForCampground(camp_id);

			// Walks the categories in cursor order and, within each one, its features, so the grid
			// lists amenities grouped by category.
			Cursor catCursor = campgroundDB.getFeatureCategories();
			if (catCursor != null) {
				if (catCursor.moveToFirst()) {
					do {
						Cursor cursor = campgroundDB.getFeaturesForCategory(catCursor.getInt(catCursor.getColumnIndex("_id")));

						if (cursor != null) {
							if (cursor.moveToFirst()) {
								do {
									int id = cursor.getInt(cursor.getColumnIndex("_id"));
									
									if (featureIds.contains(id)) {
										// Each matching feature is read again by id and labelled
										// with the current category's name; its cursor is closed
										// right after use.
										Cursor cursorFeature = campgroundDB.getFeature(id);
										
										featureList.add(new Feature(
												cursorFeature.getInt(cursorFeature.getColumnIndex("_id")),
												cursorFeature.getString(cursorFeature.getColumnIndex("name")),
												cursorFeature.getInt(cursorFeature.getColumnIndex("category_id")),
												catCursor.getString(catCursor.getColumnIndex("name"))
										));
										cursorFeature.close();
									}
								} while (cursor.moveToNext());
							}
							cursor.close();
						}
					} while (catCursor.moveToNext());
				}
				catCursor.close();				
			}
			
			// Category 0 features are appended after all named categories and labelled
			// "Miscellaneous".
			Cursor cursor = campgroundDB.getFeaturesForCategory(0);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						
						if (featureIds.contains(id)) {
							Cursor cursorFeature = campgroundDB.getFeature(id);
							
							featureList.add(new Feature(
									cursorFeature.getInt(cursorFeature.getColumnIndex("_id")),
									cursorFeature.getString(cursorFeature.getColumnIndex("name")),
									cursorFeature.getInt(cursorFeature.getColumnIndex("category_id")),
									"Miscellaneous"
							));
							cursorFeature.close();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();				
			}
			
			gridViewAmenities = (GridView) findViewById(R.id.gridViewAmenities);
			CustomArrayAdapterAmenity customArrayAdapterAmenity = new CustomArrayAdapterAmenity(this, featureList);
			gridViewAmenities.setAdapter(customArrayAdapterAmenity);

			Resources resources = getResources();

			ViewGroup.LayoutParams gridParams = gridViewAmenities.getLayoutParams();
			
			int colHeight = (int) TypedValue.applyDimension(
			        TypedValue.COMPLEX_UNIT_DIP, 30, resources.getDisplayMetrics());
			
			// One 30 dp row per ten items, rounded up; for example, 23 items give ceil(2.3) = 3,
			// or 90 dp in pixels.
			gridParams.height = ((int) Math.ceil(gridViewAmenities.getCount() / 10.0)) * colHeight;
			gridViewAmenities.setLayoutParams(gridParams);
    
    	    // Click listener for Favorites
    	    btnFav.setOnClickListener(new View.OnClickListener() {
    	        // Updates the button image, the database row and isFavorite together, so the next
    	        // click takes the opposite branch.
    	        public void onClick(View v) {
    	        	if (isFavorite) {
    	        		btnFav.setBackgroundResource(R.drawable.fav_off);
    	        		campgroundDB.deleteFavorite(camp_id);
    	        		isFavorite = false;
    	        	} else {
    	        		btnFav.setBackgroundResource(R.drawable.fav_on);
    	        		campgroundDB.insertFavorite(camp_id);
    	        		isFavorite = true;
    	        	}
    	        }
    	    });
		}
	}

	/**
	 * Formats a coordinate according to the "gps_format" preference, which defaults to "dddddd"
	 * and then gives plain decimal degrees. "ddmmss" and "ddmmmm" use Location.convert, which
	 * produces colon-separated parts, and the result is rebuilt with a hemisphere letter. For
	 * example, latitude 45.2625 in "ddmmss" converts to "45:15:45" and is returned as N 45° 15'
	 * 45".
	 */
	private String formatCoord(double latlon, boolean isLongitude) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String coordFormat = prefs.getString("gps_format", "dddddd");

		String coord;
		String retval;
		
		if (coordFormat.equals("dddddd")) {
			retval = "" + latlon;
		} else {
			coord = "";
			
			if (coordFormat.equals("ddmmss")) {
				coord = Location.convert(latlon, Location.FORMAT_SECONDS);
			} else if (coordFormat.equals("ddmmmm")) {
				coord = Location.convert(latlon, Location.FORMAT_MINUTES);
			}
			
			String[] parts = coord.split(":");
			String hemisphere;
			
			// Use the sign of the value itself; "-0" degrees parses as 0
			if (latlon >= 0) {
				if (isLongitude) {
					hemisphere = "E";
				} else {
					hemisphere = "N";
				}
			} else {
				if (isLongitude) {
					hemisphere = "W";
				} else {
					hemisphere = "S";
				}
			}
					
			// Degrees are printed without their sign, because the hemisphere letter already
			// carries it.
			retval = hemisphere + " " + Math.abs(Integer.valueOf(parts[0]));
			retval += "\u00B0 " + parts[1];
			
			if (parts.length > 2) {
				// Only seconds formats have a third part; seconds are rounded to a whole number.
				retval += "\' " + Math.round(Double.valueOf(parts[2])) + "\"";
			}
		}
		
		return retval;
	}

	/**
	 * Opens the legend screen, passing camp_id under the same extra key this screen reads.
	 */
	public void onClickLegend(View view) {
		// Bring up the legend for this campground
		Intent intent = new Intent(this, LegendActivity.class);
		intent.putExtra("campground_id", camp_id);
		startActivity(intent);
	}
}
