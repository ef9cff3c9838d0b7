/*
 * Keeps a process-wide list of activities so that exitApp can finish them all and end the process.
 */
package com.briverel.utils;

import android.app.Activity;
import android.app.Application;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the unfinished activities passed to addActivity so that exitApp can finish them all.
 */
public class SysApplication extends Application {

    private List<Activity> activities = new LinkedList<Activity>();
	/**
	 * Created lazily by getInstance through the private constructor; synchronized keeps two
	 * threads from each creating one.
	 */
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
     * Finishing activities are dropped from the list before a new one is added.
     */
    public void addActivity(Activity activity) {
        // The iterator's remove lets entries be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<Activity> it = activities.iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            if (a == null || a.isFinishing()) {
                it.remove();
            }
        }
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
            // Sits in finally, so the process exits even when finishing an activity throws.
            System.exit(0);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only a request; the runtime may ignore it.
        System.gc();
    }
}
