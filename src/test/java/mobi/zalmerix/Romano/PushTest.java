/*
 * Follows push registration through the server's log. Launch registers the device's token once for
 * each app version code stored in preferences, and the menu checkbox unregisters or registers it.
 * An incoming push message becomes a notification, and tapping it reports a hit to the server.
 */
package mobi.zalmerix.Romano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application mApp;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Api.start();
        Api.install(mApp);
        mPrefs = mApp.getSharedPreferences(App.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the last server log line for a push call from this device, or null when there is
     * none; each match overwrites the previous one, so after several calls the newest wins.
     */
    private String registered() throws Exception {
        String line = null;
        for (String l : Api.log()) {
            if (l.startsWith("push ") && l.contains("device_uid=" + App.getDeviceUid(mApp))) line = l;
        }
        return line;
    }

    @Test
    public void launchRegistersOnceAVersionAndNotAfterAnApiError() throws Exception {
        LaunchTest.launch(mApp);
        // Registration runs in the background after launch, so the test waits for the stored id.
        Api.until(() -> mPrefs.contains("gcm_registration_id"));
        String token = mPrefs.getString("gcm_registration_id", null);
        assertEquals(59, mPrefs.getInt("gcm_app_version_code", 0));
        assertTrue(registered().startsWith("push register client=android_romano_app device_uid=" + App.getDeviceUid(mApp) + " push_token=" + token));

        // A second launch with the same stored version must not register anew: the newest push
        // line still carries the first token.
        LaunchTest.launch(mApp);
        assertTrue(registered().contains("push_token=" + token));

        // An older stored version code makes the next launch register again, which stores 59 and a
        // different token.
        mPrefs.edit().putInt("gcm_app_version_code", 58).commit();
        LaunchTest.launch(mApp);
        Api.until(() -> mPrefs.getInt("gcm_app_version_code", 0) == 59);
        assertNotEquals(token, mPrefs.getString("gcm_registration_id", null));

        // With preferences cleared and the server down, the failed registration must leave no id
        // stored.
        mPrefs.edit().clear().commit();
        Api.stop();
        LaunchTest.launch(mApp);
        assertFalse(mPrefs.contains("gcm_registration_id"));
    }

    @Test
    public void pushCheckboxShowsChoiceAndUnregistersOrRegisters() throws Exception {
        // Starts with push refused, so the checkbox opens unchecked and the first click turns it
        // on.
        GCM.setAcceptingPush(mApp, false);
        ActivityController<SoundBoardActivity> board = Robolectric.buildActivity(SoundBoardActivity.class, LaunchTest.launch(mApp)).setup();
        CheckBox push = (CheckBox) SoundBoardTest.menu(board.get(), R.id.chkPush);
        assertFalse(push.isChecked());

        push.performClick();
        assertTrue(GCM.isAcceptingPush(mApp));
        Api.until(() -> mPrefs.contains("gcm_registration_id"));
        // Unchecking removes the stored id, and the server logs a delete for this device.
        push.performClick();
        assertFalse(GCM.isAcceptingPush(mApp));
        Api.until(() -> !mPrefs.contains("gcm_registration_id"));
        assertTrue(registered().startsWith("push delete client=android_romano_app device_uid=" + App.getDeviceUid(mApp)));
        board.pause().stop().destroy();
    }

    @Test
    public void pushMessageNotifiesAndItsTapSendsAStatHit() throws Exception {
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The deleted_messages broadcast has the same action as a real message; only the one with
        // alert and id may notify, as the single notification checked below shows.
        Intent other = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages");
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "New sounds!").putExtra("id", "77");
        for (Intent broadcast : new Intent[] {other, message}) {
            mApp.sendBroadcast(broadcast);
            // Each broadcast goes through GcmBroadcastReceiver, which starts GcmIntentService;
            // Robolectric only records that start, so the test runs the service itself.
            Api.until(() -> shadowOf(mApp).peekNextStartedService() != null);
            Intent service = shadowOf(mApp).getNextStartedService();
            assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildIntentService(GcmIntentService.class, service).create().startCommand(0, 1);
        }
        Api.until(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(App.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("New sounds!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent gives the intent inside the notification's PendingIntent, which must open
        // LaunchActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(LaunchActivity.class, tap).setup();
        Api.until(() -> {
            // BooleanSupplier cannot throw checked exceptions, so a failed log read is rethrown
            // unchecked; the hit line carries the id 77 that the message brought.
            try {
                return Api.log().contains("stats push_id=77 hits=1");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
