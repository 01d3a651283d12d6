/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which is not
 * served here. A plain logger that sends nothing: logEvent keeps the event name and a copy of its
 * parameters, and tests read them back through getLoggedEvents. Only the members the app calls are
 * here, plus the accessors for tests.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    /**
     * One logged event: its name and the parameters as they were when logged.
     */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        private LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static FirebaseAnalytics instance;
    private static final List<LoggedEvent> loggedEvents = new ArrayList<LoggedEvent>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            loggedEvents.add(new LoggedEvent(name, new Bundle(params)));
        }
    }

    /**
     * For tests: the events logged so far, oldest first.
     */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (loggedEvents) {
            return Collections.unmodifiableList(new ArrayList<LoggedEvent>(loggedEvents));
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
