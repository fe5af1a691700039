/*
 * Timer task that, when run, tells the given MyLocationService to turn location off, and does
 * nothing if the service is null.
 */
package com.veldaren.ahlacampground;

import java.util.TimerTask;

public class MyTimerTask extends TimerTask {
	private MyLocationService myLocationService;
	public MyTimerTask(MyLocationService s) {
		myLocationService = s;
	}
	public void run() {
		if (myLocationService != null) {
			myLocationService.disableLocation();
		}
	}
}
