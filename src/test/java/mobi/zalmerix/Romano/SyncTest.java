package mobi.zalmerix.Romano;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ProgressBar;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private Application mApp;
    private Storage mStorage;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Api.start();
        Api.install(mApp);
        mStorage = Storage.getInstance(mApp);
    }

    @Test
    public void firstLaunchStoresServerSoundsAddTileAndOldUserSounds() throws Exception {
        ArrayList<RoBug> v1 = new ArrayList<>();
        v1.add(new RoBug(0, "/sdcard/bug0.3gp", 0, "Old bug", 1200));
        v1.add(new RoBug(1, 7, 0, "Factory bug", 800));
        try (ObjectOutputStream out = new ObjectOutputStream(mApp.openFileOutput(App.sOldSoundsListFile, Context.MODE_PRIVATE))) {
            out.writeObject(v1);
        }

        LaunchTest.launch(mApp);

        assertEquals(3, mStorage.getSoundsCount(RoSound.SERVER_SOUND));
        assertEquals("Ca va", Api.sound(mApp, 2).getTitle());
        assertTrue(Api.sound(mApp, 2).getUrl().startsWith("http://api.example/media/2-Ca_va.wav"));
        assertEquals(1, mStorage.getSoundsCount(RoSound.ADD_SIGN));
        assertEquals(RoSound.ADD_SIGN, Api.sound(mApp, RoSound.ADD_SIGN_SPECIAL_ID).getType());
        assertEquals(1, mStorage.getSoundsCount(RoSound.USER_SOUND));
        assertEquals("Old bug", Api.sound(mApp, -1).getTitle());
        assertEquals("/sdcard/bug0.3gp", Api.sound(mApp, -1).getFilePath());
        assertFalse(new File(mApp.getFilesDir(), App.sOldSoundsListFile).exists());
        assertTrue(String.join("\n", Api.log()).contains("advertisingid client=android_romano_app device_uid=" + App.getDeviceUid(mApp)));
    }

    @Test
    public void nextSyncUpdatesChangedAndDeletesRemovedSounds() throws Exception {
        ProgressBar bar = new ProgressBar(mApp, null, android.R.attr.progressBarStyleHorizontal);
        new LoadServerSoundsTask(mApp, bar).execute().get();
        Api.until(() -> bar.getMax() == 3);
        assertEquals(2, bar.getProgress());

        File local = new File(mApp.getExternalFilesDir(null), "romano_3.mp3");
        Files.write(local.toPath(), new byte[] {1});
        RoSound three = Api.sound(mApp, 3);
        three.setFilePath(local.getPath());
        mStorage.updateSound(three);
        String oldUrl = Api.sound(mApp, 2).getUrl();
        File two = new File(Api.data(), "2-Ca_va.wav");
        assertTrue(two.setLastModified(two.lastModified() + 60000));
        assertTrue(new File(Api.data(), "3-Au_revoir.wav").delete());

        new LoadServerSoundsTask(mApp, null).execute().get();

        assertNotEquals(oldUrl, Api.sound(mApp, 2).getUrl());
        assertNull(Api.sound(mApp, 3));
        assertFalse(local.exists());
        assertEquals(1, mStorage.getSoundsCount(RoSound.ADD_SIGN));

        assertTrue(Api.data().renameTo(new File(Api.data() + ".off")));
        try {
            assertFalse(new LoadServerSoundsTask(mApp, null).execute().get());
        } finally {
            new File(Api.data() + ".off").renameTo(Api.data());
        }
    }

    @Test
    public void soundBoardSyncsAgainOnceTheListIsOlderThanFiveSeconds() throws Exception {
        ActivityController<SoundBoardActivity> board = Robolectric.buildActivity(SoundBoardActivity.class, LaunchTest.launch(mApp)).setup();
        SharedPreferences prefs = mApp.getSharedPreferences(App.SHARED_PREFS, Context.MODE_PRIVATE);
        long synced = prefs.getLong("last_sound_list_update", 0);
        assertTrue(new File(Api.data(), "3-Au_revoir.wav").delete());
        board.pause().resume();
        assertEquals(synced, prefs.getLong("last_sound_list_update", 0));

        prefs.edit().putLong("last_sound_list_update", System.currentTimeMillis() - 5001).commit();
        board.pause().resume();
        Api.until(() -> Api.sound(mApp, 3) == null);
        board.pause().stop().destroy();
    }
}
