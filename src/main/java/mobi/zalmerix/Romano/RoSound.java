/*
 * Holds one sound of the board: id, title, download and cover URLs, local file path, type and
 * duration in milliseconds. The three getInstance factories build it from a server JSON object, a
 * RoBug or a database row. getFileName and getDrawableResId derive a cache file name and a
 * placeholder drawable from the id and type.
 */
package mobi.zalmerix.Romano;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class RoSound {
	/**
	 * Used as the length in milliseconds until one is set. This is the same unit as the media
	 * duration stored after a download, and JSON-built sounds keep it.
	 */
	public static final long DEFAULT_DURATION = 3 * 1000;
	public static final int SERVER_SOUND = 1;
	public static final int USER_SOUND = 2;
	public static final int ADD_SIGN = 3;
	public static final int ADD_SIGN_SPECIAL_ID = -946546786;
	
	private int mId;
	private String mTitle = "";
	private String mSoundUrl = "";
	private String mCoverUrl = "";
	private String mSmallCoverUrl = "";
	private String mSoundPath = "";
	private int mType;
	private long mDuration = DEFAULT_DURATION;
	
	public static String FILE_EXTENSION = ".mp3";
	
	public static RoSound getInstance(JSONObject jSound) throws JSONException {
		RoSound song = new RoSound();
		// Throws JSONException when any of id, title, cover_url, small_cover_url or media_url is
		// missing. The type is always SERVER_SOUND and the file path stays empty, which the loader
		// reads as not yet downloaded.
		song.setId(jSound.getInt("id"));
		song.setType(SERVER_SOUND);
		song.setTitle(jSound.getString("title"));
		song.setCoverUrl(jSound.getString("cover_url"));
		song.setSmallCoverUrl(jSound.getString("small_cover_url"));
		song.setUrl(jSound.getString("media_url"));
		return song;
	}
	
	public static RoSound getInstance(RoBug bug) {
		RoSound song = new RoSound();
		// The id comes from the path's hash and is forced to zero or below. A hash of 1234 becomes
		// -1234, while Integer.MIN_VALUE stays as it is because it is already negative.
		int id = bug.getSoundPath().hashCode();
		if (id > 0) id = -id;
		song.setType(RoSound.USER_SOUND);
		song.setId(id);
		song.setDuration(bug.getDuration());
		song.setTitle(bug.getTitle());
		song.setFilePath(bug.getSoundPath());
		
		return song;
	}
	
	public static RoSound getInstance(Cursor cursor) {
		RoSound song = new RoSound();
		song.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		song.setType(cursor.getInt(cursor.getColumnIndex("type")));
		song.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
		song.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		song.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
		song.setSmallCoverUrl(cursor.getString(cursor.getColumnIndex("small_cover_url")));
		song.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		song.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
		return song;
	}
	
	public int getId() {
		return mId;
	}
	
	public void setId(int id) {
		mId = id;
	}

	public String getFileName() {
		StringBuilder b = new StringBuilder();
		// Server sounds get romano_ and every other type gets perso_. Server id 42 gives
		// romano_42.mp3, and a user sound with id -1234 gives perso_-1234.mp3.
		if (mType == SERVER_SOUND) b.append("romano_");
		else b.append("perso_");
		b.append(mId).append(FILE_EXTENSION);
		return b.toString();
	}
	
	public void setType(int type) {
		mType = type;
	}
	
	public int getType() {
		return mType;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getUrl() {
		return mSoundUrl;
	}

	public void setUrl(String url) {
		mSoundUrl = url;
	}
	
	public String getCoverUrl() {
		return mCoverUrl;
	}

	public void setCoverUrl(String url) {
		mCoverUrl = url;
	}

	public String getSmallCoverUrl() {
		return mSmallCoverUrl;
	}
	
	public void setSmallCoverUrl(String url) {
		mSmallCoverUrl = url;
	}
	
	public String getFilePath() {
		return mSoundPath;
	}
	
	public void setFilePath(String filePath) {
		mSoundPath = filePath;
	}
	
	public int getDrawableResId(Context context) {
		// Java's % keeps the sign of the id, so the remainder runs from -11 to 11, and abs plus
		// one maps it to 1..12. Id -1234 gives -10, then 11, so the drawable named p11 is looked
		// up; getIdentifier returns 0 when no such resource exists.
		int p = (Math.abs(getId() % 12)+1);
		return context.getResources().getIdentifier("p" + p, "drawable", context.getPackageName());
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof RoSound)) return false;
        RoSound t = (RoSound)object;
        // Type, file path and duration take no part in equality or in hashCode. A sound therefore
        // compares equal whether or not its file has been downloaded.
        if (mId != t.mId) return false;
        if (!mTitle.equals(t.mTitle)) return false;
        if (!mSoundUrl.equals(t.mSoundUrl)) return false;
        if (!mCoverUrl.equals(t.mCoverUrl)) return false;
        if (!mSmallCoverUrl.equals(t.mSmallCoverUrl)) return false;
        if (!mSoundUrl.equals(t.mSoundUrl)) return false;
        return true;
	}
	
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 17 * hash + mId;
		hash = 17 * hash + mTitle.hashCode();
		hash = 17 * hash + mSoundUrl.hashCode();
		hash = 17 * hash + mCoverUrl.hashCode();
		hash = 17 * hash + mSmallCoverUrl.hashCode();
		hash = 17 * hash + mSoundUrl.hashCode();
		return hash;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public long getDuration() {
		return mDuration;
	}
	
}
