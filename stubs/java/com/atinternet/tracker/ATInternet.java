/*
 * Stand-in for AT Internet's ATInternet SDK entry point (no registry serves it): one default
 * tracker.
 */
package com.atinternet.tracker;

public class ATInternet {
    private static final ATInternet sInstance = new ATInternet();
    private final Tracker mDefaultTracker = new Tracker();

    public static ATInternet getInstance() {
        return sInstance;
    }

    public Tracker getDefaultTracker() {
        return mDefaultTracker;
    }
}
