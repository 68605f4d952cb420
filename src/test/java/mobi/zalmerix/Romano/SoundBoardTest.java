package mobi.zalmerix.Romano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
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
        GridView[] grid = new GridView[1];
        Api.until(() -> {
            for (Fragment f : board.getSupportFragmentManager().getFragments()) {
                if (f instanceof SoundBoardFragment && f.getArguments().getInt("position") == page && f.getView() != null
                        && ((GridView) f.getView()).getChildCount() > 0) grid[0] = (GridView) f.getView();
            }
            return grid[0] != null;
        });
        return grid[0];
    }

    static View tile(GridView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.txtSound)).getText().toString().equals(title)) return grid.getChildAt(i);
        }
        return null;
    }

    static void touch(View tile, int action) {
        View grid = (View) tile.getParent();
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, tile.getLeft() + 1, tile.getTop() + 1, 0));
    }

    @After
    public void tearDown() {
        mBoard.pause().stop().destroy();
    }

    @Test
    public void tilesDownloadTheirSoundsAndShowCovers() throws Exception {
        GridView grid = grid(mBoard.get(), 0);
        Api.until(() -> grid.getChildCount() == 4 && grid.getChildAt(0).findViewById(R.id.prgSound).getVisibility() == View.INVISIBLE
                && grid.getChildAt(2).findViewById(R.id.prgSound).getVisibility() == View.INVISIBLE);
        assertEquals("Au revoir", ((TextView) grid.getChildAt(0).findViewById(R.id.txtSound)).getText().toString());
        assertEquals("Bonjour", ((TextView) grid.getChildAt(2).findViewById(R.id.txtSound)).getText().toString());
        Cursor c = Storage.getInstance(mApp).getSound(1);
        c.moveToFirst();
        RoSound one = RoSound.getInstance(c);
        c.close();
        assertEquals(new File(mApp.getExternalFilesDir(null), "romano_1.mp3").getPath(), one.getFilePath());
        assertArrayEquals(Files.readAllBytes(new File(Api.DATA, "1-Bonjour.wav").toPath()), Files.readAllBytes(new File(one.getFilePath()).toPath()));
        assertEquals(Api.durationMs(new File(Api.DATA, "1-Bonjour.wav")), one.getDuration());
        Api.until(() -> ((ImageView) grid.getChildAt(2).findViewById(R.id.imgSound)).getDrawable() != null);
    }

    @Test
    public void touchAndDragPlaySoundsUntilTheScreenIsLeft() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        GridView grid = grid(mBoard.get(), 0);
        Api.until(() -> SoundPlayer.getInstance(mApp).hasSound(1) && SoundPlayer.getInstance(mApp).hasSound(2)
                && grid.getChildAt(2).findViewById(R.id.prgSound).getVisibility() == View.INVISIBLE);
        View bonjour = tile(grid, "Bonjour");
        touch(bonjour, MotionEvent.ACTION_DOWN);
        assertNotNull(bonjour.getAnimation());
        assertEquals(DataSource.toDataSource(mApp, Uri.fromFile(new File(mApp.getExternalFilesDir(null), "romano_1.mp3"))),
                players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        touch(tile(grid, "Ca va"), MotionEvent.ACTION_MOVE);
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        mBoard.pause();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        mBoard.resume();
        Api.until(() -> SoundPlayer.getInstance(mApp).hasSound(1));
        assertTrue(new File(mApp.getExternalFilesDir(null), "romano_1.mp3").delete());
        touch(tile(grid, "Bonjour"), MotionEvent.ACTION_DOWN);
        assertEquals(mApp.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
    }
}
