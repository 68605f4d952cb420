/*
 * Checks the shared activity behaviour through RoWebView. Opening a screen sends a view to both
 * analytics trackers, and time in the foreground is added to preferences in whole five-second
 * steps.
 */
package mobi.zalmerix.Romano;

import static org.junit.Assert.*;

import android.content.Context;

import com.atinternet.tracker.ATInternet;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RoActivityTest {
    @Test
    public void foregroundTimeCountsInFiveSecondStepsAndViewsReachBothTrackers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Tracker ga = GoogleAnalytics.getInstance(app).newTracker(App.GOOGLE_ANALYTICS_TRACKING_ID);
        // The counts are taken before the activity starts, so only the hits it sends itself are
        // read.
        int gaHits = ga.sentHits.size();
        int atViews = ATInternet.getInstance().getDefaultTracker().sentViews.size();

        ActivityController<RoWebView> web = Robolectric.buildActivity(RoWebView.class).setup();
        assertEquals("Page \"Plus\"/Plus", ATInternet.getInstance().getDefaultTracker().sentViews.get(atViews));
        assertEquals("Plus", ga.sentHits.get(gaHits).get("&cd"));

        Thread.sleep(7000);
        web.pause();
        Thread.sleep(5500);
        // 7 s in the foreground holds one whole 5 s step plus 2 s, so 5000 ms is stored, and the
        // 5.5 s after the pause add nothing.
        assertEquals(5000, app.getSharedPreferences(App.SHARED_PREFS, Context.MODE_PRIVATE)
                .getLong(RoActivity.FOREGROUND_USAGE_TIMER_PREF, 0));
    }
}
