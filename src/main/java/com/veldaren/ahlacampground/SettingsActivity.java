/*
 * Shows and edits the app's settings screen: switches and a GPS format choice read from and write
 * to the default shared preferences, and labels report the size and modification time of the
 * downloaded map file and campground listing. Map and listing downloads go through the static
 * startDownload. It relies on the static folder path and DownloadManager, which onCreate or
 * initDownload sets, so one of those must run before it. startDownload skips a file that the
 * download manager already has paused, pending or running, and otherwise enqueues a fresh request.
 */
package com.veldaren.ahlacampground;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

public class SettingsActivity extends BaseActivity {

    /**
     * Default shared preferences, set in onCreate and used by the switch, GPS format and
     * onChangeSwitch handlers, so those handlers depend on onCreate having run.
     */
    SharedPreferences sharedPref;
    /**
     * Directory prefix ending in a slash; local file names from string resources are appended to
     * it directly. It is static so startDownload can run from other activities.
     */
    private static String folderPath;
    /**
     * Shared with startDownload; it is null until onCreate or initDownload sets it.
     */
    private static DownloadManager downloadManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Initialize the shared preferences
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The external files directory is turned into a string by concatenation, and a trailing
        // slash is added so resource paths can be appended.
        folderPath = getExternalFilesDir(null) + "/";
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        final Switch mapDefault = (Switch) findViewById(R.id.switchMapOnStart);
        if (mapDefault != null) {
            // Checked only when the stored view is exactly "map"; any other stored value, such as
            // "search" written by onChangeSwitch, leaves it off.
            mapDefault.setChecked(sharedPref.getString("app_default_view", "map").equals("map"));
        }

        //Load the size of the map file if exists
        final TextView txtMapSize = (TextView) findViewById(R.id.txtMapSize);
        if (txtMapSize != null) {
            File mapFile = new File(folderPath + getString(R.string.pref_url_map_local_path));
            if (mapFile.exists()) {
                // formatFileSize turns the byte length into a localized size string with units.
                txtMapSize.setText(Formatter.formatFileSize(this, mapFile.length()));
            } else {
                txtMapSize.setText("Not Yet Downloaded");
            }
        }

        //Load the last time the map file was updated (if never updated hide the item)
        final TextView txtMapDateUpdated = (TextView) findViewById(R.id.txtLastMapUpdateDate);
        if (txtMapDateUpdated != null) {
            final File mapFile = new File(folderPath + getString(R.string.pref_url_map_local_path));
            // The delete link is only wired and made visible inside this branch, so when no map
            // file exists it is left untouched.
            if (mapFile.exists()) {
                Date lastUpdate = new Date(mapFile.lastModified());
                // Date and time are formatted by the device locale and clock settings and joined
                // with a space.
                txtMapDateUpdated.setText(DateFormat.getDateFormat(this).format(lastUpdate) + " " + DateFormat.getTimeFormat(this).format(lastUpdate));

                final TextView txtMapDelete = (TextView) findViewById(R.id.txtMapDelete);
                if (txtMapDelete != null) {
                    txtMapDelete.setPaintFlags(txtMapDelete.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    txtMapDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Checked again at confirm time because the File was
                                            // captured when the screen was built.
                                            if (mapFile.exists()) {
                                                boolean deleted = mapFile.delete();
                                                // Only a successful delete hides the link and resets
                                                // the size label; the last update label keeps its
                                                // old text.
                                                if(deleted) {
                                                    txtMapDelete.setVisibility(View.GONE);

                                                    if(txtMapSize != null) {
                                                        txtMapSize.setText("Not Yet Downloaded");
                                                    }
                                                } else {
                                                    Log.e("Download", "Error Deleting map file");
                                                }
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            //Dont delete the file then...
                                        }
                                    })
                                    .setTitle(R.string.pref_title_maps_delete)
                                    .setMessage(R.string.pref_text_maps_delete_dialog)
                                    .show();
                        }
                    });

                    txtMapDelete.setVisibility(View.VISIBLE);
                }
            } else {
                txtMapDateUpdated.setText(getString(R.string.pref_summary_last_update_never));
            }
        }

        //Wire up the button event to download a fresh map file
        Button btnDownloadMap = (Button) findViewById(R.id.btnDownloadMap);
        if (btnDownloadMap != null) {
            btnDownloadMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Map downloads write straight to the map's local path, the same path the size
                    // and date labels read.
                    startDownload(getString(R.string.pref_url_map_remote_path), getString(R.string.pref_url_map_local_path), getString(R.string.pref_url_map_local_title), SettingsActivity.this);
                }
            });
        }

        TextView mapTerms = (TextView) findViewById(R.id.txtMapTerms);
        if (mapTerms != null) {
            mapTerms.setPaintFlags(mapTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mapTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.openstreetmap.org/copyright"));
                    startActivity(browserIntent);
                }
            });
        }

        //Wire up the texview click listener to display dialog of the gps formats
        final TextView gpsFormat = (TextView) findViewById(R.id.gpsFormat);
        if (gpsFormat != null) {
            gpsFormat.setPaintFlags(gpsFormat.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // Missing or unknown stored values fall back to the dddddd label, the same fallback
            // the dialog uses for its initial row.
            String format = sharedPref.getString("gps_format", "dddddd");
            if (format.equals("ddmmss")) {
                gpsFormat.setText(R.string.pref_gps_format_ddmmss);
            } else if (format.equals("ddmmmm")) {
                gpsFormat.setText(R.string.pref_gps_format_ddmmmm);
            } else {
                gpsFormat.setText(R.string.pref_gps_format_dddddd);
            }

            gpsFormat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the stored format to its row in the gps_formats array: dddddd is 0,
                    // ddmmss is 1, ddmmmm is 2. It is read again here so the dialog reflects a
                    // choice applied since onCreate.
                    int checkedFormat = 0;

                    String format = sharedPref.getString("gps_format", "dddddd");
                    if (format.equals("ddmmss")) {
                        checkedFormat = 1;
                    } else if (format.equals("ddmmmm")) {
                        checkedFormat = 2;
                    }

                    // Picking a row only moves the check mark; the preference is written only on
                    // Apply, so Cancel keeps the old value.
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setSingleChoiceItems(R.array.gps_formats, checkedFormat, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //Nothing to do here since we only apply the users choice on the positive button.
                                }
                            })
                            .setPositiveButton(R.string.action_apply, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Get the selected item from the list view within the dialog
                                    int selectPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                    switch(selectPosition) {
                                        case 1:
                                            sharedPref.edit().putString("gps_format", "ddmmss").apply();
                                            gpsFormat.setText(R.string.pref_gps_format_ddmmss);
                                            break;
                                        case 2:
                                            sharedPref.edit().putString("gps_format", "ddmmmm").apply();
                                            gpsFormat.setText(R.string.pref_gps_format_ddmmmm);
                                            break;
                                        // Row 0 and an unchecked result (-1 from
                                        // getCheckedItemPosition) both store dddddd.
                                        default:
                                            sharedPref.edit().putString("gps_format", "dddddd").apply();
                                            gpsFormat.setText(R.string.pref_gps_format_dddddd);
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Nothing to do here the user choose then cancel so just exit keeping the current selected value
                                }
                            })
                            .setTitle(R.string.pref_title_gps_format_dialog)
                            .show();
                }
            });
        }

        Switch gpsEnabled = (Switch) findViewById(R.id.switchEnableGPS);
        if (gpsEnabled != null) {
            // An unset key shows as on; SplashScreen reads listing_auto_update with the same true
            // default.
            gpsEnabled.setChecked(sharedPref.getBoolean("gps_enabled", true));
        }

        Switch gpsFollow = (Switch) findViewById(R.id.switchMapFollowsGPS);
        if (gpsFollow != null) {
            gpsFollow.setChecked(sharedPref.getBoolean("gps_follow", true));
        }

        Switch autoUpdate = (Switch) findViewById(R.id.switchAutoUpdate);
        if (autoUpdate != null) {
            autoUpdate.setChecked(sharedPref.getBoolean("listing_auto_update", true));
        }

        //Load the last time the campground DB was updated
        final TextView txtCampgroundDateUpdated = (TextView) findViewById(R.id.txtLastCampgroundUpdateDate);
        if (txtCampgroundDateUpdated != null) {
            // Dates the file at the final listing path, while the update button downloads to the
            // temporary path.
            final File campgroundFile = new File(folderPath + getString(R.string.pref_url_listing_local_path));
            if (campgroundFile.exists()) {
                Date lastUpdate = new Date(campgroundFile.lastModified());
                txtCampgroundDateUpdated.setText(DateFormat.getDateFormat(this).format(lastUpdate) + " " + DateFormat.getTimeFormat(this).format(lastUpdate));
            } else {
                txtCampgroundDateUpdated.setText(getString(R.string.pref_summary_last_update_never));
            }
        }

        //Wire up the button event to download the latest campground listing
        Button btnUpdateCampListing = (Button) findViewById(R.id.btnUpdateCampListing);
        if (btnUpdateCampListing != null) {
            btnUpdateCampListing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listing goes to the temporary local path, not the path whose date is
                    // shown above.
                    startDownload(getString(R.string.pref_url_listing_remote_path), getString(R.string.pref_url_listing_local_temp_path), getString(R.string.pref_url_listing_local_title), SettingsActivity.this);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Hides the settings entry while this screen is open; the null check covers a menu without
        // that item.
        MenuItem item = menu.findItem(R.id.action_settings);
        if(item != null) {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //Sets up variable required for downloading required files
    public static void initDownload(String path, DownloadManager dlManager) {
        // Lets callers outside this activity set the shared folder prefix and DownloadManager
        // before calling startDownload. The path should end with a slash because file names are
        // appended to it directly.
        folderPath = path;
        downloadManager = dlManager;
    }

    //Downloads a file using the device download manager
    public static void startDownload(String url, String localFile, String title, Context ctx) {
        // Outcomes: nothing is done if the file is already queued or downloading, a toast appears
        // when there is no network, and otherwise a new request is enqueued.
        boolean isDownloading = false;

        //Build the local file path
        String filePath = folderPath + localFile;

        // Check to see if we are already downloading the file
        DownloadManager.Query query = new DownloadManager.Query();
        // The status constants are bit flags, so OR-ing them matches any download that is paused,
        // pending or running.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING);
        Cursor cur = downloadManager.query(query);
        if (cur == null) {
            //The query was null an error probably happened
            return;
        }

        int col = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body never
        // runs and the download goes ahead.
        cur.moveToFirst();
        while (!cur.isAfterLast() && !isDownloading) {
            // Matches by exact local file name against folderPath plus localFile. A running
            // download to the same temporary listing path blocks a second request, but one to
            // another path does not.
            isDownloading = filePath.equals(cur.getString(col));
            cur.moveToNext();
        }

        if (!isDownloading) {
            //File isn't actually downloading yet so start downloading the requested file only if network connectivity is good
            ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is connected; a connected network
            // of any type passes.
            if (connManager.getActiveNetworkInfo() == null ) {
                //There is no active connection of any type
                Toast.makeText(ctx, R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                Uri downloadUri = Uri.parse(url);
                File destination = new File(filePath);

                //Delete old file if exists
                if(destination.exists()) {
                    // An existing file at the destination is removed before enqueueing, so the old
                    // copy is gone before the new download finishes.
                    boolean didDelete = destination.delete();
                    if(!didDelete) {
                        Log.e("Download", "Error Deleting old file");
                    }
                }

                Uri destinationUri = Uri.fromFile(destination);

                // Create request for android download manager
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setTitle(title);
                request.setDestinationUri(destinationUri);

                //Make it so the download notification is only displayed when the download is completed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }

                // Start the download
                downloadManager.enqueue(request);
            }
        }

        // Reached on every path after the null check, so the cursor is closed whether or not a
        // download was started.
        cur.close();
    }

    public void onChangeSwitch(View view) {
        // The cast assumes that only Switch views are routed here.
        Switch pref = (Switch) view;

        // The view id picks the preference key; ids not listed are ignored.
        switch(view.getId()) {
            case R.id.switchMapOnStart:
                // Stores the strings that onCreate reads back, where only "map" shows as checked.
                sharedPref.edit().putString("app_default_view", pref.isChecked() ? "map" : "search").apply();
                break;
            case R.id.switchEnableGPS:
                sharedPref.edit().putBoolean("gps_enabled", pref.isChecked()).apply();
                break;
            case R.id.switchMapFollowsGPS:
                sharedPref.edit().putBoolean("gps_follow", pref.isChecked()).apply();
                break;
            case R.id.switchAutoUpdate:
                sharedPref.edit().putBoolean("listing_auto_update", pref.isChecked()).apply();
                break;
        }
    }
}
