/*
 * Stand-in for AT Internet's Tracker (no registry serves it): screen views sent are kept in
 * sentViews as "chapter/page" instead of going to AT Internet's servers.
 */
package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    public final List<String> sentViews = new ArrayList<>();

    public void setSecureModeEnabled(boolean enabled, SetConfigCallback callback) {
        if (callback != null) callback.setConfigEnd();
    }

    public Screens Screens() {
        return new Screens(this);
    }
}
