/*
 * Records precached videos in a table of the download database, one row per media id, and trims it
 * back to the newest rows. getInstance ties the store to the database provider that
 * DownloadManagerHolder currently hands out, and the constructor creates the table if it is not
 * there yet. cacheMedia stamps each row with the current time, and trimCache orders rows by that
 * stamp to find the ones to drop along with their poster files. The instance methods synchronize
 * on the store, so a trim does not interleave with an insert or a count.
 */
package offline.download2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.media3.database.DatabaseProvider;

import java.io.File;

import offline.download.DownloadManagerHolder;

/**
 * The precached videos, newest last: each one's poster, metadata URL, language and metadata, in the
 * database that media3's downloads use. The store keeps the ten newest when it is trimmed.
 */
public final class PreloadStore {
    private static final String TABLE = "vdo_preloads";
    /**
     * The number of rows trimCache leaves; package-visible so other code in the package can
     * compare against it.
     */
    static final int KEPT = 10;
    private static PreloadStore instance;

    private final DatabaseProvider database;

    private PreloadStore(DatabaseProvider database) {
        this.database = database;
        database.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (media_id TEXT PRIMARY KEY,"
                + " poster_url TEXT, poster_path TEXT, meta_url TEXT, language TEXT, meta_data TEXT, cached_at INTEGER)");
    }

    public static synchronized PreloadStore getInstance(Context context) {
        DatabaseProvider database = DownloadManagerHolder.getDatabaseProvider(context);
        // Compared by identity: DownloadManagerHolder builds a new provider when the application
        // changes, and a store still holding the previous provider would keep writing to that
        // provider's database.
        if (instance == null || instance.database != database) instance = new PreloadStore(database);
        return instance;
    }

    public synchronized int getCachedCount() {
        try (Cursor cursor = database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            // COUNT(*) yields one row even on an empty table, so the 0 fallback only covers a
            // cursor with no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Keeps the ten newest videos and deletes the posters of the others. */
    public synchronized void trimCache(Context context) {
        SQLiteDatabase db = database.getWritableDatabase();
        // In SQLite, LIMIT -1 means no limit, so this returns every row after the ten newest; with
        // 13 rows it returns the 3 oldest. Rows with the same millisecond stamp are ordered by
        // rowid, so the later insert counts as newer.
        try (Cursor cursor = db.rawQuery("SELECT media_id, poster_path FROM " + TABLE
                + " ORDER BY cached_at DESC, rowid DESC LIMIT -1 OFFSET ?", new String[] {String.valueOf(KEPT)})) {
            while (cursor.moveToNext()) {
                // A row cached without a poster path has only its row deleted.
                if (cursor.getString(1) != null) new File(cursor.getString(1)).delete();
                db.delete(TABLE, "media_id = ?", new String[] {cursor.getString(0)});
            }
        }
    }

    public synchronized void cacheMedia(String mediaId, String posterUrl, String posterPath, String metaUrl,
                                        String languageCode, String metaData) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("poster_url", posterUrl);
        values.put("poster_path", posterPath);
        values.put("meta_url", metaUrl);
        values.put("language", languageCode);
        values.put("meta_data", metaData);
        values.put("cached_at", System.currentTimeMillis());
        // Caching an id that is already stored replaces the whole row and refreshes cached_at,
        // which moves that video to the newest place for the next trim.
        database.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
