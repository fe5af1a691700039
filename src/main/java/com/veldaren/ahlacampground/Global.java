/*
 * Static fields shared by every component in the process: a list of camp ids and a flag for the
 * location-disabled alert.
 */
package com.veldaren.ahlacampground;

import android.app.Application;

import java.util.ArrayList;

public class Global extends Application {
    public static ArrayList<Integer> campIdsResume = new ArrayList<>();
    public static boolean locationDisabledAlertShown = false;
}
