/*
 * Holds one soundboard item built from either a packaged raw resource or a file path, with a
 * shared init for position, image, title and duration. The constructor chosen fixes mType, which
 * has no setter, and clears the source field that type does not use. Callers should check getType
 * to know whether getRawResId or getSoundPath is meaningful. Serializable lets instances go
 * through standard Java serialization.
 */
package mobi.zalmerix.Romano;

import java.io.Serializable;

/*
 * "Bugs" are items in the Bugboard, containing all information for an,
 * so-called, "Bug": either a default bug provided by the app, or a bug
 * that the users added themself
 */
public class RoBug implements Serializable {
	/**
	 * A fixed serial id keeps earlier serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -6022478860685414554L;

	/**
	 * Values of mType; Storage queries and RoSound use the same constants to mark sound types.
	 */
	public static final int FACTORY_SOUND = 1;
	public static final int USER_SOUND = 2;

	private int mIndex;
	private int mType;
	private int mRawResId;
	private int mDrawableResId;
	private String mSoundPath;
	private String mTitle;
	private int mDuration;

	/**
	 * Creates a bug from a factory app sound
	 * 
	 * @param index
	 *            Bug position
	 * @param rawResId
	 *            Raw sound resource identifier
	 * @param drawableResId
	 *            Sound's image resource identifier
	 * @param title
	 *            Sound's title
	 * @param duration
	 *            Sound's duration
	 */
	public RoBug(int index, int rawResId, int drawableResId, String title, int duration) {
		init(index, drawableResId, title, duration);

		mType = FACTORY_SOUND;

		mRawResId = rawResId;
		mSoundPath = "";
	}

	/**
	 * Creates a bug from a user sound
	 * 
	 * @param index
	 *            Bug position
	 * @param soundPath
	 *            Sound file path
	 * @param drawableResId
	 *            Sound's image resource identifier
	 * @param title
	 *            Sound's title
	 * @param duration
	 *            Sound's duration
	 */
	public RoBug(int index, String soundPath, int drawableResId, String title, int duration) {
		init(index, drawableResId, title, duration);

		mType = USER_SOUND;

		mSoundPath = soundPath;
		mRawResId = 0;
	}

	/**
	 * Sets the fields both constructors share; each constructor then sets mType and its own source
	 * field.
	 */
	private void init(int index, int drawableResId, String title, int duration) {
		mIndex = index;
		mDrawableResId = drawableResId;
		mTitle = title;
		mDuration = duration;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	/**
	 * Set only by the constructor: FACTORY_SOUND for the raw resource form, USER_SOUND for the
	 * file path form.
	 */
	public int getType() {
		return mType;
	}

	public String getSoundPath() {
		return mSoundPath;
	}

	public void setSoundPath(String soundPath) {
		mSoundPath = soundPath;
	}

	public int getRawResId() {
		return mRawResId;
	}

	public void setRawResId(int rawResId) {
		mRawResId = rawResId;
	}

	public int getDrawableResId() {
		return mDrawableResId;
	}

	public void setDrawableResId(int drawableResId) {
		mDrawableResId = drawableResId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}
}
