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

    public static SoundPlayer getInstance(Context context) {
        SoundPlayer instance = SingletonHolder.instance;

        synchronized (instance) {
            if (!instance.isInit()) {
                instance.init(context);
            }
            return instance;
        }
    }

    public void init(Context context) {
        mContext = context;
        mSoundMap = new HashMap<Integer, String>();
        mInit = true;
    }

    public boolean isInit() {
        return mInit;
    }

    public void loadSound(int roBugId, String path) {
        App.log("SoundPlayer", "load sound " + roBugId);
        mSoundMap.put(roBugId, path);
    }

    public void unloadSound(int roBugId) {
        App.log("SoundPlayer", "unload sound " + roBugId);

        if (mSoundMap.containsKey(roBugId)) {
            mSoundMap.remove(roBugId);
        }
    }

    public boolean hasSound(int roBugId) {
        return mSoundMap.containsKey(roBugId);
    }

    public void playSound(int roBugId) throws FileNotFoundException {
        if (!mSoundMap.containsKey(roBugId) || mSoundMap.get(roBugId) == null) return;

        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch(Exception e) {}

        File soundFile = new File(mSoundMap.get(roBugId));

        if (!soundFile.exists()) {
            throw new FileNotFoundException();
        }

        Uri uri = Uri.fromFile(soundFile);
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
