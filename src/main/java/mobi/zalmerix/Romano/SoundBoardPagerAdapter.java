/*
 * Supplies the ViewPager's pages: a menu page first, then one sound page per block of sounds. The
 * page count is recomputed from Storage on each getCount call, and only user sounds are counted
 * while manage mode is on. setManageMode flips the flag and makes the pager query the count again.
 */
package mobi.zalmerix.Romano;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;

import java.util.ArrayList;
import java.util.List;

public class SoundBoardPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private int mSoundsPerPage;

    protected List<SoundGridAdapter> mSoundGridAdapters = new ArrayList<>();

    protected GestureDetector mGestureDetector;

    public boolean mManageMode = false;

    public SoundBoardPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;

        if (mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
            // Low-density screens fit twelve tiles per page; other screens fit sixteen.
            mSoundsPerPage = 12;
        } else {
            mSoundsPerPage = 16;
        }
    }

    public void setManageMode(boolean mode) {
        mManageMode = mode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int pageCount;

        if (mManageMode) {
            // Rounds up so that a partial block still gets a page: 33 sounds at 16 per page give 3
            // pages.
            pageCount = (int)Math.ceil((double)Storage.getInstance(mContext).getSoundsCount(RoSound.USER_SOUND) / mSoundsPerPage);
        } else {
            pageCount = (int)Math.ceil((double)Storage.getInstance(mContext).getSoundsCount() / mSoundsPerPage);
        }

        // Adds one for the menu page at position 0.
        return pageCount + 1;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new MenuFragment();
        }

        // Shifts the position by one, so pager position 1 shows sound page 0; the last pager
        // position is flagged as the last page.
        return SoundBoardFragment.newInstance(position - 1, mSoundsPerPage, (position == getCount() - 1));
    }
}
