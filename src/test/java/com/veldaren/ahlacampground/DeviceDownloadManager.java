package com.veldaren.ahlacampground;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager with a query cursor that answers isAfterLast, as a device's does
 * (Robolectric's throws UnsupportedOperationException). Registered in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		return new CursorWrapper(super.query(query)) {
			@Override
			public boolean isAfterLast() {
				return getCount() == 0 || getPosition() >= getCount();
			}
		};
	}
}
