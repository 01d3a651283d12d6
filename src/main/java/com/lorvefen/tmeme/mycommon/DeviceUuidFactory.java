/*
 * One random id per install. The first getUUID call makes a UUID and keeps it in the app's
 * SharedPreferences, and every later call (also after a restart) returns that same string. It is
 * gone only when the app's data is cleared or the app is reinstalled.
 */
package com.lorvefen.tmeme.mycommon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    /**
     * Synchronized so two first calls cannot make two different ids. The preferences are read each
     * time rather than cached in a static field, so they stay the one source of the id.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            // commit, not apply, so the id is on disk before it is handed out.
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        return id;
    }
}
