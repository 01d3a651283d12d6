/*
 * Stand-in for the Facebook SDK's app-events logger (com.facebook.appevents.AppEventsLogger),
 * which is not served here. A plain logger that sends nothing: logEvent keeps the event name, and
 * tests read the names back through getLoggedEvents. Only the members the app calls are here, plus
 * the accessors for tests.
 */
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> loggedEvents = new ArrayList<String>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        synchronized (loggedEvents) {
            loggedEvents.add(eventName);
        }
    }

    /**
     * For tests: the names of the events logged so far, oldest first.
     */
    public static List<String> getLoggedEvents() {
        synchronized (loggedEvents) {
            return Collections.unmodifiableList(new ArrayList<String>(loggedEvents));
        }
    }

    /**
     * For tests: forgets the events logged so far.
     */
    public static void clearLoggedEvents() {
        synchronized (loggedEvents) {
            loggedEvents.clear();
        }
    }
}
