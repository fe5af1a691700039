/*
 * Builds a filter screen in which every feature category from CampgroundDB gets a header and a
 * three-column multiple-choice grid, followed by a "Miscellaneous" grid for category id 0. The
 * selected feature ids arrive in the "features" extra and are toggled by onAmenitySelected on each
 * tap, while "campIds" is carried through unchanged. Apply returns the edited list and Clear
 * returns an empty one, both as RESULT_OK together with campIds, and then the screen finishes.
 */
package com.veldaren.ahlacampground;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AmenitiesActivity extends BaseActivity {
	/**
	 * Camp ids from the launching intent, returned untouched by both Apply and Clear.
	 */
	ArrayList<Integer> campIds;
	/**
	 * Feature ids currently chosen, seeded from the "features" extra; createGrid calls contains on
	 * it, so the extra is expected to be present.
	 */
	ArrayList<Integer> amenitiesSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		campIds = getIntent().getIntegerArrayListExtra("campIds");
		amenitiesSelected = getIntent().getIntegerArrayListExtra("features");

		final CampgroundDB campDB = new CampgroundDB(this);

		// The layout must be set before any createGrid call, because createGrid finds
		// R.id.gridViewWrapper in it and appends to it in call order.
		setContentView(R.layout.activity_amenities);

		Cursor catCursor = campDB.getFeatureCategories();
		if (catCursor != null) {
			if (catCursor.moveToFirst()) {
				do {
					createGrid(this, campDB, catCursor.getInt(catCursor
							.getColumnIndex("_id")),
							catCursor.getString(catCursor
									.getColumnIndex("name")));
				} while (catCursor.moveToNext());
			}
			catCursor.close();
		}

		// Category 0 comes last, after the database categories; like them, its grid appears only
		// if its cursor has rows.
		createGrid(this, campDB, 0, "Miscellaneous");
	}

	/**
	 * Reads one category's features, builds a grid with their adapter, checks the items already in
	 * amenitiesSelected, and appends a header and the grid to the wrapper; a null or empty cursor
	 * adds nothing.
	 */
	private void createGrid(Context context, final CampgroundDB campDB, int catId, String name) {
		final Cursor cursor = campDB.getFeaturesForCategory(catId);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final GridView featureGrid = new GridView(context);
				featureGrid.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
				featureGrid.setNumColumns(3);
				featureGrid.setColumnWidth(AbsListView.LayoutParams.MATCH_PARENT);
				featureGrid.setVerticalSpacing(5);
				featureGrid.setHorizontalSpacing(5);
				featureGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				featureGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
				featureGrid.setGravity(Gravity.CENTER);

				ArrayList<Feature> featureList = new ArrayList<Feature>();
				// Holds adapter positions, not feature ids. Each position is recorded as
				// featureList.size() just before the add, so the third row, if selected, is stored
				// as position 2.
				final ArrayList<Integer> featureListSelected = new ArrayList<Integer>();

				do {
					if (amenitiesSelected.contains(cursor.getInt(cursor
							.getColumnIndex("_id")))) {
						featureListSelected.add(featureList.size());
					}
					featureList.add(new Feature(cursor.getInt(cursor
							.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("name")), cursor.getInt(cursor
							.getColumnIndex("category_id"))));
				} while (cursor.moveToNext());

				CustomArrayAdapter customAdapter = new CustomArrayAdapter(this,
						featureList);
				featureGrid.setAdapter(customAdapter);

				// Replaying a click marks each preselected item as checked under the multiple
				// choice mode. This runs before the listener below is attached, so these clicks do
				// not pass through onAmenitySelected and remove the ids again.
				for (Integer pos : featureListSelected) {
					featureGrid.performItemClick(featureGrid.getAdapter()
							.getView(pos, null, null),
							pos,
							featureGrid.getAdapter().getItemId(pos));

					featureGrid.setSelection(pos);
				}

				featureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The item view's tag is parsed as an integer and toggled in
						// amenitiesSelected.
						onAmenitySelected(Integer.parseInt(v.getTag().toString()));
					}
				});

				Resources resources = context.getResources();
				
				LinearLayout gridWrapper = (LinearLayout) findViewById(R.id.gridViewWrapper);
				TextView gridHeader = new TextView(context);
				gridHeader.setText(name);
				gridHeader.setTextSize(20);
				// Converts 10 dp to pixels for this screen's density.
				int padding = (int) TypedValue.applyDimension(
				        TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
				gridHeader.setPadding(padding, padding, padding, padding);
				gridWrapper.addView(gridHeader);
				gridWrapper.addView(featureGrid);

				resizeGrid(resources, featureGrid);
			}
			cursor.close();
		}
	}
	
	/**
	 * Sets an explicit height of one 70 dp row per three items, rounded up, so all rows are laid
	 * out; for example, 7 items give ceil(7/3.0) = 3 rows, or 210 dp in pixels.
	 */
	private void resizeGrid(Resources resources, GridView grid) {
		ViewGroup.LayoutParams amenityGridParams = grid.getLayoutParams();

		int colHeight = (int) TypedValue.applyDimension(
		        TypedValue.COMPLEX_UNIT_DIP, 70, resources.getDisplayMetrics());

		amenityGridParams.height = ((int) Math.ceil(grid.getCount() / 3.0))
				* colHeight;
		grid.setLayoutParams(amenityGridParams);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.amenitiesfilter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bProcessed = true;
		Intent view_intent;

		switch (item.getItemId()) {
		case R.id.action_apply:
			view_intent = new Intent();
			view_intent.putIntegerArrayListExtra("features", this.amenitiesSelected);
			view_intent.putIntegerArrayListExtra("campIds", this.campIds);
			setResult(RESULT_OK, view_intent);
			finish();

			break;

		case R.id.action_clear:
			view_intent = new Intent();
			view_intent.putIntegerArrayListExtra("features", new ArrayList<Integer>());
			view_intent.putIntegerArrayListExtra("campIds", this.campIds);
			setResult(RESULT_OK, view_intent);
			finish();

			break;

		default:
			// Up, home, settings and help are handled by BaseActivity.
			bProcessed = super.onOptionsItemSelected(item);
		}

		return bProcessed;
	}
	
	/**
	 * Toggles a feature id: it is added when absent and otherwise removed wherever it matches.
	 */
	public void onAmenitySelected(int value) {
		if (!amenitiesSelected.contains(value)) {
			amenitiesSelected.add(value);
		} else {
			for (int i = 0; i < amenitiesSelected.size(); i++) {
				if (amenitiesSelected.get(i) == value) {
					// Because i is a primitive int, remove(int) removes by index, not by value.
					amenitiesSelected.remove(i);
				}
			}
		}
	}
}
