/*
 * Stand-in for mapsforge 0.4.3's Android utilities, which no registry serves. Written from
 * MainActivity's call: a mapsforge-map in-memory tile cache sized for the screen.
 */
package org.mapsforge.map.android.util;

import android.content.Context;
import android.util.DisplayMetrics;

import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;

public final class AndroidUtil {
	private AndroidUtil() {
	}

	/**
	 * Holds the tiles that cover the screen, grown by the overdraw factor on each side and scaled
	 * by screenRatio. The id names the cache; an in-memory cache needs no folder for it.
	 */
	public static TileCache createTileCache(Context c, String id, int tileSize, float screenRatio, double overdraw) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		int tilesX = (int) Math.ceil(metrics.widthPixels * overdraw / tileSize) + 1;
		int tilesY = (int) Math.ceil(metrics.heightPixels * overdraw / tileSize) + 1;
		// Memory only, whereas mapsforge's version also keeps tiles in a file cache named by the
		// id.
		return new InMemoryTileCache(Math.max(1, Math.round(tilesX * tilesY * screenRatio)));
	}
}
