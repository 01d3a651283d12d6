/*
 * Tells whether the app is in the foreground, from the activity lifecycle callbacks. AppImpl calls
 * init first thing in onCreate; after that get() returns the one instance. The app counts as in
 * the foreground while at least one of its activities is started (visible) or resumed, and in the
 * background once the last one stops. Rotations stop and start an activity in turn, so the count
 * only dips for that moment.
 */
package com.lorvefen.tmeme.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundCheck implements Application.ActivityLifecycleCallbacks {

    private static ForegroundCheck instance;

    private Application application;
    private int startedCount = 0;
    private int resumedCount = 0;

    /**
     * Registers the callbacks once; a later call with another Application moves the registration
     * there and starts counting afresh.
     */
    public static synchronized ForegroundCheck init(Application application) {
        if (instance == null) {
            instance = new ForegroundCheck();
            instance.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        } else if (instance.application != application) {
            instance.application.unregisterActivityLifecycleCallbacks(instance);
            instance.reset();
            instance.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException before init, since there would be nothing to count.
     */
    public static synchronized ForegroundCheck get() {
        if (instance == null) {
            throw new IllegalStateException("ForegroundCheck is not initialised, call init(Application) first");
        }
        return instance;
    }

    private ForegroundCheck() {
    }

    private synchronized void reset() {
        startedCount = 0;
        resumedCount = 0;
    }

    public synchronized boolean isForeground() {
        return startedCount > 0 || resumedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        if (resumedCount > 0) {
            resumedCount--;
        }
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
