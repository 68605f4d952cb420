/*
 * Plays one sound at a time from file paths registered per sound id. The singleton is initialised
 * lazily with the first context passed to getInstance. loadSound and unloadSound maintain the
 * id-to-path map. playSound releases any earlier player before creating a MediaPlayer for the new
 * file, so a new sound cuts off the previous one.
 */
package mobi.zalmerix.Romano;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class SoundPlayer {

    private boolean mInit = false;
    private Context mContext;
    private HashMap<Integer, String> mSoundMap;

    private MediaPlayer mMediaPlayer;

    private static class SingletonHolder {
        private static final SoundPlayer instance = new SoundPlayer();
    }

    /**
     * Synchronising on the instance lets only one caller run init; contexts passed later are
     * ignored.
     */
    public static SoundPlayer getInstance(Context context) {
        SoundPlayer instance = SingletonHolder.instance;

        synchronized (instance) {
            if (!instance.isInit()) {
                instance.init(context);
            }
            return instance;
        }
    }

    /**
     * Replaces the path map, so calling this again forgets every loaded sound.
     */
    public void init(Context context) {
        mContext = context;
        mSoundMap = new HashMap<Integer, String>();
        mInit = true;
    }

    public boolean isInit() {
        return mInit;
    }

    public void loadSound(int soundId, String path) {
        App.log("SoundPlayer", "load sound " + soundId);
        mSoundMap.put(soundId, path);
    }

    public void unloadSound(int soundId) {
        App.log("SoundPlayer", "unload sound " + soundId);

        // Removing an id that is not present does nothing.
        if (mSoundMap.containsKey(soundId)) {
            mSoundMap.remove(soundId);
        }
    }

    public boolean hasSound(int soundId) {
        return mSoundMap.containsKey(soundId);
    }

    public void playSound(int soundId) throws FileNotFoundException {
        // An unknown id or a null path plays nothing and raises nothing.
        if (!mSoundMap.containsKey(soundId) || mSoundMap.get(soundId) == null) return;

        try {
            // Stop and release can throw when the player is in the wrong state; such failures are
            // ignored.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch(Exception e) {}

        File soundFile = new File(mSoundMap.get(soundId));

        if (!soundFile.exists()) {
            throw new FileNotFoundException();
        }

        Uri uri = Uri.fromFile(soundFile);
        // MediaPlayer.create prepares the file synchronously on this thread before returning.
        mMediaPlayer = MediaPlayer.create(mContext, uri);
        // null when the media framework can't read the file
        if (mMediaPlayer != null) mMediaPlayer.start();
    }

    public void stopAll() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch(Exception e){}
        }
    }


}
