/*
 * Reacts to a finished DownloadManager download by looking it up through the id carried in the
 * broadcast. It acts only when the status is successful and the title matches one of the two
 * local-file titles. For either match it shows a toast. For the listing title it also swaps the
 * downloaded temp file into the database path and asks CampgroundDB to load it. The cursor is
 * closed on every return path once it is non-null.
 */
package com.veldaren.ahlacampground;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cur = downloadManager.query(query);
        if (cur != null) {
            int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (cur.moveToFirst()) {
                // Anything other than a successful download, such as a failed one, ends here with
                // no toast and no file change.
                if (cur.getInt(columnIndex) != DownloadManager.STATUS_SUCCESSFUL) {
                    cur.close();
                    return;
                }
                String title = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_TITLE));
                if (title != null) {
                    // Downloads with any other title are ignored, since the stored title is what
                    // ties a download to one of these two files.
                    if (!title.equals(context.getString(R.string.pref_url_listing_local_title)) && !title.equals(context.getString(R.string.pref_url_map_local_title))) {
                        cur.close();
                        return;
                    }
                    Toast.makeText(context, context.getString(R.string.download_complete) + ": " + title, Toast.LENGTH_SHORT).show();
                    if (title.equals(context.getString(R.string.pref_url_listing_local_title))) {
                        File tmpFile = new File(context.getExternalFilesDir(null) +"/"+ context.getString(R.string.pref_url_listing_local_temp_path));
                        File dbFile = new File(context.getExternalFilesDir(null) +"/"+ context.getString(R.string.pref_url_listing_local_path));
                        // The old file is deleted first to make room for the rename. A failed
                        // delete or rename is only logged, and the load below still runs.
                        if (dbFile.exists()) {
                            if (!dbFile.delete()){
                                Log.e("DownloadReceiver", "Old DB File Failed to delete");
                            }
                        }
                        if (!tmpFile.renameTo(dbFile)){
                            Log.e("DownloadReceiver", "Failed to rename DB file");
                        }
                        // The load runs after the rename so that it reads the newly placed file at
                        // the database path.
                        CampgroundDB campgroundDB = new CampgroundDB(context);
                        campgroundDB.loadCampgroundDb();
                    }
                }
            }
            cur.close();
        }
    }
}
