/*
 * Stand-in for Crashlytics' crash reporting kit (no registry serves it): reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
