/*
 * Stand-in for mapsforge 0.4.3's Android location overlay, which no registry serves. Written from
 * MainActivity's calls: a layer that follows the LocationManager's enabled providers and draws
 * its bitmap at the newest fix.
 */
package org.mapsforge.map.android.layer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.MapViewPosition;

public class MyLocationOverlay extends Layer implements LocationListener {
	private final LocationManager locationManager;
	private final MapViewPosition mapViewPosition;
	private final Bitmap bitmap;
	private Location lastLocation;
	private boolean myLocationEnabled;
	private boolean centerAtNextFix;
	private boolean snapToLocationEnabled;

	public MyLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapViewPosition = mapViewPosition;
		this.bitmap = bitmap;
	}

	/**
	 * Listens to every enabled provider; with centerAtFirstFix the next fix centres the map.
	 */
	public synchronized void enableMyLocation(boolean centerAtFirstFix) {
		disableMyLocation();
		centerAtNextFix = centerAtFirstFix;
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			myLocationEnabled = true;
		}
	}

	public synchronized void disableMyLocation() {
		if (myLocationEnabled) {
			myLocationEnabled = false;
			locationManager.removeUpdates(this);
			requestRedraw();
		}
	}

	public synchronized boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public synchronized Location getLastLocation() {
		return lastLocation;
	}

	public synchronized void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
		this.snapToLocationEnabled = snapToLocationEnabled;
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		if (!myLocationEnabled || lastLocation == null) {
			return;
		}
		int tileSize = displayModel.getTileSize();
		double x = MercatorProjection.longitudeToPixelX(lastLocation.getLongitude(), zoomLevel, tileSize) - topLeftPoint.x;
		double y = MercatorProjection.latitudeToPixelY(lastLocation.getLatitude(), zoomLevel, tileSize) - topLeftPoint.y;
		// Only the bitmap is drawn, centred on the fix; mapsforge's own overlay also draws a
		// circle sized to the fix's reported accuracy, which this stub leaves out.
		canvas.drawBitmap(bitmap, (int) (x - bitmap.getWidth() / 2), (int) (y - bitmap.getHeight() / 2));
	}

	@Override
	public void onLocationChanged(Location location) {
		synchronized (this) {
			lastLocation = location;
			if (centerAtNextFix || snapToLocationEnabled) {
				centerAtNextFix = false;
				mapViewPosition.setCenter(new LatLong(location.getLatitude(), location.getLongitude()));
			}
		}
		requestRedraw();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
