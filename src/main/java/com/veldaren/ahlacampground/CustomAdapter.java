/*
 * Binds each campground cursor row to a list item showing its name, its city, and its distance and
 * bearing from the current position. It also tags the details and favorite buttons with the row
 * id, which CampgroundsActivity reads in showCampgroundDetails and toggleFavorite. newView
 * inflates the row layout and binds it at once.
 */
package com.veldaren.ahlacampground;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends CursorAdapter {
	LayoutInflater inflater;
	
	public CustomAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public void bindView(View v, Context context, Cursor c) {
			
		// The cursor must expose _id, latitude, longitude, name and city columns.
		int row_id = c.getInt(c.getColumnIndex(BaseColumns._ID));
		Campground cpg = new Campground();
		cpg.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
		cpg.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
		cpg.calculateDistanceAndBearing(context);

    	TextView txtCampName = (TextView) v.findViewById(R.id.txtCampgroundName);
        if (txtCampName != null) {
            // Appending "" turns a null value into the text "null" instead of passing null to
            // setText.
            txtCampName.setText(c.getString(c.getColumnIndex("name")) + "");
        }
        TextView txtLoc = (TextView) v.findViewById(R.id.txtCampgroundLoc);
        if (txtLoc != null) {
            txtLoc.setText(c.getString(c.getColumnIndex("city")) + "");
        }
        TextView txtDistance = (TextView) v.findViewById(R.id.txtDistance);
        if (txtDistance != null) {
        	View distanceWrapper = v.findViewById(R.id.distanceWrapper);
        	// A negative distance counts as unknown and hides the wrapper. INVISIBLE keeps its
        	// space so rows stay aligned.
        	if (cpg.getDistance() >= 0) {
        		txtDistance.setText(cpg.getDistanceLabel() + " " + cpg.getBearingLabel());
        		// A recycled row may come hidden from a campground that had no distance.
        		if (distanceWrapper != null) {
        			distanceWrapper.setVisibility(View.VISIBLE);
        		}
        	}
        	else {
        		if (distanceWrapper != null) {
        			distanceWrapper.setVisibility(View.INVISIBLE);
        		}
        	}
        }
    	Button btnDetails = (Button)v.findViewById(R.id.btnViewDetails);
        if (btnDetails != null) {
        	btnDetails.setTag(row_id + "");
        }
        Button btnFavorite = (Button)v.findViewById(R.id.btnFavorite);
        if (btnFavorite != null) {
        	btnFavorite.setTag(R.id.favorites_id,row_id + "");
        	// Favorites are read again for every bound row, one full read of the favorites table
        	// per row.
        	CampgroundDB campgroundDB = new CampgroundDB(context);
        	ArrayList<Integer> favorites = campgroundDB.getFavorites();
        	// The id must be boxed to match the list's Integer elements, which autoboxing does
        	// here.
        	if (favorites.contains(row_id)) {
        		btnFavorite.setBackgroundResource(R.drawable.fav_on);
    			btnFavorite.setTag(R.id.favorites_enabled, "yes");
    		} else {
    			btnFavorite.setBackgroundResource(R.drawable.fav_off);
    			btnFavorite.setTag(R.id.favorites_enabled, "no");
    		}
        }
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.android_campgrounds_listitem, parent, false);
		// CursorAdapter's getView also calls bindView after newView, so a new row is bound twice.
		bindView(v, context, cursor);
		return v;
	}
}
