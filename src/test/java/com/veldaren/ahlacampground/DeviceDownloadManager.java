/*
 * A Robolectric shadow registered in place of the stock DownloadManager shadow, so the app's
 * download code sees device-like answers. Requests start pending and stay so until a test marks
 * them otherwise. query rebuilds the stock result into a MatrixCursor filtered by the query's
 * status flags, adding each request's destination path as COLUMN_LOCAL_FILENAME.
 */
package com.veldaren.ahlacampground;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's DownloadManager, made to answer as a device's does: a queued request is pending,
 * and query() keeps the rows of the asked statuses, with each row's local file name, in a cursor
 * that answers isAfterLast. Registered in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		// Starting pending means code waiting for a finished download sees it unfinished until
		// Device.finishDownload sets it successful.
		shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
		return id;
	}

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		// The status filter is read by reflection because Query exposes no getter for it. Null
		// means the query set no filter.
		Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
		Cursor all = super.query(query);
		MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_LOCAL_FILENAME});
		if (all.moveToFirst()) {
			do {
				long id = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID));
				int status = all.getInt(all.getColumnIndex(DownloadManager.COLUMN_STATUS));
				// Statuses are bit flags, so a filter of STATUS_SUCCESSFUL | STATUS_FAILED keeps
				// rows of either status.
				if (statuses == null || (status & statuses) != 0) {
					rows.addRow(new Object[] {id, status, all.getString(all.getColumnIndex(DownloadManager.COLUMN_TITLE)),
							shadowOf(getRequest(id)).getDestination().getPath()});
				}
			} while (all.moveToNext());
		}
		// The stock cursor is closed here, and the caller owns and must close the returned rows.
		all.close();
		return rows;
	}
}
