/*
 * Runs the app's main screen, which switches between an offline map with campground markers and a
 * search form. showMap and showSearch each rebuild the layout, set currMode and flip the
 * action-bar items, and do nothing when that mode is already showing. Location comes from two
 * places: the static MyLocationOverlay drawn on the map, and a bound MyLocationService that
 * receives "startListening" or "stopListening" commands through startService as the screen resumes
 * and pauses. Changes to the gps_enabled and gps_follow preferences are pushed to the overlay
 * while the map shows. Search, nearby and filter actions ask CampgroundDB for campground ids, then
 * either open CampgroundsActivity with them or redraw the markers.
 */
package com.veldaren.ahlacampground;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.layer.MyLocationOverlay;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * Hosts two modes, "map" and "search", tracked in currMode. Map layers keep a fixed order: tile
 * renderer at 0, location overlay at 1 (with GPS on), campground markers above them.
 */
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Null while the search layout shows; showSearch clears it and showMap assigns it from the new
	 * layout, so saveMapPosition checks it before reading the center.
	 */
	private MapView mapView;
	/**
	 * Static, so every MainActivity instance shares it; it is null whenever GPS is off or search
	 * mode is showing, which onResume and onSharedPreferenceChanged check before using it.
	 */
	private static MyLocationOverlay currLocation;
	/**
	 * One explicit intent, reused both for binding and for every startService command; its action
	 * is overwritten before each send.
	 */
	private Intent locationService;
	/**
	 * Holds "" until the first mode is shown, then "map" or "search"; it is saved and restored
	 * across recreation through onSaveInstanceState.
	 */
	private String currMode;
	CampgroundDB campgroundDB;
	private TileRendererLayer tileRendererLayer;
	private TileCache tileCache;
	private SharedPreferences sharedPref;
	private DownloadReceiver dlReceiver;
	String searchName = "";
	
	/**
	 * Feature ids picked in AmenitiesActivity; when not empty they narrow the filter result to
	 * campgrounds with those features. The Clear button resets them.
	 */
	ArrayList<Integer> features;
	/**
	 * searchName and searchFavorites keep the last filter choices so the dialog reopens with them
	 * filled in.
	 */
	boolean searchFavorites = false;
	private Menu mainMenu;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#683812")));
		}
		// Looks up the platform's own action-bar title view by resource name; getIdentifier
		// returns 0 when it is absent, and then the recolouring is skipped.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (titleId > 0) {
			TextView titleView = (TextView) findViewById(titleId);
			if (titleView != null) {
				titleView.setTextColor(Color.WHITE);
			}
		}

		//Sets up the location services to listen for any changes in our location.
		locationService = new Intent(this, MyLocationService.class);
		// Binding is asynchronous, so mBounded and myLocationService stay unset until
		// mConnection.onServiceConnected runs.
		bindService(locationService, mConnection, Context.BIND_AUTO_CREATE);

		// An empty mode matches neither "map" nor "search", so the first showMap or showSearch
		// call always builds its layout.
		currMode = "";
		// Registered in onResume, like the other screens.
		dlReceiver = new DownloadReceiver();
		campgroundDB = new CampgroundDB(this);
		features = new ArrayList<Integer>();

		// Must run before showMap uses AndroidGraphicFactory to convert drawables and to build the
		// tile renderer.
		AndroidGraphicFactory.createInstance(this.getApplication());

		String currStateMode = "";
		// A mode saved by onSaveInstanceState wins over the default-view setting, so recreating
		// the activity, for example on rotation, returns to the same mode.
		if (savedInstanceState != null) {
			if(savedInstanceState.getSerializable("currMode") != null) {
				currStateMode = (String) savedInstanceState.getSerializable("currMode");
			}
		}

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPref.registerOnSharedPreferenceChangeListener(this);

		// Must come after sharedPref is assigned, because checkGPSEnabled reads the gps_enabled
		// preference.
		this.checkGPSEnabled();

		if (currStateMode == null || currStateMode.equals("")) {
			// Depending on the current settings, we display either the map or search selection page.
			String setting = sharedPref.getString("app_default_view", "map");
			// Any stored value other than "search" shows the map.
			if (setting.equals("search")) {
				this.showSearch();
			} else {
				this.showMap();
			}
		}
		else 
		{
			if (currStateMode.equals("search")) {
				this.showSearch();
			} else {
				this.showMap();
			}
			
		}
		//Displays the help window to the new user
		if (sharedPref.getBoolean("show_initial_help", true)) {
			Intent help_intent = new Intent(this, HelpActivity.class);
			startActivity(help_intent);
			// Cleared after the first launch, so the help screen opens only once.
			sharedPref.edit().putBoolean("show_initial_help", false).apply();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// A finished screen stops acting on setting changes, so it leaves currLocation alone.
		sharedPref.unregisterOnSharedPreferenceChangeListener(this);
		// The cache is created lazily in showMap, so it is still null if the map was never shown.
		if (tileCache != null) {
			tileCache.destroy();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// mBounded only turns true once the connection callback has run; unbindService throws for
		// a connection that is not bound.
		if(mBounded) {
			unbindService(mConnection);
			mBounded = false;
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		mainMenu = menu;
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem menuItem;
		menuItem = mainMenu.findItem(R.id.action_map);
		menuItem.setVisible(currMode.equals("search"));
		menuItem = mainMenu.findItem(R.id.action_search);
		if (menuItem != null) {
			menuItem.setVisible(currMode.equals("map"));
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the center before the overlay and service stop, so the next showMap reopens at
		// this spot.
		this.saveMapPosition();
		if (locationService != null) {
			locationService.setAction("stopListening");
			startService(locationService);
		}
		if (currLocation != null) {
			currLocation.disableMyLocation();
		}
		// Pairs with the registerReceiver call in onResume.
		unregisterReceiver(dlReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The overlay is turned back on only if the preference is on, the map is showing, and
		// onPause left it disabled.
		if (currLocation != null && sharedPref.getBoolean("gps_enabled", true) && currMode.equals("map") && !currLocation.isMyLocationEnabled()) {
			currLocation.enableMyLocation(false);
		}
		if (locationService != null) {
			locationService.setAction("startListening");
			startService(locationService);
		}
		// onStop unbinds, so the service is bound again here.
		if (!mBounded) {
			bindService(locationService, mConnection, Context.BIND_AUTO_CREATE);
		}
		// DownloadReceiver gets download-complete broadcasts only while the activity is resumed.
		registerReceiver(dlReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		campgroundDB = new CampgroundDB(this);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("currMode", currMode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the AmenitiesActivity launch from the filter dialog; on RESULT_OK its
		// "features" list replaces the current one, otherwise the old list stays.
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK) {
				this.features = data.getIntegerArrayListExtra("features");
			}
		}
	}


	/**
	 * Turns off the overlay if one exists, tells the service to stop listening, and greys out both
	 * location buttons.
	 */
	protected void disableLocation() {
		if (currLocation != null) {
			currLocation.disableMyLocation();
		}
		locationService.setAction("stopListening");
		this.startService(locationService);
		Button btn = (Button) findViewById(R.id.nearMeBtn);
		btn.setEnabled(false);
		btn = (Button) findViewById(R.id.currentPositionBtn);
		btn.setEnabled(false);
	}

	/**
	 * Requires currLocation to be set already; initCurrLocation and onSharedPreferenceChanged only
	 * call it after the overlay has been created.
	 */
	protected void enableLocation() {
		checkGPSEnabled();
		currLocation.enableMyLocation(false);
		locationService.setAction("startListening");
		this.startService(locationService);
		Button btn = (Button) findViewById(R.id.nearMeBtn);
		btn.setEnabled(true);
		btn = (Button) findViewById(R.id.currentPositionBtn);
		btn.setEnabled(true);
	}


	public void findCampgrounds(View sender) {
		campgroundDB.emptyNearby();
		Intent campgrounds_intent = new Intent(this, CampgroundsActivity.class);
		// This local shadows the searchName field, so text typed on the search form does not
		// change the filter dialog's remembered name.
		String searchName = "";
		String searchLocation = "";
		// Text from either view is used only when the view exists in the current layout; otherwise
		// an empty string is passed.
		EditText txt = (EditText) findViewById(R.id.searchName);
		if (txt != null) {
			Editable ed = txt.getText();
			if (ed != null) {
				searchName = ed.toString();
			}
		}
		AutoCompleteTextView act = (AutoCompleteTextView) findViewById(R.id.searchLocation);
		if (act != null) {
			Editable ed = act.getText();
			if (ed != null) {
				searchLocation = ed.toString();
			}
		}
		campgrounds_intent.putIntegerArrayListExtra("campIds", campgroundDB.getCampgroundIds (searchName, searchLocation));
		startActivity(campgrounds_intent);

	}

	public void initCurrLocation()
	{
		Drawable drawable = getResources().getDrawable(R.drawable.current_position);
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		currLocation = new MyLocationOverlay(this, mapView.getModel().mapViewPosition, bitmap);
		currLocation.setSnapToLocationEnabled(sharedPref.getBoolean("gps_follow", true));
		// Index 1 places the overlay just above the tile layer at 0 and below the markers, which
		// is the layout showCampgroundsOnMap relies on. The tile layer must already be in the list
		// for this insert to be valid.
		mapView.getLayerManager().getLayers().add(1, currLocation);
		enableLocation();

	}

	public void moveMapToCurrentPosition(View sender)
	{
		// getLastLocation stays null until the overlay gets its first fix, and then the toast is
		// shown instead.
		Location currPos = currLocation.getLastLocation();
		if (currPos != null) {
			mapView.getModel().mapViewPosition.setCenter(new LatLong(currPos.getLatitude(), currPos.getLongitude()));
			// Zooms to 13, closer than the level 10 used when the map first opens.
			mapView.getModel().mapViewPosition.setZoomLevel((byte) 13);
		} 
		else {
			Toast toast = Toast.makeText(this, R.string.location_unknown, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public void showNearMe(View sender)
	{
		Location currPos = null;
		// In map mode the position comes from the overlay; in search mode it comes from the bound
		// service.
		if (currMode.equals("map")) {
			currPos = currLocation.getLastLocation();
		}
		else
		{
			if (mBounded) {
				currPos = myLocationService.getLocation();
				// A bound service with no fix is told to start listening, but this tap still ends
				// with the toast; when not bound, binding starts so a later tap can get a
				// position.
				if (currPos == null && locationService != null) {
					locationService.setAction("startListening");
					this.startService(locationService);								
				}
			}
			else {
				bindService(locationService, mConnection, BIND_AUTO_CREATE);
			}
		}

		if (currPos != null) {
			Intent campgrounds_intent = new Intent(this, CampgroundsActivity.class);
			campgrounds_intent.putIntegerArrayListExtra("campIds", campgroundDB.getNearbyCampgroundIds(currPos.getLatitude(), currPos.getLongitude(), this));
			startActivity(campgrounds_intent);
		}
		else {
			Toast toast = Toast.makeText(this, R.string.location_unknown, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent settings_intent = new Intent(this, SettingsActivity.class);
			startActivity(settings_intent);
			return true;
		case R.id.action_help:
			Intent help_intent = new Intent(this, HelpActivity.class);
			if (currMode.equals("map")) {
				help_intent.putExtra("topic", "MainActivityMap");
			} else {
				help_intent.putExtra("topic", "MainActivitySearch");
			}
			startActivity(help_intent);
			return true;
		case R.id.action_search:
			this.showSearch();
			return true;
		case R.id.action_map:
			this.showMap();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Acts only in map mode; in search mode currLocation is null, and showMap reads these
		// preferences again when the map is next built.
		if (key.equals("gps_enabled") && currMode.equals("map")) {
			if (currLocation == null) {
				// Creates the overlay when GPS is switched on after the map was built with it off;
				// initCurrLocation already calls enableLocation, so that method then runs twice.
				initCurrLocation();
			}
			if (prefs.getBoolean("gps_enabled", true)) {
				this.enableLocation();
			}
			else {
				this.disableLocation();
			}
		}
		if (key.equals("gps_follow") && currMode.equals("map") && currLocation != null) {
			currLocation.setSnapToLocationEnabled(prefs.getBoolean("gps_follow", true));
		}
	}

	public void showMap()
	{
		if (currMode == null || !(currMode.equals("map"))) {
			// The map allows any orientation, while showSearch locks the screen to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			campgroundDB = new CampgroundDB(this);
			// The offline map file sits in the app's external files directory; when it is missing,
			// a toast is shown and search mode opens instead.
			File mapFile = new File(getExternalFilesDir(null) + "/alberta.map");
			if(mapFile.exists()) {
				setContentView(R.layout.activity_main_map);
				mapView = (MapView) findViewById(R.id.mapView);
				// Created once and kept across mode switches; onDestroy releases it.
				if (tileCache == null) {
					tileCache = AndroidUtil.createTileCache(this, "mapcache",
							mapView.getModel().displayModel.getTileSize(), 1f, 
							mapView.getModel().frameBufferModel.getOverdrawFactor());
				}
				mapView.setClickable(true);
				// Restore the last saved map center.
				final String snapShotLatitude = "map_latitude";
				final String snapShotLongitude = "map_longitude"; 
				// saveMapPosition stores the center as strings; 53 and -113 are used until a
				// position has been saved.
				double lat = Double.parseDouble(sharedPref.getString(snapShotLatitude, "53"));
				double lng = Double.parseDouble(sharedPref.getString(snapShotLongitude, "-113"));

				mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lng));
				// Only the center is restored, and the zoom is reset to 10 each time.
				mapView.getModel().mapViewPosition.setZoomLevel((byte) 10);
				mapView.setBuiltInZoomControls(true);
				mapView.getMapZoomControls().setZoomControlsGravity(Gravity.TOP | Gravity.END);
				this.tileRendererLayer = new TileRendererLayer(
						tileCache, mapView.getModel().mapViewPosition,
						false, AndroidGraphicFactory.INSTANCE);
				this.tileRendererLayer.setMapFile(mapFile);
				this.tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
				mapView.getLayerManager().getLayers().add(0, this.tileRendererLayer);
				if (sharedPref.getBoolean("gps_enabled", true)) {
					this.initCurrLocation();
				} else {
					// disableLocation also stops the service and disables the buttons in the new
					// layout; with currLocation null, markers start at index 1.
					this.disableLocation();
					currLocation = null;
				}
				currMode = "map";

				if (mainMenu != null) {
					MenuItem menuItem;
					menuItem = mainMenu.findItem(R.id.action_map);
					if (menuItem != null) {
						menuItem.setVisible(false);
					}
					menuItem = mainMenu.findItem(R.id.action_search);
					if (menuItem != null) {
						menuItem.setVisible(true);
					}
				}

				// Draws every campground; the filter dialog can later replace these markers with a
				// subset.
				Cursor campgrounds = campgroundDB.getCampgrounds();
				this.showCampgroundsOnMap(campgrounds);
				campgrounds.close();
			}
			else {
				Toast toast = Toast.makeText(this, "Map Has Not Been Downloaded", Toast.LENGTH_SHORT);
				toast.show();
				this.showSearch();
			}
		}
	}

	private void showCampgroundsOnMap(Cursor campgrounds) {
		Drawable drawable = getResources().getDrawable(R.drawable.camp_icon);
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		// remove previous markers
		Layers layers = mapView.getLayerManager().getLayers();
		// Markers start above the tile layer and the location overlay, when the overlay is on the
		// map. The rest is removed from the top down, so the remaining indexes stay valid.
		int currLayer = currLocation != null && layers.contains(currLocation) ? 2 : 1;
		for (int x = layers.size() - 1; x >= currLayer; x--) {
			layers.remove(x);
		}
		if (campgrounds != null && campgrounds.moveToFirst()) {	
			do {
				// A final copy is captured by the anonymous marker, so each marker opens its own
				// campground.
				final int campground_id = campgrounds.getInt(campgrounds.getColumnIndex("_id"));
				LatLong pos = new LatLong(campgrounds.getDouble(campgrounds.getColumnIndex("latitude")), campgrounds.getDouble(campgrounds.getColumnIndex("longitude")));
				Marker marker = new Marker(pos, bitmap, 0, 0) {
					@Override public boolean onTap(LatLong geoPoint, Point viewPosition,	Point tapPoint) {
						boolean success = false;
						// A tap outside this marker's bitmap returns false, which leaves the tap
						// for other layers to handle.
						if (this.contains(viewPosition, tapPoint)) {
							// Open the tapped campground
							Intent i = new Intent(MainActivity.this, CampgroundActivity.class);
							i.putExtra("campground_id", campground_id);
							MainActivity.this.startActivity(i);
							success = true;
						}
						return success;
					}
				};
				// Each marker goes in at the next index, so markers keep cursor order and stay
				// above the base layers.
				layers.add(currLayer++, marker);
			} while (campgrounds.moveToNext());
		}		
	}

	private void saveMapPosition() {
		final String snapShotLatitude = "map_latitude";
		final String snapShotLongitude = "map_longitude"; 
		if (mapView != null) {
			// Stored as strings because showMap reads them back with Double.parseDouble.
			sharedPref.edit().putString(snapShotLatitude, "" + mapView.getModel().mapViewPosition.getCenter().latitude).apply();
			sharedPref.edit().putString(snapShotLongitude, "" + mapView.getModel().mapViewPosition.getCenter().longitude).apply();
		}
	}

	public void showSearch()
	{

		if (currMode == null || !(currMode.equals("search"))) {
			// When we go to search, we turn off the GPS.
			if (currLocation != null) {
				currLocation.disableMyLocation();
			}
			// Saved before mapView is cleared, because saveMapPosition skips the save when mapView
			// is null.
			this.saveMapPosition();
			if (mapView != null) {
				// Only the tile layer is removed and destroyed; tileCache is kept for the next
				// showMap.
				mapView.getLayerManager().getLayers().remove(this.tileRendererLayer);
				this.tileRendererLayer.onDestroy();
				mapView = null;
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// With currLocation null, onResume and the preference listener leave location alone in
			// search mode.
			currLocation = null;
			setContentView(R.layout.activity_main_search);
			currMode = "search";

			if (mainMenu != null) {
				MenuItem menuItem;
				menuItem = mainMenu.findItem(R.id.action_map);
				if (menuItem != null) {
					menuItem.setVisible(true);
				}
				menuItem = mainMenu.findItem(R.id.action_search);
				if (menuItem != null) {
					menuItem.setVisible(false);
				}
			}

			AutoCompleteTextView locationSelect = (AutoCompleteTextView) findViewById(R.id.searchLocation);
			// Location names from the database fill the autocomplete list of the search form.
			String[] locations = this.campgroundDB.getLocationArray();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.location_list_item,
					locations);
			locationSelect.setAdapter(adapter);
		}
	}

	public void onClickFilter(View view) {
		AlertDialog.Builder filter = new AlertDialog.Builder(this);
		LayoutInflater inflater = this.getLayoutInflater();
		View v = inflater.inflate(R.layout.activity_filter, null);
		filter.setView(v);
		final EditText filter_name = (EditText) v.findViewById(R.id.txt_campground_filter_name);
		if (filter_name != null) {
			filter_name.setText(searchName);
		}
		final Switch filter_favorites = (Switch) v.findViewById(R.id.btnFilterByFavorites);
		if (filter_favorites != null) {
			filter_favorites.setChecked(searchFavorites);
		}
		filter.setPositiveButton(R.string.action_apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ArrayList<Integer> searchIds = new ArrayList<Integer>();
				MainActivity.this.searchName = filter_name.getText().toString();
				MainActivity.this.searchFavorites = filter_favorites.isChecked();
				// With both a name and favorites, the result is their intersection; for example
				// name ids [3,5,8] and favorites [5,9] give [5].
				if (!MainActivity.this.searchName.equals("") && MainActivity.this.searchFavorites) {
					ArrayList<Integer> nameIds = campgroundDB.getCampgroundIds(searchName, "");
					ArrayList<Integer> favoriteIds = campgroundDB.getFavorites();
					if (nameIds.size() > 0 && favoriteIds.size() > 0) {
						for (Integer x : nameIds) {
							if (favoriteIds.contains(x)) {
								searchIds.add(x);
							}
						}
					}
				}
				else if (!MainActivity.this.searchName.equals("")) {
					searchIds = campgroundDB.getCampgroundIds(searchName, "");
				}
				else if (MainActivity.this.searchFavorites) {
					searchIds = campgroundDB.getFavorites();
				}
				else {
					// With no name and no favorites, every campground is a candidate.
					searchIds = campgroundDB.getIdArrayFromCursor(campgroundDB.getCampgrounds());
				}
				// Chosen features narrow the result further, keeping only ids that also appear in
				// the feature query's campground_id column.
				if (features.size() > 0 && searchIds.size() > 0) {
					ArrayList<Integer> featureCamps = campgroundDB.getIdArrayFromCursor(campgroundDB.getCampgroundsForFeatures(features), "campground_id");
					ArrayList<Integer> tempCamps = new ArrayList<Integer>();
					for (Integer x: searchIds) {
						if (featureCamps.contains(x)) {
							tempCamps.add(x);
						}
					}
					searchIds = tempCamps;
				}
				// An empty result leaves the previous markers in place and only shows a toast.
				if (searchIds.size() > 0) {
					Cursor campgrounds = campgroundDB.getCampgroundsFromIds(searchIds);
					MainActivity.this.showCampgroundsOnMap(campgrounds);
					if (campgrounds != null) {
						campgrounds.close();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), "No campgrounds were found", Toast.LENGTH_LONG).show();
				}
			}
		});
		filter.setNegativeButton(R.string.action_clear, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Clear resets all three criteria and redraws every campground.
				MainActivity.this.searchName = "";
				MainActivity.this.searchFavorites = false;
				features = new ArrayList<Integer>();
				Cursor campgrounds = campgroundDB.getCampgrounds();
				MainActivity.this.showCampgroundsOnMap(campgrounds);
				if (campgrounds != null) {
					campgrounds.close();
				}
			}
		});			

		Button filterByAmenities = (Button) v.findViewById(R.id.btnFilterByAmenities);
		if (filterByAmenities != null) {
			filterByAmenities.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent amenities_intent = new Intent(MainActivity.this, AmenitiesActivity.class);
					// The result comes back through onActivityResult with request code 1.
					amenities_intent.putIntegerArrayListExtra("campIds", campgroundDB.getIdArrayFromCursor(campgroundDB.getCampgrounds()));
					amenities_intent.putIntegerArrayListExtra("features", features);
					startActivityForResult(amenities_intent, 1);
				}
			});
		}

		// Create the AlertDialog object and show it
		AlertDialog dialog = filter.create();
		dialog.show();
	}

	public void onClickFavorites(View view) {
		campgroundDB.emptyNearby();
		Intent i = new Intent(this, CampgroundsActivity.class);
		i.putIntegerArrayListExtra("campIds", campgroundDB.getFavorites());
		startActivity(i);
	}

	public void checkGPSEnabled() 
	{
		// Prompts only when the gps_enabled preference is on and both the GPS and network
		// providers are off.
		if (sharedPref.getBoolean("gps_enabled", true)) {
			LocationManager locationManager = (LocationManager) getSystemService( LOCATION_SERVICE );
			if (!Global.locationDisabledAlertShown && !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) 
				&& !locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
				// Setting the flag first means later checks skip the prompt while the flag stays
				// set.
				Global.locationDisabledAlertShown = true;
				// Build the alert dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.gps_disabled_title);
				builder.setMessage(R.string.gps_disabled_message);
	            builder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	               startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	             });
	              // No just closes the dialog; Yes opens the system location settings.
	              builder.setNegativeButton(R.string.action_no, null);
	              builder.create().show();
			}
		}

	}

	/**
	 * Stays null until the service connects, and is cleared again if it disconnects.
	 */
	MyLocationService myLocationService;
	boolean mBounded;

	/** Defines callbacks for service binding, passed to bindService() */
	ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to MyLocationService, cast the IBinder and get the service instance
			mBounded = true;
			MyLocationService.LocalBinder binder = (MyLocationService.LocalBinder) service;
			// The binder is local, so the service instance can be called directly, as showNearMe
			// does with getLocation.
			myLocationService = binder.getServiceInstance(); //Get instance of your service!
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the flag makes showNearMe and onResume bind again.
			mBounded = false;
			myLocationService = null;
		}
	};

}
