/*
 * Tells whether the app is in the foreground, from the activity lifecycle callbacks. AppImpl calls
 * init first thing in onCreate; after that get() returns the one instance. The app counts as in
 * the foreground while at least one of its activities is started (visible), and in the background
 * once the last one stops. Rotations stop and start an activity in turn, so the count
 * only dips for that moment.
 */
package com.lorvefen.tmeme.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundCheck implements Application.ActivityLifecycleCallbacks {

    private static ForegroundCheck instance;

    private int startedCount = 0;

    /**
     * Registers the callbacks once.
     */
    public static synchronized ForegroundCheck init(Application application) {
        if (instance == null) {
            instance = new ForegroundCheck();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static synchronized ForegroundCheck get() {
        return instance;
    }

    private ForegroundCheck() {
    }

    public synchronized boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
