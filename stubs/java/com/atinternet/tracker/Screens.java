/*
 * Stand-in for AT Internet's Screens and Screen (no registry serves them): a screen named by page
 * and chapter, whose sendView hands it to its tracker.
 */
package com.atinternet.tracker;

public class Screens {
    private final Tracker mTracker;

    Screens(Tracker tracker) {
        mTracker = tracker;
    }

    public Screen add(String page, String chapter) {
        return new Screen(chapter + "/" + page);
    }

    public class Screen {
        private final String mName;

        Screen(String name) {
            mName = name;
        }

        public void sendView() {
            synchronized (mTracker) {
                mTracker.sentViews.add(mName);
            }
        }
    }
}
