/*
 * Binds sound rows from a cursor to square tiles and announces which sounds the visible page
 * needs. In normal mode, each bind posts a LoadSoundEvent on the bus and records the sound's id.
 * unloadSounds later posts an UnloadSoundEvent for every recorded id and empties the record.
 * Switching manage mode unloads first, then rebinds, so delete markers appear on user sounds and
 * the add tile is hidden.
 */
package mobi.zalmerix.Romano;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SoundGridAdapter extends CursorAdapter {

    /**
     * Bus message asking a subscriber to prepare the given sound for playback.
     */
    public static class LoadSoundEvent {
        public RoSound mSound;
    }

    public static class UnloadSoundEvent {
        public int mSoundId;
    }

    private Context mAppContext;

    private final LayoutInflater mInflater;

    public boolean mManagedMode = false;

    private int mItemWidthHeight;

    /**
     * Ids preloaded by binding; as a set, it records a tile bound several times only once.
     */
    private Set<Integer> mLoadedSoundsIds = new HashSet<>();

    public SoundGridAdapter(Cursor c, Context context, int width) {
        // Passes false so the adapter does not requery on its own; the owning loader delivers new
        // cursors.
        super(context, c, false);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAppContext = context;
        mItemWidthHeight = width;
    }

    public void setManageMode(boolean managedMode) {
        unloadSounds();
        mManagedMode = managedMode;
        notifyDataSetChanged();
    }

    /**
     * Fills one tile from the cursor's current row. Both newView and bindView go through here, so
     * every part of a recycled tile must be set again.
     */
    public void setView(Cursor c, FrameLayout root) {
        View prg = root.findViewById(R.id.prgSound);
        View titleBg = root.findViewById(R.id.titleBg);
        TextView txt = (TextView)root.findViewById(R.id.txtSound);

        // Visibility is reset first because a recycled tile may have been hidden as the add tile
        // in manage mode.
        root.setVisibility(View.VISIBLE);

        RoSound sound = RoSound.getInstance(c);

        if (sound.getType() == RoSound.ADD_SIGN) { // recorder
            prg.setVisibility(View.INVISIBLE);
            titleBg.setVisibility(View.INVISIBLE);

            if (mManagedMode) {
                root.setVisibility(View.INVISIBLE);
            } else {
                root.setVisibility(View.VISIBLE);
                root.findViewById(R.id.vDeleteSound).setVisibility(View.INVISIBLE);
                ((ImageView)root.findViewById(R.id.imgSound)).setImageResource(R.drawable.plus);
                // A tag of -1 marks the add tile.
                root.setTag(-1);
                txt.setText("");
            }
        } else {
            titleBg.setVisibility(View.VISIBLE);

            if (mManagedMode && sound.getType() == RoSound.USER_SOUND) {
                root.findViewById(R.id.vDeleteSound).setVisibility(View.VISIBLE);
            } else {
                root.findViewById(R.id.vDeleteSound).setVisibility(View.INVISIBLE);
            }

            ImageView img = (ImageView)root.findViewById(R.id.imgSound);

            // User recordings show a local drawable; other sounds show their cover image, loaded
            // through Picasso.
            if (sound.getType() == RoSound.USER_SOUND) {
                img.setImageResource(sound.getDrawableResId(mAppContext));
            } else {
                Picasso.with(mAppContext).load(sound.getCoverUrl()).into(img);
            }

            // An empty file path means the audio is not on the device yet, so the progress
            // indicator stays visible.
            if (sound.getFilePath().length() > 0) {
                prg.setVisibility(View.INVISIBLE);
            } else {
                prg.setVisibility(View.VISIBLE);
            }

            txt.setText(sound.getTitle());

            // Nothing is preloaded in manage mode, since tiles there only delete.
            if (!mManagedMode) {
                // notify sound to load
                LoadSoundEvent ev = new LoadSoundEvent();
                ev.mSound = sound;
                EventBus.getDefault().post(ev);

                // add id to loaded sounds (for unloading)
                mLoadedSoundsIds.add(sound.getId());
            }
        }
    }

    // unload preloaded sounds
    public void unloadSounds() {
        // start() itself is overridden, so the loop runs inside start() on the calling thread; all
        // events are posted and the set is cleared before the call returns.
        new Thread() {
            @Override
            public synchronized void start() {
                Iterator<Integer> i = mLoadedSoundsIds.iterator();
                while (i.hasNext()) {
                    UnloadSoundEvent ev = new UnloadSoundEvent();
                    ev.mSoundId = i.next();
                    EventBus.getDefault().post(ev);
                }
                mLoadedSoundsIds.clear();
            }
        }.start();
    }

    @Override
    public RoSound getItem(int position) {
        // Moves the shared cursor, which is left at position after this call.
        getCursor().moveToPosition(position);

        return RoSound.getInstance(getCursor());
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        setView(c, (FrameLayout)view);
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        FrameLayout root = (FrameLayout)mInflater.inflate(R.layout.sound_button, null);
        // Each tile is sized square once, here; bindView reuses that size.
        root.setLayoutParams(new AbsListView.LayoutParams(mItemWidthHeight, mItemWidthHeight));

        setView(c, root);

        return root;
    }

    public boolean getManageMode() {
        return mManagedMode;
    }
}
