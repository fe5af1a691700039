/*
 * Opens the help layout and switches on one section, found by resource name from the topic extra,
 * with help_initial as the fallback.
 */
package com.veldaren.ahlacampground;

import android.os.Bundle;
import android.view.View;

/**
 * Shows the help section of the screen named by the "topic" extra, e.g. "CampgroundActivity"
 * shows help_CampgroundActivity. Without a topic, or for a topic with no section, the initial
 * help shows.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		String topic = getIntent().getStringExtra("topic");
		// 0 stands for "no section" here, the same value getIdentifier returns on a miss, so a
		// missing topic and an unknown one reach the same fallback.
		int sectionId = 0;
		if (topic != null) {
			// getIdentifier returns 0 when no section has that name.
			sectionId = getResources().getIdentifier("help_" + topic, "id", getApplicationInfo().packageName);
		}
		if (sectionId == 0) {
			sectionId = R.id.help_initial;
		}
		// Only this section is made visible. Every other section keeps the visibility the layout
		// gives it.
		findViewById(sectionId).setVisibility(View.VISIBLE);
	}
}
