/*
 * Exercises RecordActivity, the screen the board's plus tile opens. It asks for the microphone and
 * storage permissions, then records into a temporary file while a digit display counts. The
 * recording can be played back and is saved as a user sound, with ids counting down from -1. It
 * also checks the prompt before an unsaved recording is discarded, and that the screen closes when
 * the microphone or external storage cannot be used.
 */
package mobi.zalmerix.Romano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * The two permissions the recorder asks for; tests grant them up front unless they check the
     * request itself.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Only the plus tile test starts the server; the other tests save recordings without it.
        Api.install(mApp);
        // Every media source, a fresh recording included, reports 1500 ms, so the saved duration
        // can be checked without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    private static int image(Activity activity, int id) {
        // Tells which drawable resource an image shows, since the button and digit images change
        // with the state.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /* Records for a while, then saves with the title given; returns the finished activity. */
    private RecordActivity recordAndSave(Intent intent, String title) throws Exception {
        // Granting before the activity starts lets the first record click begin recording without
        // a permission request.
        shadowOf(mApp).grantPermissions(PERMISSIONS);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        record.findViewById(R.id.imgRecord).performClick();
        // The two clicks start and stop a recording of about 300 ms.
        Thread.sleep(300);
        record.findViewById(R.id.imgRecord).performClick();
        ((EditText) record.findViewById(R.id.edtBugTitle)).setText(title);
        record.findViewById(R.id.imgSave).performClick();
        Api.until(record::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        return record;
    }

    @Test
    public void plusTileRecordsPlaysAndSavesANewSoundShownOnTheLastPage() throws Exception {
        Api.start();
        ActivityController<SoundBoardActivity> board = Robolectric.buildActivity(SoundBoardActivity.class, LaunchTest.launch(mApp)).setup();
        GridView grid = SoundBoardTest.grid(board.get(), 0);
        // Four tiles: the three stock sounds, then the plus tile as the fourth child.
        Api.until(() -> grid.getChildCount() == 4);
        // The plus tile answers ACTION_DOWN through the grid's touch handling by starting
        // RecordActivity for a result.
        SoundBoardTest.touch(grid.getChildAt(3), MotionEvent.ACTION_DOWN);
        Intent intent = shadowOf(board.get()).peekNextStartedActivityForResult().intent;
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        // The board goes to the background, as it would behind the recorder, and is brought back
        // later to receive the result.
        board.pause().stop();

        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        record.findViewById(R.id.imgRecord).performClick();
        // Without permissions, the first record click only requests both of them.
        assertTrue(Arrays.asList(shadowOf(record).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(PERMISSIONS)));
        shadowOf(mApp).grantPermissions(PERMISSIONS);
        // Delivers the grant the way the system would; recording then starts, as the record
        // button's image shows.
        record.onRequestPermissionsResult(129, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(R.drawable.enregistrement_on, image(record, R.id.imgRecord));
        Thread.sleep(1500);
        record.findViewById(R.id.imgRecord).performClick();
        // After about 1.5 s of recording, digit image 1 shows t1 once the looper catches up.
        Api.until(() -> image(record, R.id.imgDigit1) == R.drawable.t1);
        assertEquals(R.drawable.enregistrement_off, image(record, R.id.imgRecord));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Playback creates a player that starts at once; the second click ends and releases it,
        // and the counter goes back to t0.
        record.findViewById(R.id.imgPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(R.drawable.play_actif_on, image(record, R.id.imgPlay));
        record.findViewById(R.id.imgPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        Api.until(() -> image(record, R.id.imgDigit1) == R.drawable.t0);

        ((EditText) record.findViewById(R.id.edtBugTitle)).setText("Hello");
        record.findViewById(R.id.imgSave).performClick();
        Api.until(record::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        // The first user sound gets id -1, and its file stays in the app's external files
        // directory under a .3gp name, with a duration of at least 1000 ms.
        RoSound hello = Api.sound(mApp, -1);
        assertEquals("Hello", hello.getTitle());
        assertEquals(RoSound.USER_SOUND, hello.getType());
        assertEquals(mApp.getExternalFilesDir(null), new File(hello.getFilePath()).getParentFile());
        assertTrue(hello.getFilePath().endsWith(".3gp"));
        assertTrue(hello.getDuration() >= 1000);

        board.restart();
        // The result is delivered between restart and resume, the order Android uses for
        // startActivityForResult; the board then shows the new tile with image p2.
        shadowOf(board.get()).receiveResult(intent, Activity.RESULT_OK, null);
        board.resume();
        Api.until(() -> SoundBoardTest.tile(grid, "Hello") != null);
        ImageView img = SoundBoardTest.tile(grid, "Hello").findViewById(R.id.imgSound);
        assertEquals(R.drawable.p2, shadowOf(img.getDrawable()).getCreatedFromResId());
        board.pause().stop().destroy();
    }

    @Test
    public void emptyTitlesTakeTheDefaultNameWithTheSoundNumber() throws Exception {
        // Empty and blank titles both fall back to the default name formatted with the sound's
        // number: 1 for id -1, 2 for id -2.
        recordAndSave(new Intent(), "");
        recordAndSave(new Intent(), " ");
        assertEquals(String.format(mApp.getString(R.string.default_bug_name), 1), Api.sound(mApp, -1).getTitle());
        assertEquals(String.format(mApp.getString(R.string.default_bug_name), 2), Api.sound(mApp, -2).getTitle());
    }

    @Test
    public void backAsksBeforeDiscardingAnUnsavedRecording() throws Exception {
        // With nothing recorded, the back button closes the screen at once without asking.
        RecordActivity empty = Robolectric.buildActivity(RecordActivity.class).setup().get();
        empty.findViewById(R.id.btnBugRetour).performClick();
        assertTrue(empty.isFinishing());

        shadowOf(mApp).grantPermissions(PERMISSIONS);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        record.findViewById(R.id.imgRecord).performClick();
        // One byte is written to the recorder's temporary file so that its deletion on discard can
        // be checked.
        File file = new File((String) ReflectionHelpers.getField(record, "mTempFileName"));
        Files.write(file.toPath(), new byte[] {1});
        Api.until(() -> {
            // The counter is held at 9990 or above and left to run past 10010, so the display
            // crosses 10000; digit image 0 must then show t0.
            if ((int) ReflectionHelpers.getField(record, "centiemesDeSec") < 9990) ReflectionHelpers.setField(record, "centiemesDeSec", 9990);
            return (int) ReflectionHelpers.getField(record, "centiemesDeSec") > 10010;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.t0, image(record, R.id.imgDigit0));
        record.findViewById(R.id.imgRecord).performClick();
        // The back key asks first; the positive button keeps both the recording and the activity.
        record.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(record.isFinishing());
        record.findViewById(R.id.btnBugRetour).performClick();
        // The back button asks again; the negative button discards, which finishes the activity
        // and deletes the temporary file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(record.isFinishing());
        assertFalse(file.exists());
    }

    /* A microphone that another app holds. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            throw new IllegalStateException();
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void closesWhenTheMicrophoneCannotRecord() {
        shadowOf(mApp).grantPermissions(PERMISSIONS);
        ActivityController<RecordActivity> record = Robolectric.buildActivity(RecordActivity.class).setup();
        record.get().findViewById(R.id.imgRecord).performClick();
        // A failing start shows the recording_unav toast and closes the screen.
        assertEquals(mApp.getString(R.string.recording_unav), ShadowToast.getTextOfLatestToast());
        assertTrue(record.get().isFinishing());
        record.pause().stop().destroy();
    }

    @Test
    public void closesWhenExternalStorageIsNotMounted() {
        // With external storage removed, the screen closes during setup, before any click.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertEquals(mApp.getString(R.string.error_sd_card_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(record.isFinishing());
    }
}
