/*
 * Stand-in for Google Play services' analytics Tracker (no registry serves it): a hit sent is kept
 * with the screen name set at that time, in sentHits, instead of going to Google's servers.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> sentHits = new ArrayList<>();
    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("&cd", mScreenName);
        sentHits.add(sent);
    }
}
