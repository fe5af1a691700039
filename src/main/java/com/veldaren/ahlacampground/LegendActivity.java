/*
 * Shows the amenities of one campground as one titled, three-column grid per feature category.
 * onCreate loads the campground's feature ids once, calls createGrid for each category returned by
 * CampgroundDB, and finally calls it for category 0 under "Miscellaneous". createGrid keeps only
 * the features in that id list and appends a heading and a GridView to the gridViewWrapper layout.
 * resizeGrid then gives that grid a fixed height based on its row count.
 */
package com.veldaren.ahlacampground;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LegendActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra gives campground id 0.
        int id = intent.getIntExtra("campground_id", 0);
        final CampgroundDB campgroundDB = new CampgroundDB(this);

        setContentView(R.layout.activity_amenities);
        ArrayList<Integer> amenities = campgroundDB.getFeatureIdsForCampground(id);
        Cursor curCats = campgroundDB.getFeatureCategories();
        if (curCats != null) {
            if (curCats.moveToFirst()) {
                do {
                    int catId = curCats.getInt(curCats.getColumnIndex("_id"));
                    String catName = curCats.getString(curCats.getColumnIndex("name"));
                    this.createGrid(this, campgroundDB, amenities, catId, catName);
                } while (curCats.moveToNext());
            }
            curCats.close();
        }
        // Category 0 is added last, so its grid, if it has any matching features, appears below
        // all the other categories.
        this.createGrid(this, campgroundDB, amenities, 0, "Miscellaneous");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void createGrid(Context context, CampgroundDB campDB,ArrayList<Integer> amenities, int catId, String catName){
        Cursor cur = campDB.getFeaturesForCategory(catId);
        if (cur != null) {
            if ( cur.moveToFirst() ) {
                ArrayList<Feature> featArray= new ArrayList<>();
                do {
                    int featId = cur.getInt(cur.getColumnIndex("_id"));
                    // Category features this campground lacks are skipped. contains does a linear
                    // scan of the id list for each row.
                    if (amenities.contains(featId)){
                        featArray.add(new Feature(
                                featId,
                                cur.getString(cur.getColumnIndex("name")),
                                cur.getInt(cur.getColumnIndex("category_id"))));
                    }
                } while (cur.moveToNext());
                // A category with no matching features adds neither a heading nor a grid.
                if (featArray.size() > 0) {
                    GridView gridView = new GridView(context);

                    gridView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,GridView.LayoutParams.MATCH_PARENT));
                    gridView.setNumColumns(3);
                    gridView.setColumnWidth(GridView.LayoutParams.MATCH_PARENT);
                    gridView.setVerticalSpacing(5);
                    gridView.setHorizontalSpacing(5);
                    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

                    CustomArrayAdapter adapter = new CustomArrayAdapter(this, featArray);
                    gridView.setAdapter(adapter);
                    Resources r = context.getResources();
                    LinearLayout layout = (LinearLayout) findViewById(R.id.gridViewWrapper);
                    TextView text = new TextView(context);
                    text.setText(catName);
                    text.setTextSize(20F);
                    // 10dp of padding is converted to pixels for the current screen density and
                    // then truncated to an int.
                    int paddingDp = 10;
                    float paddingPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp,
                             r.getDisplayMetrics());

                    int padding = (int)paddingPixels;
                    text.setPadding(padding,padding,padding,padding);
                    layout.addView(text);
                    layout.addView(gridView);
                    // Resizing happens after the adapter is set, so getCount reports every item in
                    // the grid.
                    this.resizeGrid(r,gridView);
                }
            }
            cur.close();
        }
    }

    private void resizeGrid(Resources r, GridView g){
        ViewGroup.LayoutParams params = g.getLayoutParams();
        // Rows of three: 7 features give ceil(7/3.0) = 3 rows. Dividing by 3.0 avoids integer
        // division, which would give 2.
        int rows = (int) Math.ceil(g.getCount()/3.0);
        float rowHeightDp = 70F;
        float rowHeightPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowHeightDp,
                r.getDisplayMetrics());
        // One row is 70dp in pixels, truncated before the multiplication. At density 1.5 that is
        // 105 px, so 3 rows give 315 px, enough room for all rows in the stacked layout.
        params.height = rows * (int)rowHeightPixels;
        g.setLayoutParams(params);
    }
}
