package mobi.zalmerix.Romano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private Application mApp;
    private ActivityController<SoundBoardActivity> mBoard;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Api.start();
        Api.install(mApp);
        mBoard = Robolectric.buildActivity(SoundBoardActivity.class, LaunchTest.launch(mApp)).setup();
    }

    private View menu(int id) throws Exception {
        View[] button = new View[1];
        Api.until(() -> {
            for (Fragment f : mBoard.get().getSupportFragmentManager().getFragments()) {
                if (f instanceof MenuFragment && f.getView() != null) button[0] = f.getView().findViewById(id);
            }
            return button[0] != null;
        });
        return button[0];
    }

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

    @After
    public void tearDown() {
        mBoard.pause().stop().destroy();
    }

    @Test
    public void manageModeShowsUserSoundsAndDeletesTheTouchedOne() throws Exception {
        menu(R.id.btnMenuBug).performClick();
        assertEquals(mApp.getString(R.string.no_user_sound_to_manage), ShadowToast.getTextOfLatestToast());
        assertFalse(mBoard.get().getManageMode());

        RoSound first = userSound(-1);
        userSound(-2);
        menu(R.id.btnMenuBug).performClick();
        assertTrue(mBoard.get().getManageMode());
        GridView grid = SoundBoardTest.grid(mBoard.get(), 0);
        Api.until(() -> grid.getCount() == 2 && grid.getChildAt(0).findViewById(R.id.vDeleteSound).getVisibility() == View.VISIBLE);
        View tile = SoundBoardTest.tile(grid, "Mine -1");
        SoundBoardTest.touch(tile, MotionEvent.ACTION_DOWN);
        Api.until(() -> grid.getCount() == 1);
        assertEquals(1, Storage.getInstance(mApp).getSoundsCount(RoSound.USER_SOUND));
        assertFalse(new File(first.getFilePath()).exists());

        mBoard.get().findViewById(R.id.btnHeaderLeft).performClick();
        assertFalse(mBoard.get().getManageMode());
        Api.until(() -> grid.getCount() == 5);
    }

    @Test
    public void moreAppsOpensWebViewWhoseLinksOpenOutside() throws Exception {
        menu(R.id.btnMenuAppli).performClick();
        Intent started = shadowOf(mBoard.get()).getNextStartedActivity();
        assertEquals(RoWebView.class.getName(), started.getComponent().getClassName());
        ActivityController<RoWebView> web = Robolectric.buildActivity(RoWebView.class, started).setup();
        WebView view = web.get().findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(view);
        assertEquals(mApp.getString(R.string.url_more_apps), shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.get().findViewById(R.id.prgWebview).getVisibility());
        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, web.get().findViewById(R.id.prgWebview).getVisibility());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://apps.example/app"));
        Intent outside = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://apps.example/app"), outside.getData());
        web.get().findViewById(R.id.btnHeaderLeft).performClick();
        assertTrue(web.get().isFinishing());

        menu(R.id.btnMenuDifool).performClick();
        Intent blog = shadowOf(mBoard.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals(Uri.parse(mApp.getString(R.string.url_blog_difool)), blog.getData());
    }

    @Test
    public void longPressOnLogoToastsVersion() throws Exception {
        mApp.getSharedPreferences(App.SHARED_PREFS, 0).edit().putLong("full_screen_ad_last_display", 42).commit();
        mBoard.get().findViewById(R.id.logoHeader).performLongClick();
        assertEquals("Romano 2.4 (59)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mApp.getSharedPreferences(App.SHARED_PREFS, 0).getLong("full_screen_ad_last_display", -1));
    }
}
