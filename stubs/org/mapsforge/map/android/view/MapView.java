/*
 * Stand-in for mapsforge 0.4.3's Android map view, which no registry serves. Written from
 * MainActivity's calls and the layout: a real mapsforge Model and LayerManager, and single taps
 * passed to the layers from the top down. It draws no map: the renderer is not rebuilt.
 */
package org.mapsforge.map.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.util.MapViewProjection;
import org.mapsforge.map.view.FpsCounter;
import org.mapsforge.map.view.FrameBuffer;

public class MapView extends View implements org.mapsforge.map.view.MapView {
	private final Model model = new Model();
	private final FrameBuffer frameBuffer;
	private final FpsCounter fpsCounter;
	private final LayerManager layerManager;
	private final MapZoomControls mapZoomControls = new MapZoomControls();
	private final GestureDetector gestureDetector;

	/**
	 * Holds the zoom controls' settings.
	 */
	public static class MapZoomControls {
		private int zoomControlsGravity;
		private boolean visible;

		public void setZoomControlsGravity(int zoomControlsGravity) {
			this.zoomControlsGravity = zoomControlsGravity;
		}
	}

	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		frameBuffer = new FrameBuffer(model.frameBufferModel, model.displayModel, AndroidGraphicFactory.INSTANCE);
		fpsCounter = new FpsCounter(AndroidGraphicFactory.INSTANCE);
		// The layer manager's thread is never started here, so layers are not redrawn; mapsforge's
		// own view starts that thread in its constructor.
		layerManager = new LayerManager(this, model.mapViewPosition, AndroidGraphicFactory.INSTANCE);
		// Nothing is rendered, so the shown frame is at once at the map's position.
		model.mapViewPosition.addObserver(new Observer() {
			@Override
			public void onChange() {
				model.frameBufferModel.setMapPosition(model.mapViewPosition.getMapPosition());
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return onTap(e.getX(), e.getY());
			}
		});
	}

	/**
	 * Offers the tap to each layer from the top down, with the layer's position in view pixels,
	 * until one takes it.
	 */
	private boolean onTap(float x, float y) {
		MapViewProjection projection = new MapViewProjection(this);
		LatLong tapLatLong = projection.fromPixels(x, y);
		Point tapPoint = new Point(x, y);
		Layers layers = layerManager.getLayers();
		for (int i = layers.size() - 1; i >= 0; i--) {
			Layer layer = layers.get(i);
			LatLong position = layer.getPosition();
			Point layerXY = position == null ? null : projection.toPixels(position);
			if (layer.onTap(tapLatLong, layerXY, tapPoint)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		model.mapViewDimension.setDimension(new Dimension(width, height));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only single taps reach the layers, and drags, flings and pinches are dropped, so touch
		// never pans or zooms the map, unlike mapsforge's view, which moves the map on these
		// gestures.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	public void setBuiltInZoomControls(boolean visible) {
		// Only the flag is stored and no zoom buttons are ever shown, unlike mapsforge, where this
		// makes the built-in zoom controls appear.
		mapZoomControls.visible = visible;
	}

	public MapZoomControls getMapZoomControls() {
		return mapZoomControls;
	}

	@Override
	public void destroy() {
		frameBuffer.destroy();
		model.mapViewPosition.destroy();
	}

	@Override
	public Dimension getDimension() {
		return new Dimension(getWidth(), getHeight());
	}

	@Override
	public FpsCounter getFpsCounter() {
		return fpsCounter;
	}

	@Override
	public FrameBuffer getFrameBuffer() {
		return frameBuffer;
	}

	@Override
	public LayerManager getLayerManager() {
		return layerManager;
	}

	@Override
	public Model getModel() {
		return model;
	}

	@Override
	public void repaint() {
		postInvalidate();
	}
}
