/*
 * Shows a splash screen for two seconds, then opens MainActivity, and meanwhile may start a
 * background refresh of the campground listing. With auto update on (the default) and a network
 * present, it calls SettingsActivity.initDownload and then startDownload when the listing file is
 * missing or was last modified more than seven days ago. A DownloadReceiver is registered for
 * download-complete broadcasts in onCreate and unregistered in onPause, where the activity also
 * finishes.
 */
package com.veldaren.ahlacampground;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.util.Date;

public class SplashScreen extends Activity {

    /**
     * Held so onPause can unregister the same instance that onCreate registered.
     */
    DownloadReceiver dlReceiver;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        //Register the download receiver
        dlReceiver = new DownloadReceiver();
        registerReceiver(dlReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getBoolean("listing_auto_update", true)) {
            //Get the network connection status
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager.getActiveNetworkInfo() == null) {
                //There is no active connection of any type
            } else {
                final File campgroundFile = new File(getExternalFilesDir(null) + "/" + getString(R.string.pref_url_listing_local_path));
                if (campgroundFile.exists()) {
                    Date lastUpdate = new Date(campgroundFile.lastModified());
                    Date nowDate = new Date();

                    // Compares whole seconds; 604800 is 7 × 24 × 3600. A file changed 8 days ago
                    // (691200 s) triggers a download, while one changed 6 days ago (518400 s) does
                    // not.
                    if (((nowDate.getTime() / 1000) - (lastUpdate.getTime() / 1000)) > 604800) {
                        //Initialize the download settings
                        SettingsActivity.initDownload(getExternalFilesDir(null) + "/", (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE));

                        //The Campground DB is more than 7 days old so update it
                        SettingsActivity.startDownload(getString(R.string.pref_url_listing_remote_path), getString(R.string.pref_url_listing_local_temp_path), getString(R.string.pref_url_listing_local_title), this);
                    }
                } else {
                    //Initialize the download settings
                    SettingsActivity.initDownload(getExternalFilesDir(null) + "/", (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE));
                    // A missing listing is fetched without any age check.
                    SettingsActivity.startDownload(getString(R.string.pref_url_listing_remote_path), getString(R.string.pref_url_listing_local_temp_path), getString(R.string.pref_url_listing_local_title), this);
                }
            }
        }

        //Timer thread to wait for 2 seconds then jump to main activity
        Thread timer = new Thread() {
            public void run() {
                 try {
                     // Waits on a background thread so the splash layout stays on screen without
                     // blocking the main thread.
                     sleep(2000);
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                 } finally {
                    // Placed in finally so MainActivity opens even if the sleep is interrupted.
                    Intent openMenu = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(openMenu);
                 }
            }
        };

        timer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Unregister the download receiver
        unregisterReceiver(dlReceiver);

        // Finishing on pause destroys the splash once MainActivity covers it, so Back does not
        // return to it.
        finish();
    }

}
