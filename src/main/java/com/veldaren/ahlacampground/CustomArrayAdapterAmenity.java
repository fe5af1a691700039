/*
 * Feeds a grid with one square icon per Feature, where the icon drawable is found by the feature's
 * id and the accessibility text is the feature's full name. The list reference is stored, not
 * copied, so the adapter always reads the caller's current list.
 */
package com.veldaren.ahlacampground;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Grid of amenity icons, one 30 dp tile per Feature in the list.
 */
public class CustomArrayAdapterAmenity extends BaseAdapter {
	private Context mContext;
	private ArrayList<Feature> featuresList;

	public CustomArrayAdapterAmenity(Context context, ArrayList<Feature> featuresList) {
		mContext = context;
		this.featuresList = featuresList;
	}

	@Override
	public int getCount() {
		return featuresList.size();
	}

	@Override
	public Object getItem(int position) {
		return featuresList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the feature's own id, not its position, so item clicks report feature ids.
		return featuresList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		// Size and scale type are set only on a new tile. A recycled tile keeps them, so only the
		// image and description are reset below.
		if (convertView == null) {
			iv = new ImageView(mContext);
			// Converts 30 dp to pixels for the screen density, e.g. 60 px at density 2.0.
			int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mContext.getResources().getDisplayMetrics());
			iv.setLayoutParams(new AbsListView.LayoutParams(pixels, pixels));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			iv = (ImageView) convertView;
		}
		Feature feature = featuresList.get(position);
		// Icon drawable is looked up by feature id, e.g. "feature_12"; 0 leaves the tile empty.
		int id = mContext.getResources().getIdentifier("feature_" + feature.getId(), "drawable", mContext.getApplicationInfo().packageName);
		iv.setImageResource(id);
		iv.setContentDescription(feature.getFullName());
		return iv;
	}
}
