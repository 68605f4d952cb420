/*
 * Tests the sound board against the local API server: sounds and covers downloading into tiles,
 * playback on touch and drag, manage mode deleting user sounds, leaving during a download, the
 * menu's outside links and the logo's version toast. The static helpers grid, tile, touch and menu
 * find views once they are drawn and send touches as the screen does; the other test classes use
 * them too.
 */
package mobi.zalmerix.Romano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundBoardTest {
    private Application mApp;
    private ActivityController<SoundBoardActivity> mBoard;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Api.start();
        Api.install(mApp);
        mBoard = Robolectric.buildActivity(SoundBoardActivity.class, LaunchTest.launch(mApp)).setup();
    }

    /* The grid of sound page n (0 for the first), once shown. */
    static GridView grid(SoundBoardActivity board, int page) throws Exception {
        // A one-element array lets the lambda hand back the grid it finds, since captured locals
        // must be effectively final.
        GridView[] grid = new GridView[1];
        Api.until(() -> {
            for (Fragment f : board.getSupportFragmentManager().getFragments()) {
                // A fragment counts only if it is for the wanted page and its grid already has
                // child views; earlier polls may find it before its adapter fills it.
                if (f instanceof SoundBoardFragment && f.getArguments().getInt("position") == page && f.getView() != null
                        && ((GridView) f.getView()).getChildCount() > 0) grid[0] = (GridView) f.getView();
            }
            return grid[0] != null;
        });
        return grid[0];
    }

    static View tile(GridView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Matches tiles by title text and returns null when no drawn tile has it.
            if (((TextView) grid.getChildAt(i).findViewById(R.id.txtSound)).getText().toString().equals(title)) return grid.getChildAt(i);
        }
        return null;
    }

    static void touch(View tile, int action) {
        View grid = (View) tile.getParent();
        // The touch goes to the parent grid one pixel inside the tile's top-left corner, so the
        // grid's own touch handling finds the tile by position.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, tile.getLeft() + 1, tile.getTop() + 1, 0));
    }

    @After
    public void tearDown() {
        mBoard.pause().stop().destroy();
    }

    @Test
    public void tilesDownloadTheirSoundsAndShowCovers() throws Exception {
        GridView grid = grid(mBoard.get(), 0);
        // Children 0 and 2 hide their progress bars once their downloads finish.
        Api.until(() -> grid.getChildCount() == 4 && grid.getChildAt(0).findViewById(R.id.prgSound).getVisibility() == View.INVISIBLE
                && grid.getChildAt(2).findViewById(R.id.prgSound).getVisibility() == View.INVISIBLE);
        assertEquals("Au revoir", ((TextView) grid.getChildAt(0).findViewById(R.id.txtSound)).getText().toString());
        assertEquals("Bonjour", ((TextView) grid.getChildAt(2).findViewById(R.id.txtSound)).getText().toString());
        RoSound one = Api.sound(mApp, 1);
        // Sound 1 is stored in the app's external files directory as romano_1.mp3, holding exactly
        // the bytes of the server's wav, with the duration given to the media framework in
        // Api.known.
        assertEquals(new File(mApp.getExternalFilesDir(null), "romano_1.mp3").getPath(), one.getFilePath());
        assertArrayEquals(Files.readAllBytes(new File(Api.DATA, "1-Bonjour.wav").toPath()), Files.readAllBytes(new File(one.getFilePath()).toPath()));
        assertEquals(Api.durationMs(new File(Api.DATA, "1-Bonjour.wav")), one.getDuration());
        // The cover image loads on its own, after the sound.
        Api.until(() -> ((ImageView) grid.getChildAt(2).findViewById(R.id.imgSound)).getDrawable() != null);
    }

    @Test
    public void touchAndDragPlaySoundsUntilTheScreenIsLeft() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        GridView grid = grid(mBoard.get(), 0);
        // Waits until sounds 1 and 2 are in the player and the Bonjour tile's download is done.
        Api.until(() -> SoundPlayer.getInstance(mApp).hasSound(1) && SoundPlayer.getInstance(mApp).hasSound(2)
                && grid.getChildAt(2).findViewById(R.id.prgSound).getVisibility() == View.INVISIBLE);
        View bonjour = tile(grid, "Bonjour");
        touch(bonjour, MotionEvent.ACTION_DOWN);
        // The touched tile animates, and a new player plays romano_1.mp3 at once.
        assertNotNull(bonjour.getAnimation());
        assertEquals(DataSource.toDataSource(mApp, Uri.fromFile(new File(mApp.getExternalFilesDir(null), "romano_1.mp3"))),
                players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Dragging onto another tile plays that tile's sound on a second player.
        touch(tile(grid, "Ca va"), MotionEvent.ACTION_MOVE);
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // After one second of looper time, the second player's sound has completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(1).getState());
        // A new touch releases the previous player, which reaches END, and creates a third player.
        touch(bonjour, MotionEvent.ACTION_DOWN);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

        // Pausing the board releases the player that is playing.
        mBoard.pause();
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
        mBoard.resume();
        Api.until(() -> SoundPlayer.getInstance(mApp).hasSound(1));
        // With the downloaded file deleted, the next touch shows file_not_found instead of
        // playing.
        assertTrue(new File(mApp.getExternalFilesDir(null), "romano_1.mp3").delete());
        touch(tile(grid, "Bonjour"), MotionEvent.ACTION_DOWN);
        assertEquals(mApp.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
    }

    /* A view of the menu page, once shown. */
    static View menu(SoundBoardActivity board, int id) throws Exception {
        View[] button = new View[1];
        Api.until(() -> {
            for (Fragment f : board.getSupportFragmentManager().getFragments()) {
                // Takes the view from the menu fragment once it has a view; until then the lambda
                // keeps returning false.
                if (f instanceof MenuFragment && f.getView() != null) button[0] = f.getView().findViewById(id);
            }
            return button[0] != null;
        });
        return button[0];
    }

    /**
     * Stores a user sound directly in storage, backed by a one-byte .3gp file in the app's
     * external files directory that holds no real audio.
     */
    private RoSound userSound(int id) throws Exception {
        RoSound sound = new RoSound();
        sound.setId(id);
        sound.setType(RoSound.USER_SOUND);
        sound.setTitle("Mine " + id);
        File file = new File(mApp.getExternalFilesDir(null), id + ".3gp");
        Files.write(file.toPath(), new byte[] {1});
        sound.setFilePath(file.getPath());
        Storage.getInstance(mApp).insertSound(sound);
        return sound;
    }

    @Test
    public void manageModeShowsUserSoundsAndDeletesTheTouchedOne() throws Exception {
        menu(mBoard.get(), R.id.btnMenuBug).performClick();
        // With no user sounds, manage mode refuses with a toast.
        assertEquals(mApp.getString(R.string.no_user_sound_to_manage), ShadowToast.getTextOfLatestToast());
        assertFalse(mBoard.get().getManageMode());

        RoSound first = userSound(-1);
        userSound(-2);
        menu(mBoard.get(), R.id.btnMenuBug).performClick();
        assertTrue(mBoard.get().getManageMode());
        GridView grid = SoundBoardTest.grid(mBoard.get(), 0);
        // In manage mode the first page shows only the two user sounds, each with its delete
        // marker visible.
        Api.until(() -> grid.getCount() == 2 && grid.getChildAt(0).findViewById(R.id.vDeleteSound).getVisibility() == View.VISIBLE);
        View tile = SoundBoardTest.tile(grid, "Mine -1");
        // A touch in manage mode deletes: the row leaves storage and the file leaves the disk.
        SoundBoardTest.touch(tile, MotionEvent.ACTION_DOWN);
        Api.until(() -> grid.getCount() == 1);
        assertEquals(1, Storage.getInstance(mApp).getSoundsCount(RoSound.USER_SOUND));
        assertFalse(new File(first.getFilePath()).exists());

        // The left header button leaves manage mode; the page then holds the 3 server sounds, the
        // remaining user sound and the plus tile, 5 in all.
        mBoard.get().findViewById(R.id.btnHeaderLeft).performClick();
        assertFalse(mBoard.get().getManageMode());
        Api.until(() -> grid.getCount() == 5 && SoundPlayer.getInstance(mApp).hasSound(-2));
        View unreadable = SoundBoardTest.tile(grid, "Mine -2");
        // Even the one-byte file of sound -2 is loaded into the player, and touching its tile
        // still starts the animation.
        SoundBoardTest.touch(unreadable, MotionEvent.ACTION_DOWN);
        assertNotNull(unreadable.getAnimation());
    }

    @Test
    public void leavingDuringADownloadDoesNotWaitAndTheDroppedSoundsLoadOnReturn() throws Exception {
        // Adds ids 4 and 5 on the server, and running the load task to completion stores them.
        Api.addSounds(mApp, 5);
        new LoadServerSoundsTask(mApp, null).execute().get();
        // This socket takes connections but never answers, so once sound 5's URL points at it,
        // that download stalls.
        try (ServerSocket silent = new ServerSocket(0)) {
            RoSound five = Api.sound(mApp, 5);
            five.setUrl("http://127.0.0.1:" + silent.getLocalPort() + "/5.wav");
            Storage.getInstance(mApp).updateSound(five);
            // Waits until the board is loading sound 4, so the pause comes during downloads.
            Api.until(() -> mBoard.get().mCurrentLoadingSounds.contains(4));
            long start = System.currentTimeMillis();
            mBoard.pause();
            // The pause must return within five seconds rather than wait for the stalled download.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        // On resume, the sounds dropped by the pause load again, sound 4 among them.
        mBoard.resume();
        Api.until(() -> SoundPlayer.getInstance(mApp).hasSound(4));
    }

    @Test
    public void moreAppsOpensWebViewWhoseLinksOpenOutside() throws Exception {
        // The menu's more-apps button opens RoWebView on the url_more_apps page.
        menu(mBoard.get(), R.id.btnMenuAppli).performClick();
        Intent started = shadowOf(mBoard.get()).getNextStartedActivity();
        assertEquals(RoWebView.class.getName(), started.getComponent().getClassName());
        ActivityController<RoWebView> web = Robolectric.buildActivity(RoWebView.class, started).setup();
        WebView view = web.get().findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(view);
        assertEquals(mApp.getString(R.string.url_more_apps), shadow.getLastLoadedUrl());
        // The progress bar shows until the page finishes loading.
        assertEquals(View.VISIBLE, web.get().findViewById(R.id.prgWebview).getVisibility());
        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, web.get().findViewById(R.id.prgWebview).getVisibility());
        // Links inside the page are not followed in the WebView; they go to an ACTION_VIEW
        // activity outside the app.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://apps.example/app"));
        Intent outside = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://apps.example/app"), outside.getData());
        web.get().findViewById(R.id.btnHeaderLeft).performClick();
        assertTrue(web.get().isFinishing());

        // The button for R.string.url_blog_difool opens that address outside the app directly,
        // with no WebView.
        menu(mBoard.get(), R.id.btnMenuDifool).performClick();
        Intent blog = shadowOf(mBoard.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals(Uri.parse(mApp.getString(R.string.url_blog_difool)), blog.getData());
    }

    @Test
    public void longPressOnLogoToastsVersion() throws Exception {
        // A nonzero last display time for the full-screen ad is stored so that the long press's
        // reset can be seen.
        mApp.getSharedPreferences(App.SHARED_PREFS, 0).edit().putLong("full_screen_ad_last_display", 42).commit();
        mBoard.get().findViewById(R.id.logoHeader).performLongClick();
        // The toast shows the app name, version name and version code; the preference then reads
        // 0, and the -1 default tells that apart from a missing key.
        assertEquals("Romano 2.4 (59)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mApp.getSharedPreferences(App.SHARED_PREFS, 0).getLong("full_screen_ad_last_display", -1));
    }
}
