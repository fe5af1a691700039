/*
 * Keeps a local SQLite database holding the favorites and nearby tables, with a downloaded
 * campground listing attached to it as schema "cpg", and answers the app's searches as cursors or
 * id lists. Every read through query uses one static connection held by the nested helper.
 * Constructing a CampgroundDB therefore closes and reopens that connection with the listing
 * attached, and unloadCampgroundDb closes it for every instance. A nearby search first fills the
 * nearby table with distances, and getCampgroundsFromIds later joins that table to sort by
 * distance.
 */
package com.veldaren.ahlacampground;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.PointF;
import android.provider.BaseColumns;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class CampgroundDB {
	private static final String DB_FAVORITES        = "favorites";
	private static final String DB_NEARBY           = "nearby";
	/**
	 * Tables prefixed "cpg." live in the attached listing file, while favorites and nearby live in
	 * the app's own database.
	 */
	private static final String DB_CAMPGROUND_TABLE = "cpg.campgrounds";
	private static final String DB_LOCATION_TABLE   = "cpg.locations";
	private static final String DB_FEATURE_TABLE    = "cpg.features";
	private static final String DB_FEATURE_CATEGORY_TABLE = "cpg.feature_categories";
	private static final String DB_CAMPGROUND_FEATURES_TABLE = "cpg.campground_features";

	/**
	 * Raising this value makes the helper's onUpgrade drop and recreate favorites and nearby,
	 * which discards any stored favorites.
	 */
	private static final int dbVersion = 2;
	private final CampgroundDatabaseHelper mDatabaseHelper;
	
	/**
	 * Building the helper opens the shared connection and tries to attach the listing, so each new
	 * instance shows a toast if the listing file is absent.
	 */
	public CampgroundDB(Context ctx) {
		mDatabaseHelper = new CampgroundDatabaseHelper(ctx, dbVersion);
	}
	
	public void loadCampgroundDb() {
		mDatabaseHelper.loadCampgrounds();
	}
	
	/**
	 * The connection is static, so closing it affects every CampgroundDB instance until one is
	 * constructed again or loadCampgroundDb runs.
	 */
	public void unloadCampgroundDb() {
		mDatabaseHelper.unloadCampgrounds();
	}
	
	// Returns null when the listing is not attached or the query has no rows
	private Cursor query(String table, String selection, String[] selectionArgs, String[] columns, String sort) {
		// The flag is set on this instance's helper only after the ATTACH statement has run.
		if (mDatabaseHelper.hasCampgroundDb()) {
			Cursor cursor = null;
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(table);
			// The shared connection, which holds the listing as last attached by any helper.
			SQLiteDatabase db = CampgroundDatabaseHelper.mDatabase;
			if (db != null) {
				cursor = builder.query(db, columns, selection, selectionArgs, null, null, sort);
				// An empty result is closed here, so callers only need to test for null before
				// reading rows.
				if (cursor != null && !cursor.moveToFirst()) {
					cursor.close();
					cursor = null;
				}
				return cursor;
			}
		}
		return null;
	}
	
	/**
	 * Finds the point reached by travelling range metres from point along a bearing in degrees
	 * clockwise from north, on a sphere of radius 6371 km. point.x is latitude and point.y is
	 * longitude, both in degrees.
	 */
	public static PointF calculateDerivedPosition(PointF point, double range, double bearing) {
		// range is in meters
		double EarthRadius = 6371000; //m
		double latA = Math.toRadians(point.x);
		double lonA = Math.toRadians(point.y);
		// For example, 50000 m gives 50000 / 6371000 ≈ 0.00785 radians of arc.
		double angularDistance = range / EarthRadius;
		double trueCourse = Math.toRadians(bearing);
		double lat = Math.asin(
				Math.sin(latA) * Math.cos(angularDistance) +
				Math.cos(latA) * Math.sin(angularDistance)
				* Math.cos(trueCourse)
		);
		double dlon = Math.atan2(
				Math.sin(trueCourse) * Math.sin(angularDistance)
				* Math.cos(latA),
				Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat)
		);
		// Shifts by π, takes the remainder over 2π and shifts back, so a longitude past +180°
		// wraps round to the western side.
		double lon = ((lonA + dlon + Math.PI) % (Math.PI*2)) - Math.PI;
		lat = Math.toDegrees(lat);
		lon = Math.toDegrees(lon);
		return new PointF( (float)lat, (float)lon );
	}
	
	public ArrayList<Integer> getIdArrayFromCursor(Cursor cursor) {
		return getIdArrayFromCursor(cursor, BaseColumns._ID);
	}
	
	/**
	 * Reads idField from every row and then closes the cursor, so the cursor cannot be used
	 * afterwards. A null cursor gives an empty list.
	 */
	public ArrayList<Integer> getIdArrayFromCursor(Cursor cursor, String idField) {
		ArrayList<Integer> theList = new ArrayList<Integer>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				int campId = cursor.getInt(cursor.getColumnIndex(idField));
				theList.add(campId);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return theList;
	}
	
	/**
	 * Builds one "_id = ?" term per id, joined with OR. For example, ids [4, 9] give "_id = ? OR
	 * _id = ?" with args {"4","9"}. An empty list leaves the selection empty, which matches every
	 * campground.
	 */
	public Cursor getCampgroundsFromIds(ArrayList<Integer> campIds) {
		String selection = "";
		ArrayList<String> listArgs = new ArrayList<String>();
		for (int i = 0; i < campIds.size(); i++) {
			if(i == 0)
				selection += BaseColumns._ID + " = ?";
			else
				selection += " OR " + BaseColumns._ID + " = ?";
			listArgs.add(campIds.get(i).toString());
		}
		String[] selectionArgs = listArgs.toArray(new String[listArgs.size()]);
		// The LEFT JOIN keeps campgrounds that have no nearby row. SQLite sorts their NULL
		// distance before any number in ascending order, and ties fall back to name.
		String tables = DB_CAMPGROUND_TABLE + " LEFT JOIN nearby ON (" + DB_CAMPGROUND_TABLE + "._id = nearby.campground_id)";
		return query(tables, selection, selectionArgs, null, "distance ASC, name ASC");
	}

	public ArrayList<Integer> getCampgroundIds(String name, String location) {
		return getIdArrayFromCursor(getCampgrounds(name, location));
	}
	
	public Cursor getCampgrounds() {
		return getCampgrounds(null, null);
	}
	
	/**
	 * Both filters are optional. A non-empty name matches as a substring through LIKE "%name%". A
	 * location name is first turned into its id, and an unknown location (id 0) is dropped from
	 * the filter rather than matching nothing.
	 */
	public Cursor getCampgrounds(String name, String location) {
		String selection = "";
		ArrayList<String> listArgs = new ArrayList<String>();
		if (name != null && !name.equals("")) {
			selection = "name LIKE ?";
			listArgs.add("%" + name + "%");
		}
		if (location != null && !location.equals("")) {
			int locationId = getLocation(location);
			if (locationId > 0) {
				selection += selection.length() > 0 ? " AND " : "";
				selection += "location_id = ?";
				listArgs.add("" + locationId);
			}
		}
		String[] selectionArgs = listArgs.toArray(new String[listArgs.size()]);
		return query(DB_CAMPGROUND_TABLE, selection, selectionArgs, null, "name");
	}
		
	/**
	 * Fills the nearby table with every listed campground inside a box reaching 50 km each way
	 * from the given point, then returns their ids nearest first.
	 */
	public ArrayList<Integer> getNearbyCampgroundIds(double currentLat, double currentLong, Context context) {
		float radius = 50000; //in meters
		
		// Create a geographic bounding box from those points
		PointF center = new PointF( (float)currentLat, (float)currentLong );
		// Despite their names, these four points lie due north (0°), east (90°), south (180°) and
		// west (270°) of the centre. radius * Math.sqrt(1.0) is simply 50000 m.
		PointF neCorner = calculateDerivedPosition(center, radius * Math.sqrt(1.0), 0.0);
		PointF seCorner = calculateDerivedPosition(center, radius * Math.sqrt(1.0), 90.0);
		PointF swCorner = calculateDerivedPosition(center, radius * Math.sqrt(1.0), 180.0);
		PointF nwCorner = calculateDerivedPosition(center, radius * Math.sqrt(1.0), 270.0);
		
		String selection = "latitude > ? AND latitude < ? AND longitude > ? AND longitude < ?";
		// The bounds are the south-to-north latitudes and the west-to-east longitudes. For
		// example, at 45° N, 50 km spans about 0.45° of latitude and about 0.64° of longitude
		// either side.
		String[] selectionArgs = {String.valueOf(swCorner.x), String.valueOf(neCorner.x), String.valueOf(nwCorner.y), String.valueOf(seCorner.y)};
		Cursor cursor = query(DB_CAMPGROUND_TABLE, selection, selectionArgs, null, BaseColumns._ID);
		// Cleared before inserting, so rows from an earlier search do not join into later results.
		mDatabaseHelper.emptyNearby();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Campground cpg = new Campground();
				cpg.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
				cpg.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
				cpg.calculateDistanceAndBearing(context);
				mDatabaseHelper.insertNearby(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)), cpg.getDistance(), cpg.getBearing());
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		// Reads the ids back from nearby rather than from the first cursor, so they come sorted by
		// distance.
		return getIdArrayFromCursor(query(DB_NEARBY, "", new String[] {}, new String[] {"campground_id"}, "distance"), "campground_id");
	}
	
	public boolean emptyNearby() {
		return mDatabaseHelper.emptyNearby();
	}
	
	/**
	 * Returns null when no row has this id. The columns are aliased because both joined tables
	 * have _id and name.
	 */
	public Campground getCampground(int id) {
		String tables = DB_CAMPGROUND_TABLE + " LEFT JOIN " + DB_LOCATION_TABLE + " ON (" + DB_CAMPGROUND_TABLE + ".location_id = " + DB_LOCATION_TABLE + "." + BaseColumns._ID + ")";
		String[] columns = {"campgrounds._id as _id", "latitude", "longitude", "locations.name as location", "campgrounds.name as name", "directions", "address", "city", "postal_code", "phone", "email", "website"};
		String selection = "campgrounds._id = ?";
		String[] selectionArgs = {String.valueOf(id)};
		
		Cursor cursor = query(tables, selection, selectionArgs, columns, null);
		Campground campground = null;
		if (cursor != null && cursor.moveToFirst())
		{
			campground = new Campground();
			campground.setName(cursor.getString(cursor.getColumnIndex("name")));
	        campground.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));  
	        campground.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
	        campground.setDirections(cursor.getString(cursor.getColumnIndex("directions")));
	        campground.setAddress(cursor.getString(cursor.getColumnIndex("address")));
	        campground.setCity(cursor.getString(cursor.getColumnIndex("city")));
	        campground.setPostal_code(cursor.getString(cursor.getColumnIndex("postal_code")));
	        campground.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
	        campground.setEmail(cursor.getString(cursor.getColumnIndex("email")));
	        campground.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
			campground.setLocation(cursor.getString(cursor.getColumnIndex("location")));  
		}
		if (cursor != null)
			cursor.close();
		return campground;
	}
	
	/**
	 * Returns null for an empty list. The ids are written straight into an IN list, so [3, 7]
	 * gives "feature_id IN (3,7)". The result has one row per matching campground_features row, so
	 * a campground id can repeat.
	 */
	public Cursor getCampgroundsForFeatures(ArrayList<Integer> feature_ids) {
		Cursor cursor = null;
		
		if (feature_ids.size() > 0) {
			StringBuilder sb = new StringBuilder(feature_ids.size() * 2 - 1);
			sb.append(feature_ids.get(0));
			for (int x = 1; x < feature_ids.size(); x++) {
				sb.append(",");
				sb.append(feature_ids.get(x));
			}
		
			String selection = "feature_id IN (" + sb.toString() + ")";
			cursor = query(DB_CAMPGROUND_FEATURES_TABLE, selection, new String[] {}, new String[] {"campground_id"}, "campground_id");
		}
		return cursor;
	}

	public Cursor getFeatureCategories() {
		return query(DB_FEATURE_CATEGORY_TABLE, "", new String[] {}, null, "name");
	}
	
	public Cursor getFeaturesForCategory(int catId) {
		String selection = "name IS NOT NULL AND name != '' AND category_id = ?";
		String[] selectionArgs = {"" + catId};
		return query(DB_FEATURE_TABLE, selection, selectionArgs, null, "name");
	}
	
	public Cursor getFeature(int feature_id) {
		String selection = "name IS NOT NULL AND " + BaseColumns._ID + " = ?";
		String[] selectionArgs = {"" + feature_id};
		return query(DB_FEATURE_TABLE, selection, selectionArgs, null, "name");
	}
	
	public Cursor getFeaturesForCampground(int campground_id) {
		return query(DB_CAMPGROUND_FEATURES_TABLE, "campground_id=?", new String[] {"" + campground_id}, new String[] {"feature_id"}, "feature_id");
	}
	
	public ArrayList<Integer> getFeatureIdsForCampground(int campground_id) {
		return getIdArrayFromCursor(getFeaturesForCampground(campground_id), "feature_id");
	}
	
	public Cursor getLocations() {
		return query(DB_LOCATION_TABLE, "name IS NOT NULL AND name != ''", new String[] {}, new String[] {"name"}, "name");
	}
	
	/**
	 * Returns an empty array, never null, when query gives no cursor.
	 */
	public String[] getLocationArray(){
		Cursor cursor = getLocations();
		String[] retVal = null;
		if (cursor != null) {
			retVal = new String[cursor.getCount()];
			int x = 0;
	        if (cursor.moveToFirst()) {
	            do {
	            	String locationName = cursor.getString(cursor.getColumnIndex("name"));
	            	if (locationName != null)
	            		retVal[x++] = locationName;
	            	
	            } while (cursor.moveToNext());
	        }
	        cursor.close();
		}
		else {
			retVal = new String[] {};
		}
        return retVal;
	}
	
	/**
	 * Matches the location name exactly. It returns 0 when there is no match or no listing, and
	 * getCampgrounds treats 0 as no filter.
	 */
	public int getLocation(String name) {
		int retVal = 0;
		String selection = "name = ?";
		String[] selectionArgs = {name};
		Cursor cursor = query(DB_LOCATION_TABLE, selection, selectionArgs, new String[] {BaseColumns._ID}, null);
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				retVal = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			}
		}
		if (cursor != null)
			cursor.close();
        return retVal;
	}
	
	public ArrayList<Integer> getFavorites()
	{
		// Reads through the helper rather than query, so favorites are available even when no
		// listing is attached.
		Cursor cursor = mDatabaseHelper.getAllFavorites();
		return getIdArrayFromCursor(cursor);
	}

	/**
	 * Returns the new row id, or -1 from SQLiteDatabase.insert when the row cannot be added, such
	 * as an id already stored as the primary key.
	 */
	public  long insertFavorite(int id)
	{
		return mDatabaseHelper.insertFavorite(id);
	}
	
	public  boolean deleteFavorite(int id)
	{
		return mDatabaseHelper.deleteFavorite(id);
	}
	
	public boolean checkIfFavorite(int id)
	{
		// Because this goes through query, the answer depends on the listing being attached as
		// well as on the favorites table.
		Cursor cursor = query(DB_FAVORITES, BaseColumns._ID + " = ?", new String[] {"" + id}, new String[] {BaseColumns._ID}, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		if (cursor != null)
			cursor.close();
		return false;
	}
	
	/**
	 * All helper instances share the static mDatabase connection, while hasCampgroundDb belongs to
	 * each instance.
	 */
	private static class CampgroundDatabaseHelper extends SQLiteOpenHelper {
	    private static SQLiteDatabase mDatabase;
		private boolean hasCampgroundDb = false;
	
	    private final Context mHelperContext;
	    
	    CampgroundDatabaseHelper(Context context, int dbVersion) {
			super(context, "CAMPGROUNDS", null, dbVersion);
			mHelperContext = context;
			// On first install, getWritableDatabase runs onCreate, which also assigns mDatabase.
			if (mDatabase == null)
				mDatabase = this.getWritableDatabase();
			// Runs every time, so the connection just obtained is closed and reopened with the
			// listing attached.
			loadCampgrounds();
		}
	    
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	mDatabase = db;
	    	mDatabase.execSQL("CREATE TABLE favorites(" + BaseColumns._ID + " INTEGER PRIMARY KEY)");
	    	mDatabase.execSQL("CREATE TABLE nearby(campground_id INTEGER, distance REAL, bearing REAL)");
	    }
	    
	    @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	// Dropping favorites here means an upgrade loses every saved favorite.
	    	db.execSQL("DROP TABLE IF EXISTS favorites");
	    	db.execSQL("DROP TABLE IF EXISTS nearby");
			onCreate(db);
	    }
	    
	    public boolean hasCampgroundDb() {
	    	return hasCampgroundDb;
	    }
	    
	    // Attaches the downloaded campground listing as the "cpg" schema
	    public void loadCampgrounds() {
	    	if (mDatabase != null) {
				// Closing first discards any earlier ATTACH. getWritableDatabase then returns a
				// freshly opened connection because the helper's cached one is closed.
				mDatabase.close();
			}
			mDatabase = getWritableDatabase();
			// The path is the app's external files directory joined with a relative path taken
			// from string resources.
			String dbPath = mHelperContext.getExternalFilesDir(null) + "/" + mHelperContext.getString(R.string.pref_url_listing_local_path);
			File checkFile = new File(dbPath);

			if (checkFile.exists()) {
				mDatabase.execSQL("ATTACH DATABASE ? AS cpg", new String[] {dbPath});
				hasCampgroundDb = true;
			} else {
				// hasCampgroundDb stays false, so every CampgroundDB query through this helper
				// returns null.
				Toast.makeText(mHelperContext, "Please download the campground listing", Toast.LENGTH_LONG).show();
			}
		}
		
		public void unloadCampgrounds() {
			if (mDatabase != null) {
				mDatabase.close();
				mDatabase = null;
			}
		}
		
	    public long insertFavorite(int id)
	    {
	    	ContentValues initialValues = new ContentValues();
	        initialValues.put(BaseColumns._ID, id);
	        return mDatabase.insert(DB_FAVORITES, null, initialValues);
	    }
	    
	    public boolean deleteFavorite(int id)
	    {
	    	int rows = mDatabase.delete(DB_FAVORITES, BaseColumns._ID + " = " + id, null);
	        // Returns true only when a row was actually removed.
	        return rows > 0;
	    }
	    
	    public Cursor getAllFavorites()
	    {
	    	return mDatabase.query(DB_FAVORITES, new String[] {BaseColumns._ID}, null, null, null, null, null);
	    }
	    
	    public long insertNearby(int campground_id, float distance, float bearing) {
	    	ContentValues initialValues = new ContentValues();
	        initialValues.put("campground_id", campground_id);
	        initialValues.put("distance", distance);
	        initialValues.put("bearing", bearing);
	        return mDatabase.insert("nearby", null, initialValues);
	    }
	    
	    
	    public boolean emptyNearby() {
	    	// An empty where clause adds no WHERE, so every row is deleted. The result is false
	    	// when the table was already empty.
	    	return mDatabase.delete("nearby", "", null) > 0;
	    }
	}
}
