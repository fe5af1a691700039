/*
 * Stand-in for mapsforge 0.4.3's Android graphic factory, which no registry serves. Written from
 * MainActivity's calls: the drawing is handed on to mapsforge-map-awt's AwtGraphicFactory.
 */
package org.mapsforge.map.android.graphics;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.awt.AwtGraphicFactory;
import org.mapsforge.map.model.DisplayModel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class AndroidGraphicFactory {
	public static GraphicFactory INSTANCE;

	private AndroidGraphicFactory() {
	}

	public static void createInstance(Application app) {
		DisplayModel.setDeviceScaleFactor(app.getResources().getDisplayMetrics().density);
		INSTANCE = AwtGraphicFactory.INSTANCE;
	}

	/**
	 * A mapsforge bitmap of the drawable's intrinsic size holding its pixels.
	 */
	public static Bitmap convertToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		android.graphics.Bitmap androidBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(androidBitmap));
		int[] pixels = new int[width * height];
		androidBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			// Returns the AWT factory's resource bitmap decoded from a PNG, where mapsforge's
			// Android factory wraps the Android bitmap itself.
			return INSTANCE.createResourceBitmap(new ByteArrayInputStream(png.toByteArray()), Arrays.hashCode(pixels));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
