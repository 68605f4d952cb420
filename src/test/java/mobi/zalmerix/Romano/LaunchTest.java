/*
 * Drives the app's entry point the way the phone's launcher does, against the local API server
 * that Api runs; the other test classes call launch to reach the sound board through a real
 * startup.
 */
package mobi.zalmerix.Romano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Every test gets a running server on a fresh copy of its data, then a fresh install that
        // puts the app's singletons on this test's context.
        Api.start();
        Api.install(mApp);
    }

    /* Starts the app as the launcher does; returns the activity it then starts. */
    static Intent launch(Application app) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // Runs the main looper until LaunchActivity queues its next activity;
        // getNextStartedActivity below then consumes that queued intent.
        Api.until(() -> shadowOf(launch).peekNextStartedActivity() != null);
        assertTrue(launch.isFinishing());
        return shadowOf(launch).getNextStartedActivity();
    }

    @Test
    public void launchWithoutServerWarnsThenOpensSoundBoard() throws Exception {
        // With the server down, startup still reaches the sound board, but first warns with the
        // no-connection toast, and the notification channel is created all the same.
        Api.stop();
        Intent next = launch(mApp);
        assertEquals(SoundBoardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mApp.getString(R.string.warning_no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("2.4", App.VERSION);
        assertNotNull(((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(App.NOTIFICATION_CHANNEL_ID));
    }
}
