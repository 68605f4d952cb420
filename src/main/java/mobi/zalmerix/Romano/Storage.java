/*
 * Keeps the sounds table in an SQLite database behind a process-wide singleton. getInstance
 * creates the open helper on first use. Every query goes through getWritableDatabase, which opens
 * the file and, the first time, runs onCreate to build the table. Paged reads sort by id in
 * descending order and take an offset and a count; the counting methods let the pager size its
 * pages to match. getNextUserSoundId hands out ids for new user sounds that are always -1 or
 * lower.
 */
package mobi.zalmerix.Romano;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class Storage {

    private DbOpenHelper mDBH;

    private static class SingletonHolder {
        private static final Storage instance = new Storage();
    }

    /**
     * Locks on the instance so that concurrent callers build at most one helper.
     */
    public static Storage getInstance(Context context) {
        Storage instance = SingletonHolder.instance;

        synchronized (instance) {
            if (!instance.isOpen()) {
                instance.open(context);
            }
            return instance;
        }
    }

    public void close() {
        getDb().close();
    }

    /**
     * Calling getDb here opens the database as a side effect.
     */
    public boolean isOpen() {
        return mDBH != null && getDb().isOpen();
    }

    private SQLiteDatabase getDb() {
        return mDBH.getWritableDatabase();
    }

    /**
     * Replaces any earlier helper; the database file itself is opened lazily by the first getDb
     * call.
     */
    public void open(Context context) {
        mDBH = new DbOpenHelper(context);
    }

    public int getSoundsCount() {
        // COUNT(*) returns a single row; the isAfterLast guard returns 0 if no row comes back.
        Cursor c = getDb().rawQuery("SELECT COUNT(*) FROM sounds", new String[] {});
        c.moveToFirst();
        if (c.isAfterLast()) {
            c.close();
            return 0;
        } else {
            int i = c.getInt(0);
            c.close();
            return i;
        }
    }

    public int getSoundsCount(int type) {
        // Same count, limited to one type that is passed as a bound argument.
        Cursor c = getDb().rawQuery("SELECT COUNT(*) FROM sounds WHERE type=?", new String[] {String.valueOf(type)});
        c.moveToFirst();
        if (c.isAfterLast()) {
            c.close();
            return 0;
        } else {
            int i = c.getInt(0);
            c.close();
            return i;
        }
    }

    public int getNextUserSoundId() {
        // Takes the smallest id above the add tile's id and steps one below it, clamping to -1. A
        // smallest id of -4 gives -5, while a smallest id of 5 gives 4, which is not negative and
        // becomes -1.
        Cursor c = getDb().rawQuery("SELECT MIN(_id) FROM sounds WHERE _id > ?", new String[] {String.valueOf(RoSound.ADD_SIGN_SPECIAL_ID)});
        c.moveToFirst();
        if (c.isAfterLast()) {
            c.close();
            return -1;
        } else {
            int i = c.getInt(0);

            i -= 1;
            if (i >= 0) {
                i = -1;
            }

            c.close();
            return i;
        }
    }

    public long insertSound(RoSound sound) {
        ContentValues cv = new ContentValues();

        // The caller's id is stored as given, so inserting an id that already exists breaks the
        // primary key.
        cv.put(DbOpenHelper.SND_ID, sound.getId());

        cv.put(DbOpenHelper.SND_TITLE, sound.getTitle());
        cv.put(DbOpenHelper.SND_TYPE, sound.getType());
        cv.put(DbOpenHelper.SND_DURATION, sound.getDuration());
        cv.put(DbOpenHelper.SND_URL, sound.getUrl());
        cv.put(DbOpenHelper.SND_COVER_URL, sound.getCoverUrl());
        cv.put(DbOpenHelper.SND_SMALL_COVER_URL, sound.getSmallCoverUrl());
        cv.put(DbOpenHelper.SND_FILE_PATH, sound.getFilePath());

        // Every column is NOT NULL, so a null field makes the insert fail; insert then returns -1
        // instead of the new row id.
        return getDb().insert(DbOpenHelper.TABLE_SOUNDS, "", cv);
    }

    public void updateSound(RoSound sound) {
        ContentValues cv = new ContentValues();

        cv.put(DbOpenHelper.SND_TYPE, sound.getType());
        cv.put(DbOpenHelper.SND_TITLE, sound.getTitle());
        cv.put(DbOpenHelper.SND_DURATION, sound.getDuration());
        cv.put(DbOpenHelper.SND_URL, sound.getUrl());
        cv.put(DbOpenHelper.SND_COVER_URL, sound.getCoverUrl());
        cv.put(DbOpenHelper.SND_SMALL_COVER_URL, sound.getSmallCoverUrl());
        cv.put(DbOpenHelper.SND_FILE_PATH, sound.getFilePath());

        // Writes every column except the id, matching rows on the id; an id with no row changes
        // nothing.
        getDb().update(DbOpenHelper.TABLE_SOUNDS, cv, DbOpenHelper.SND_ID + "=?", new String[] {String.valueOf(sound.getId())});
    }

    public Cursor getSounds(int offset, int limit) {
        String[] columns = {
                DbOpenHelper.SND_ID,
                DbOpenHelper.SND_TITLE,
                DbOpenHelper.SND_TYPE,
                DbOpenHelper.SND_DURATION,
                DbOpenHelper.SND_URL,
                DbOpenHelper.SND_COVER_URL,
                DbOpenHelper.SND_SMALL_COVER_URL,
                DbOpenHelper.SND_FILE_PATH
        };

        // SQLite reads "offset,count" as a limit with an offset: offset 16 and limit 16 return
        // rows 17 to 32. Descending order puts negative user ids after all the others.
        return getDb().query(DbOpenHelper.TABLE_SOUNDS, columns, null, null, null, null, DbOpenHelper.SND_ID + " DESC", String.format(Locale.US, "%d,%d", offset, limit));
    }

    public Cursor getSounds(int type, int offset, int limit) {
        String[] columns = {
                DbOpenHelper.SND_ID,
                DbOpenHelper.SND_TITLE,
                DbOpenHelper.SND_TYPE,
                DbOpenHelper.SND_DURATION,
                DbOpenHelper.SND_URL,
                DbOpenHelper.SND_COVER_URL,
                DbOpenHelper.SND_SMALL_COVER_URL,
                DbOpenHelper.SND_FILE_PATH
        };

        // Same page, restricted to one type; manage mode pages through user sounds with it.
        return getDb().query(DbOpenHelper.TABLE_SOUNDS, columns, DbOpenHelper.SND_TYPE + " = ?", new String[] {String.valueOf(type)}, null, null, DbOpenHelper.SND_ID + " DESC", String.format(Locale.US, "%d,%d", offset, limit));
    }

    public Cursor getSounds(int type) {
        String[] columns = {
                DbOpenHelper.SND_ID,
                DbOpenHelper.SND_TITLE,
                DbOpenHelper.SND_TYPE,
                DbOpenHelper.SND_DURATION,
                DbOpenHelper.SND_URL,
                DbOpenHelper.SND_COVER_URL,
                DbOpenHelper.SND_SMALL_COVER_URL,
                DbOpenHelper.SND_FILE_PATH
        };

        // All sounds of one type, without paging.
        return getDb().query(DbOpenHelper.TABLE_SOUNDS, columns, DbOpenHelper.SND_TYPE + " = ?", new String[] {String.valueOf(type)}, null, null, DbOpenHelper.SND_ID + " DESC");
    }

    public Cursor getSound(int id) {
        String[] columns = {
                DbOpenHelper.SND_ID,
                DbOpenHelper.SND_TITLE,
                DbOpenHelper.SND_TYPE,
                DbOpenHelper.SND_DURATION,
                DbOpenHelper.SND_URL,
                DbOpenHelper.SND_COVER_URL,
                DbOpenHelper.SND_SMALL_COVER_URL,
                DbOpenHelper.SND_FILE_PATH
        };

        // Primary-key lookup, so the cursor holds at most one row.
        return getDb().query(DbOpenHelper.TABLE_SOUNDS, columns, DbOpenHelper.SND_ID + " = ?", new String[] {String.valueOf(id)}, null, null, null);
    }

    public void deleteSounds(int type) {
        // %d formats the int as digits with an optional sign.
        String sql = String.format(Locale.US, "DELETE FROM sounds WHERE type = %d ", type);
        getDb().execSQL(sql);
    }

    public void deleteSound(int id) {
        String sql = String.format(Locale.US, "DELETE FROM sounds WHERE _id = %d", id);
        getDb().execSQL(sql);
    }

    public class DbOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "romano";
        private static final int DATABASE_VERSION = 1;

        public static final String TABLE_SOUNDS = "sounds";

        public static final String SND_ID = "_id";
        public static final String SND_TITLE = "title";
        public static final String SND_TYPE = "type";
        public static final String SND_DURATION = "duration";
        public static final String SND_URL = "url";
        public static final String SND_COVER_URL = "cover_url";
        public static final String SND_SMALL_COVER_URL = "small_cover_url";
        public static final String SND_FILE_PATH = "file_path";

        public DbOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The _id column is the integer primary key, and every other column is NOT NULL.
            String createTable = "CREATE TABLE " + TABLE_SOUNDS + " (" +
                    SND_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    SND_TITLE + " TEXT NOT NULL, " +
                    SND_TYPE + " INTEGER NOT NULL, " +
                    SND_DURATION + " INTEGER NOT NULL, " +
                    SND_URL + " TEXT NOT NULL, " +
                    SND_COVER_URL + " TEXT NOT NULL, " +
                    SND_SMALL_COVER_URL + " TEXT NOT NULL, " +
                    SND_FILE_PATH + " TEXT NOT NULL" +
                    ");";

            db.execSQL(createTable);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {

        }
    }
}
