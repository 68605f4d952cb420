/*
 * Shows one page of the sound board as a four-column grid of square tiles and turns touches on it
 * into playback, recording or deletion. On resume and on each bus event it restarts a cursor
 * loader keyed by its page index. The loader reads one page of rows from Storage and hands the
 * cursor to SoundGridAdapter, whose binding preloads those sounds. A touch or a shake resolves a
 * tile and then does one of three things: opens the recorder, deletes a user sound in a background
 * task, or plays the sound through SoundPlayer while a pulse animation runs on a Timer for the
 * sound's duration. onPause stops the pulse and unloads the page's sounds.
 */
package mobi.zalmerix.Romano;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SoundBoardFragment extends RoFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code that onActivityResult matches to recognise a finished recording.
     */
    private static final int REQUEST_RECORD = 1;

    /**
     * Empty bus message posted after a deletion; every page that receives it reloads its cursor.
     */
    public static class NewSoundsEvent {

    }

    private SoundGridAdapter mAdapter;

    private RoGridView mGrid;

    /**
     * Last tile the finger was over, so a drag triggers a tile only once, on entering it.
     */
    private View mCurrentTouchedView;

    /**
     * Zero-based page index; it is both the loader id and the multiplier for the page offset.
     */
    private int mPosition;

    private int mSoundsPerPage;

    private Handler mHandler;

    private Timer mTimer;

    /**
     * Pending task that ends the current pulse; it is kept so that a new touch can cancel it.
     */
    private TimerTask mCurrentTimerTask;

    private Animation mAnim;

    /**
     * Tile currently pulsing, or null when none is.
     */
    private View mCurrentAnimated;

    /**
     * Side length of each square tile, in pixels.
     */
    private int mItemWidthPx;

    /**
     * Packs the page arguments into a Bundle so they survive fragment re-creation by the
     * framework; onCreateView reads position and sounds_per_page back from it.
     */
    public static SoundBoardFragment newInstance(int position, int soundsPerPage, boolean isLastPage) {
        SoundBoardFragment bf = new SoundBoardFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("sounds_per_page", soundsPerPage);
        args.putBoolean("is_last_page", isLastPage);
        bf.setArguments(args);

        return bf;
    }

    public SoundBoardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGrid = (RoGridView) inflater.inflate(R.layout.sound_grid, null);
        mPosition = getArguments().getInt("position");
        mSoundsPerPage = getArguments().getInt("sounds_per_page");
        mHandler = new Handler();
        mTimer = new Timer();

        mAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.btn_anim);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Four columns share the width after four spacings are reserved: a 1080 px screen with 8
        // px spacing gives (1080 - 32) / 4 = 262 px per tile, floored so the row still fits.
        double calcWidth = (screenWidth - 4d * getResources().getDimensionPixelSize(R.dimen.grid_item_spacing))/4d;

        mItemWidthPx = (int)Math.floor(calcWidth);

        // Starts with no cursor; onLoadFinished supplies one.
        mAdapter = new SoundGridAdapter(null, getActivity().getApplicationContext(), mItemWidthPx);

        mGrid.setAdapter(mAdapter);
        mGrid.setColumnWidth(mItemWidthPx);

        // Hit-tests every visible child against the raw touch point instead of using item clicks,
        // so sliding a finger across tiles can trigger each one in turn.
        mGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                for (int i = 0; i < mGrid.getChildCount(); i++ ) {
                    final View child = mGrid.getChildAt(i);
                    Rect r = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());

                    final int position = i;

                    if (r.contains((int)event.getX(), (int)event.getY())) {
                        // A press always triggers the tile under it, in manage mode too.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            onItemTouch(child, position, false);
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // During a move, a tile fires only when the finger enters a new child,
                            // and never in manage mode, so dragging cannot delete a row of sounds.
                            if (mCurrentTouchedView != child) {
                                if (!((SoundBoardActivity)getActivity()).getManageMode()) {
                                    onItemTouch(child, position, false);
                                }
                            }
                        }

                        mCurrentTouchedView = child;
                    }
                }

                // Consuming every event keeps the grid from handling its own clicks and scrolling.
                return true;
            }
        });

        return mGrid;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting rather than initialising forces a fresh query, since sounds may have been
        // added or downloaded while the page was paused.
        getActivity().getSupportLoaderManager().restartLoader(mPosition, null, this);
        mAdapter.setManageMode(((SoundBoardActivity)getActivity()).getManageMode());
    }

    /**
     * Bus handler run on the main thread. It switches the tile presentation first, so the
     * restarted loader reads the new manage-mode flag and, in manage mode, queries only user
     * sounds.
     */
    public void onEventMainThread(SoundBoardActivity.ManageModeEvent event) {
        mAdapter.setManageMode(event.mActive);
        getActivity().getSupportLoaderManager().restartLoader(mPosition, null, SoundBoardFragment.this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the pulse early and drops its pending task, so the reset does not run while the
        // page is hidden.
        if (mCurrentAnimated != null) {
            mCurrentAnimated.clearAnimation();
            mCurrentTimerTask.cancel();
            mTimer.purge();
        }

        // Sends unload messages for every sound this page preloaded; the reload in onResume binds
        // and loads them again.
        mAdapter.unloadSounds();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the timer thread; onCreateView creates a new Timer if the view is built again.
        mTimer.cancel();
    }

    /**
     * Only one tile pulses at a time: any earlier pulse is stopped and its tile reset to the
     * square size before the new one starts. scheduleTime is in milliseconds, matching the sound
     * duration that onItemTouch passes in.
     */
    private void scheduleAnimEnd(final View view, long scheduleTime) {
        if (mCurrentAnimated != null) {
            mCurrentAnimated.clearAnimation();

            mCurrentAnimated.setLayoutParams(new AbsListView.LayoutParams(mItemWidthPx, mItemWidthPx));

            mCurrentTimerTask.cancel();
            mTimer.purge();
        }

        mCurrentAnimated = view;
        mCurrentAnimated.startAnimation(mAnim);

        mCurrentTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer runs the task on its own thread, so the view reset is posted to the
                // Handler created on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.clearAnimation();
                        view.setLayoutParams(new AbsListView.LayoutParams(mItemWidthPx, mItemWidthPx));
                    }
                });
            }
        };

        mTimer.schedule(mCurrentTimerTask, scheduleTime);
    }

    @Override
    public void onEventMainThread(NewSoundsEvent event) {
        getActivity().getSupportLoaderManager().restartLoader(mPosition, null, SoundBoardFragment.this);
    }

    public void onEventMainThread(LoadServerSoundsTask.FinishedEvent event) {
        getActivity().getSupportLoaderManager().restartLoader(mPosition, null, SoundBoardFragment.this);
    }

    public void onEventMainThread(SoundBoardActivity.ShakeEvent event) {
        // Every live page receives the shake, but only the page whose index matches the activity's
        // current page reacts.
        if (event.mCurrentPage == mPosition) {
            Random r = new Random();
            // Picks an adapter position in [0, count) and uses it as a child index; auto is set so
            // that the recorder tile is skipped.
            int i = r.nextInt(mAdapter.getCount());
            onItemTouch(mGrid.getChildAt(i), i, true);
        }
    }

    /**
     * auto is true for shake-triggered plays; position is the cursor row, read through the
     * adapter.
     */
    public void onItemTouch(final View view, final int position, boolean auto) {
        RoSound item = mAdapter.getItem(position);

        if (item.getType() == RoSound.ADD_SIGN) { // recorder
            if (!auto) {
                startActivityForResult(new Intent(getActivity(), RecordActivity.class), REQUEST_RECORD);
            }
        } else {
            if (mAdapter.getManageMode()) {
                // only user sounds can be deleted
                if (item.getType() == RoSound.USER_SOUND) {
                    new DeleteSoundTask().execute(item);
                }
            } else {
                // The pulse lasts as long as the sound: a 1500 ms sound pulses for 1.5 s.
                scheduleAnimEnd(view, item.getDuration());

                try {
                    // playSound returns without playing when no path is registered for the id, and
                    // throws only when a registered file is missing.
                    SoundPlayer.getInstance(getActivity().getApplicationContext()).playSound(item.getId());
                } catch (FileNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Anonymous loader that skips the default content-URI query and reads Storage directly on
        // the loader's background thread.
        return new CursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                // The fragment can be detached by the time this runs; a null cursor then just
                // empties the grid.
                if (getActivity() == null) {
                    return null;
                } else {
                    Storage db = Storage.getInstance(getActivity().getApplicationContext());
                    if (mAdapter.getManageMode()) {
                        // The page offset is the index times the page size, so page 2 with 16
                        // sounds per page starts at row 32.
                        return db.getSounds(RoSound.USER_SOUND, mPosition * mSoundsPerPage, mSoundsPerPage);
                    } else {
                        return db.getSounds(mPosition * mSoundsPerPage, mSoundsPerPage);
                    }
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the previous cursor and closes it, so the adapter swaps cursors rather
        // than closing the old one.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        App.log("SoundBoardFragment", String.format("onActivityResult req %d res %d", requestCode, resultCode));

        // Only a successful result from the recorder refreshes the pager and jumps to the last
        // page.
        if (requestCode == REQUEST_RECORD && resultCode == Activity.RESULT_OK) {
            // The result can arrive after the fragment has detached.
            if (getActivity() != null) {
                ((SoundBoardActivity)getActivity()).notifyDataSetChanged();
                ((SoundBoardActivity)getActivity()).goToLastPage();
            }
        }
    }

    /**
     * Deletes a user sound's audio file and its row off the main thread, then tells all pages to
     * reload.
     */
    public class DeleteSoundTask extends AsyncTask<RoSound,Void,Boolean> {
        @Override
        protected Boolean doInBackground(RoSound... params) {
            Storage sh = Storage.getInstance(getActivity().getApplicationContext());

            // A file that cannot be deleted is logged and ignored; the row is still removed, so
            // the tile disappears.
            try {
                File f = new File(params[0].getFilePath());
                f.delete();
            } catch(Exception e) {
                e.printStackTrace();
            }

            sh.deleteSound(params[0].getId());

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, so every page's main-thread handler restarts its loader.
            EventBus.getDefault().post(new NewSoundsEvent());
        }

    }
}
