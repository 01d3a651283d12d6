/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.events.ShowEvent (not served): the event
 * object passed with an interstitial callback. Callers only receive it.
 */
package com.chartboost.sdk.events;

public class ShowEvent {
}
