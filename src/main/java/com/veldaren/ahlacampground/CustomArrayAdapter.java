/*
 * Serves a list of Feature objects as fixed-size checkable grid tiles. Each tile shows the
 * feature's icon above its name and carries the feature id as its tag.
 */
package com.veldaren.ahlacampground;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class CustomArrayAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Feature> featuresList;
	
	public CustomArrayAdapter(Context context, ArrayList<Feature> featuresList) {
		mContext = context;
		this.featuresList = featuresList;
	}
	
	@Override
	public int getCount() {
		return featuresList.size();
	}
	
	@Override
	public Object getItem(int position) {
		// The adapter exposes no item or id, so callers match positions against their own feature
		// list or read the tile's tag.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CheckedTextView tv;
		if (convertView == null) {
			tv = new CheckedTextView(mContext);
			// New tiles are 90 × 70 dp converted to pixels, so at density 2 they are 180 × 140 px.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, mContext.getResources().getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, mContext.getResources().getDisplayMetrics());
			tv.setLayoutParams(new AbsListView.LayoutParams(width, height));
			tv.setLines(3);
			tv.setTextSize(12);
			tv.setBackgroundResource(R.drawable.gridview);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			// A recycled tile keeps its styling, and only its icon, text and tag are reset below.
			tv = (CheckedTextView) convertView;
		}
		Feature feature = featuresList.get(position);
		// A null entry leaves a recycled tile showing its previous feature.
		if (feature != null) {
			// Icon drawable is looked up by feature id, e.g. "feature_12"
			int id = mContext.getResources().getIdentifier("feature_" + feature.getId(), "drawable", mContext.getApplicationInfo().packageName);
			// getIdentifier returns 0 when no such drawable exists, and 0 here means no top icon.
			tv.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);
			tv.setText(feature.getName());
			tv.setTag(feature.getId());
		}
		return tv;
	}
}
