/*
 * Checks how SoundBoardActivity spreads twenty sounds over its pager: a menu page first, then
 * sound pages of sixteen (twelve at low density) ordered newest first, with the add tile closing
 * the last page. It also checks how the header images and the tracked views follow the page shown.
 * Shaking the phone plays one random sound of the current page, but not in manage mode.
 */
package mobi.zalmerix.Romano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.atinternet.tracker.ATInternet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private Application mApp;
    private ActivityController<SoundBoardActivity> mBoard;
    private ViewPager mPager;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Api.start();
        Api.install(mApp);
        // Adds ids 4 to 20 to the stock ids 1 to 3, making 20 sounds: 16 on the first page (ids 20
        // down to 5) and 4 plus the add tile on the second.
        Api.addSounds(mApp, 20);
        mBoard = Robolectric.buildActivity(SoundBoardActivity.class, LaunchTest.launch(mApp)).setup();
        mPager = mBoard.get().findViewById(R.id.pgrSoundBoard);
    }

    /* The header view's image, 0 when hidden, once the pager has scrolled as the phone draws it. */
    private int header(int id) {
        // ViewPager changes page by scrolling, so computeScroll finishes that scroll as a draw
        // pass would, letting the header views settle before they are read.
        mPager.computeScroll();
        ImageView view = mBoard.get().findViewById(id);
        // getCreatedFromResId tells which drawable resource the header shows, for example
        // R.drawable.menu.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
    }

    private List<String> views() {
        return ATInternet.getInstance().getDefaultTracker().sentViews;
    }

    @After
    public void tearDown() {
        mBoard.pause().stop().destroy();
    }

    @Test
    public void pagesHoldSixteenNewestFirstAndHeaderMovesBetweenThem() throws Exception {
        // Three pager pages: the menu at 0 and two sound pages; the board opens on item 1, the
        // first sound page.
        assertEquals(3, mPager.getAdapter().getCount());
        assertEquals(1, mPager.getCurrentItem());
        GridView first = SoundBoardTest.grid(mBoard.get(), 0);
        Api.until(() -> first.getCount() == 16);
        // The newest sound, id 20, heads the first page.
        assertEquals(20, ((RoSound) first.getAdapter().getItem(0)).getId());
        assertEquals(R.drawable.menu, header(R.id.btnHeaderLeft));
        assertEquals(R.drawable.flechedroite, header(R.id.btnHeaderRight));

        // The size before the click is the index of the next tracked view, so the page change's
        // own view is read however many views were sent earlier.
        int sent = views().size();
        mBoard.get().findViewById(R.id.btnHeaderRight).performClick();
        // On the last page the right arrow is hidden, so header returns 0.
        Api.until(() -> mPager.getCurrentItem() == 2 && header(R.id.btnHeaderRight) == 0);
        assertEquals("Home_Romano/Page Bugs", views().get(sent));
        assertEquals(R.drawable.flechegauche, header(R.id.btnHeaderLeft));
        GridView last = SoundBoardTest.grid(mBoard.get(), 1);
        Api.until(() -> last.getCount() == 5);
        // On the second page ids 4 to 1 fill positions 0 to 3, and the add tile comes fifth, at
        // index 4.
        assertEquals(RoSound.ADD_SIGN, ((RoSound) last.getAdapter().getItem(4)).getType());

        mBoard.get().findViewById(R.id.btnHeaderLeft).performClick();
        Api.until(() -> header(R.id.btnHeaderLeft) == R.drawable.menu);
        // From the first sound page the left header button opens the menu page, where that button
        // is hidden and the logo image changes.
        mBoard.get().findViewById(R.id.btnHeaderLeft).performClick();
        Api.until(() -> mPager.getCurrentItem() == 0 && header(R.id.btnHeaderLeft) == 0);
        assertEquals("Menu/Menu", views().get(views().size() - 1));
        assertEquals(R.drawable.fondmenu, header(R.id.logoHeader));

        // Restarting the activity brings the pager back to the first sound page, not to the menu.
        mBoard.pause().stop().restart().resume();
        assertEquals(1, mPager.getCurrentItem());

        Locale locale = Locale.getDefault();
        // Under an Arabic default locale the storage queries must still return the second page's
        // five rows and no user sounds; the finally block restores the locale for later tests.
        Locale.setDefault(new Locale("ar"));
        try (Cursor second = Storage.getInstance(mApp).getSounds(16, 16); Cursor mine = Storage.getInstance(mApp).getSounds(RoSound.USER_SOUND, 0, 16)) {
            assertEquals(5, second.getCount());
            assertEquals(0, mine.getCount());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void lowDensityPagesHoldTwelve() throws Exception {
        assertEquals(3, mPager.getAdapter().getCount());
        GridView first = SoundBoardTest.grid(mBoard.get(), 0);
        // At twelve per page, 20 sounds still need three pager pages: 12 sounds on the first page,
        // then 8 plus the add tile on the second.
        Api.until(() -> first.getCount() == 12);
    }

    private void shake() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Five accelerometer readings, 120 ms apart and alternating between +20 and -20 on every
        // axis, make up the shake.
        for (int i = 0; i < 5; i++) {
            float g = i % 2 == 0 ? 20f : -20f;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {g, g, g}).build());
            Thread.sleep(120);
        }
    }

    @Test
    public void shakePlaysARandomSoundOfThePageButNotInManageMode() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        GridView first = SoundBoardTest.grid(mBoard.get(), 0);
        // Waits for the page's first and last sounds, 20 and 5, to be loaded in the player before
        // shaking.
        Api.until(() -> SoundPlayer.getInstance(mApp).hasSound(5) && SoundPlayer.getInstance(mApp).hasSound(20));
        shake();
        Api.until(() -> players.size() == 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Manage mode needs at least one user sound, as the manage mode test in SoundBoardTest
        // shows, so one is stored first.
        RoSound mine = new RoSound();
        mine.setId(-1);
        mine.setType(RoSound.USER_SOUND);
        mine.setTitle("Mine");
        Storage.getInstance(mApp).insertSound(mine);
        mBoard.get().startManageMode();
        // More than a second passes before the second shake; after the main looper is drained, no
        // second player has been created.
        Thread.sleep(1100);
        shake();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, players.size());
    }
}
