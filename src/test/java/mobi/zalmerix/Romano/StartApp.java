package mobi.zalmerix.Romano;

import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * The README's start command (mvn -B test -Dtest=StartApp; not part of the test run): the API
 * stand-in starts, Robolectric launches the manifest's launcher activity, which syncs the sounds
 * and opens the soundboard, and the tiles of its first page are printed once loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Api.start();
        Api.install(app);
        SoundBoardActivity board = Robolectric.buildActivity(SoundBoardActivity.class, LaunchTest.launch(app)).setup().get();
        GridView grid = SoundBoardTest.grid(board, 0);
        Api.until(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i).findViewById(R.id.prgSound).getVisibility() == View.VISIBLE) return false;
            }
            return grid.getChildCount() == Storage.getInstance(app).getSoundsCount();
        });
        System.out.println("Soundboard, page 1:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            String title = ((TextView) grid.getChildAt(i).findViewById(R.id.txtSound)).getText().toString();
            System.out.println("  tile " + (i + 1) + ": " + (title.isEmpty() ? "+" : title + ", loaded"));
        }
    }
}
