/*
 * Holds one campground's listing fields and works out how far away it is and in which compass
 * direction it lies from the device's last known position. calculateDistanceAndBearing must run
 * before the two label methods mean anything, because the labels only read the distance and
 * bearing floats it stores. Until it finds a fix, distance keeps its start value of -1 and bearing
 * stays 0.
 */
package com.veldaren.ahlacampground;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * One campground of the listing and its distance and bearing from the device's last known
 * position.
 */
public class Campground {
	private String name;
	private double latitude;
	private double longitude;
	private String directions;
	private String address;
	private String city;
	private String postal_code;
	private String phone;
	private String email;
	private String website;
	private String location;
	/**
	 * Metres from the device; negative until calculateDistanceAndBearing finds a fix.
	 */
	private float distance = -1;
	/**
	 * Degrees east of true north, from the device to the campground.
	 */
	private float bearing;

	/**
	 * Measures from the last known fix, GPS first, else network. Without a fix the distance stays
	 * negative.
	 */
	public void calculateDistanceAndBearing(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location current = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (current == null) {
			current = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (current == null) {
			return;
		}
		float[] results = new float[2];
		// distanceBetween writes the distance in metres to results[0] and the initial bearing to
		// results[1]. It fills the bearing only when the array has room for it, which is why the
		// array has length 2.
		Location.distanceBetween(current.getLatitude(), current.getLongitude(), latitude, longitude, results);
		// A later call without a fix returns early and leaves these values from the previous fix
		// in place.
		distance = results[0];
		// distanceBetween gives -180..180; kept as 0..360 for the compass label.
		bearing = (results[1] + 360) % 360;
	}

	/**
	 * E.g. "850 m" under a kilometre, else "12.4 km".
	 */
	public String getDistanceLabel() {
		// The unmeasured -1 also lands here and reads "-1 m". A value of 999.6 rounds to "1000 m"
		// in this branch.
		if (distance < 1000) {
			return Math.round(distance) + " m";
		}
		// Locale.CANADA keeps "." as the decimal mark whatever the device's language is. For
		// example, 12449 m becomes "12.4 km".
		return String.format(java.util.Locale.CANADA, "%.1f km", distance / 1000);
	}

	/**
	 * The nearest of the eight compass points, e.g. 40° gives "NE".
	 */
	public String getBearingLabel() {
		String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
		// Each point covers 45° centred on itself. For example, 350° gives 7.78, which rounds to
		// 8, and % 8 wraps it to 0, "N". The modulo is what sends everything from 337.5° up back
		// to "N".
		return points[Math.round(bearing / 45) % 8];
	}

	public float getDistance() {return distance;}

	public float getBearing() {return bearing;}

	public String getName() {return name;}

	public void setName(String name) {this.name = name;}

	public double getLatitude() {return latitude;}

	public void setLatitude(double latitude) {this.latitude = latitude;}

	public double getLongitude() {return longitude;}

	public void setLongitude(double longitude) {this.longitude = longitude;}

	public String getDirections() {return directions;}

	public void setDirections(String directions) {this.directions = directions;}

	public String getAddress() {return address;}

	public void setAddress(String address) {this.address = address;}

	public void setCity(String city) {this.city = city;}

	public void setPostal_code(String postal_code) {this.postal_code = postal_code;}

	public String getPhone() {return phone;}

	public void setPhone(String phone) {this.phone = phone;}

	public String getEmail() {return email;}

	public void setEmail(String email) {this.email = email;}

	public String getWebsite() {return website;}

	public void setWebsite(String website) {this.website = website;}

	public String getLocation() {return location;}

	public void setLocation(String location) {this.location = location;}
}
