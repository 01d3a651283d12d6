/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which is not
 * served: only the members the app calls.
 */
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    HIGH
}
