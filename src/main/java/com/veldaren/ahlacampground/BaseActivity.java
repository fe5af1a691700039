/*
 * Provides shared behaviour for the app's screens. On create it tells the location service to
 * start listening, builds a download receiver, and colours the action bar and its title. Each
 * resume sends startListening again and registers the receiver for DownloadManager completion
 * broadcasts; each pause sends stopListening and unregisters it. The options menu handles Up,
 * Home, Settings and Help, and subclasses reach these by passing unmatched items to
 * super.onOptionsItemSelected.
 */
package com.veldaren.ahlacampground;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class BaseActivity extends Activity {
	/**
	 * Created once per screen in onCreate and reused across every resume and pause cycle.
	 */
	private DownloadReceiver dlReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up services
        Intent locationService = new Intent(this, MyLocationService.class);
        locationService.setAction("startListening");
        this.startService(locationService);
        
        // Registered in onResume and unregistered in onPause, so the screen holds one
        // registration while it is resumed.
        dlReceiver = new DownloadReceiver();

        // Customize ActionBar
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#683812")));
		}

		// Looks up the framework's action bar title view by resource name. getIdentifier returns 0
		// when no such id exists, and findViewById may still return null, so both cases are
		// skipped.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		
		if (titleId > 0) {
		    TextView title = (TextView) findViewById(titleId);
		    
		    if (title != null) {
		    	title.setTextColor(Color.WHITE);
		    }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.child, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Intent locationService = new Intent(this, MyLocationService.class);
        locationService.setAction("stopListening");
        this.startService(locationService);

		// Pairs with the registerReceiver call in onResume; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(dlReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Intent locationService = new Intent(this, MyLocationService.class);
        locationService.setAction("startListening");
        this.startService(locationService);

		registerReceiver(dlReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bProcessed = true;
		Intent home_intent = null;
		Intent help_intent = null;
		Intent settings_intent = null;
		
		switch (item.getItemId()) {
			// The Up button only closes this screen; it does not start a parent screen.
			case android.R.id.home:
				finish();
				break;
				
			case R.id.action_home:
				// Bring up the home screen	
				home_intent = new Intent(this, MainActivity.class);
				// Clear the activity stack
				home_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home_intent);

				break;

			case R.id.action_settings:
				// Bring up the settings screen
				settings_intent = new Intent (this, SettingsActivity.class);
				startActivity (settings_intent);
				break;

			case R.id.action_help:
				// Bring up the help screen
				help_intent = new Intent(this, HelpActivity.class);
				// The help topic is the runtime simple class name, so a subclass such as
				// AmenitiesActivity sends "AmenitiesActivity".
				help_intent.putExtra("topic", this.getClass().getSimpleName());
				startActivity(help_intent);
				break;

			default:
				// Other action bar items
				bProcessed = super.onOptionsItemSelected(item);
		}
		
		return (bProcessed);
	}
}
