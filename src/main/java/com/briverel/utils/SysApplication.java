package com.briverel.utils;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds every activity passed to addActivity so that exitApp can finish them all.
 */
public class SysApplication extends Application {

    private List<Activity> activities = new LinkedList<Activity>();
	private static SysApplication instance;

    private SysApplication() {
    }


	public static synchronized SysApplication getInstance() {
        if (null == instance) {
            instance = new SysApplication();
        }
        return instance;
    }

    /**
     * Activities are never removed, so finished ones stay in the list until exit.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

 
    public void exitApp() {
        try {
            for (Activity activity : activities) {
                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Exiting in finally ends the process even if a finish() call throws.
            System.exit(0);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }
}
