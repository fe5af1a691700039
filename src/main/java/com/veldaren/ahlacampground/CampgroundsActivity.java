/*
 * Shows the campgrounds whose ids arrive in the launching intent, and lets the user narrow them by
 * amenities, open a campground's details or toggle a favorite. The amenities screen is started
 * with request code 1 and hands back the chosen feature ids together with the camp ids. The result
 * handler keeps only the camps that the feature query returns. The last shown id list is stored in
 * Global.campIdsResume so onResume can query the same rows again. onCreate closes and drops its
 * CampgroundDB after the first display, so later handlers each build a new one.
 */
package com.veldaren.ahlacampground;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CampgroundsActivity extends BaseActivity {

	CampgroundDB campgroundDB;
	CustomAdapter cursorAdapter;
	
    ArrayList<Integer> campIds;
    ArrayList<Integer> features;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campgrounds);
		
		campgroundDB = new CampgroundDB(this);
        Intent intent = getIntent();
        campIds = intent.getIntegerArrayListExtra("campIds");
        features = new ArrayList<Integer>();
        showCampgrounds(campIds);
		// Unloading closes the connection shared by every CampgroundDB instance.
		campgroundDB.unloadCampgroundDb();
        campgroundDB = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.child, menu);
        return true;
    }
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the one used in showAmenitiesPage.
		if (requestCode == 1 && resultCode == RESULT_OK) {
    		campgroundDB = new CampgroundDB(this);
			features = data.getIntegerArrayListExtra("features");
			campIds = data.getIntegerArrayListExtra("campIds");
			
			ArrayList<Integer> campsWithAmenitiesSelected = new ArrayList<Integer>();
			// Keeps ids in their original order and drops any the feature query did not return.
			// For example, campIds [2,5,8] with feature camps [5,8,8] give [5,8].
			if (features.size() > 0) {
				ArrayList<Integer> featureCamps = campgroundDB.getIdArrayFromCursor(campgroundDB.getCampgroundsForFeatures(features), "campground_id");
				for (Integer id : campIds) {
					if (featureCamps.contains(id))
						campsWithAmenitiesSelected.add(id);
				}
				showCampgrounds(campsWithAmenitiesSelected);
            } else {
            	showCampgrounds(campIds);
            }
    	}
	}
	
	public void showCampgrounds(ArrayList<Integer> ids) {
		ListView campgroundsList = (ListView) findViewById(R.id.campgroundsListView);
		TextView campgroundsFound = (TextView) findViewById(R.id.campgroundCount);
		
		if (ids != null && ids.size() > 0) {
			// Remembered so onResume can query the same ids again after returning from another
			// screen.
			Global.campIdsResume = ids;
			Cursor cursor = campgroundDB.getCampgroundsFromIds(ids);
			int campgroundCount = 0;

			if (cursor != null) {
				if (cursorAdapter != null) {
					cursorAdapter.changeCursor(cursor);
				} else {
					cursorAdapter = new CustomAdapter(this, cursor, 0);
				}
				campgroundsList.setAdapter(cursorAdapter);
				campgroundCount = cursor.getCount();
				cursor.close();
			}
			// The quantity string picks the singular or plural form from campgroundCount, which
			// stays 0 when the query returned no cursor.
			campgroundsFound.setText(getResources().getQuantityString(R.plurals.campgrounds_found, campgroundCount, campgroundCount));
		}
		else {
			Toast.makeText(getApplicationContext(), "No campgrounds were found", Toast.LENGTH_LONG).show();
			campgroundsFound.setText(getResources().getQuantityString(R.plurals.campgrounds_found, 0, 0));
			campgroundsList.setAdapter(null);
		}
	}
	
	public void showAmenitiesPage(View view) {
		Intent amenities_intent = new Intent(this, AmenitiesActivity.class);
		amenities_intent.putIntegerArrayListExtra("campIds", campIds);
		amenities_intent.putIntegerArrayListExtra("features", features);
		startActivityForResult(amenities_intent, 1);
	}

	public void showCampgroundDetails(View view) {
		Button button = (Button) view.findViewById(R.id.btnViewDetails);
		Object campgroundTag = button.getTag();
		// CustomAdapter stores the row id as a String tag on this button.
		int campgroundId = Integer.valueOf((String)campgroundTag);
		Intent campground_intent = new Intent(getApplicationContext(), CampgroundActivity.class);
		campground_intent.putExtra("campground_id", campgroundId);
		startActivity(campground_intent);
	}
	public void toggleFavorite(View view) {
		campgroundDB = new CampgroundDB(this);
		Object campgroundTag = ((Button)view.findViewById(R.id.btnFavorite)).getTag(R.id.favorites_id);
		int campgroundId = Integer.valueOf((String)campgroundTag);
		// The favorites_enabled tag tracks the current drawable, so each tap knows which way to
		// toggle.
		if (view.getTag(R.id.favorites_enabled).equals("yes")) {
			view.setBackgroundResource(R.drawable.fav_off);
			view.setTag(R.id.favorites_enabled, "no");
			campgroundDB.deleteFavorite(campgroundId);
		} else {
			view.setBackgroundResource(R.drawable.fav_on);
			view.setTag(R.id.favorites_enabled, "yes");
			campgroundDB.insertFavorite(campgroundId);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// No adapter exists when no campgrounds were shown
		if (cursorAdapter != null) {
			CampgroundDB campgroundDBChange = new CampgroundDB(this);
			// The query runs against Global.campIdsResume, the list last passed to
			// showCampgrounds.
			Cursor cursorChange = campgroundDBChange.getCampgroundsFromIds(Global.campIdsResume);
			cursorAdapter.changeCursor(cursorChange);
		}
	}
}
