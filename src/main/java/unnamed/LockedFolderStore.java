package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The watch history: one SQLite row per video path, with the last position and percent played.
 * Row ids start at 1, so callers can use 0 for "not found".
 */
public class LockedFolderStore {

    private static final String DB_NAME = "watch_history.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "history";
    private static final String[] COLUMNS = {
            "id", "name", "path", "position", "percent", "duration", "size", "title"
    };

    private final Helper helper;

    public LockedFolderStore(Context context) {
        helper = new Helper(context);
    }

    /** Inserts a row for path, or updates position and percent of the row that has it. */
    public void saveHistory(String path, long position, int percent) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("position", position);
        values.put("percent", percent);
        int updated = db.update(TABLE, values, "path=?", new String[]{path});
        if (updated == 0) {
            values.put("name", path);
            values.put("path", path);
            values.put("title", new File(path).getName());
            db.insert(TABLE, null, values);
        }
    }

    /** The row with that id, or null when there is none. */
    public LockedFolder getHistory(int id) {
        ArrayList<LockedFolder> rows = query("id=?", new String[]{String.valueOf(id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Deletes the row with the folder's id. */
    public void delete(LockedFolder folder) {
        helper.getWritableDatabase().delete(TABLE, "id=?",
                new String[]{String.valueOf(folder.getId())});
    }

    /** Every row, in id order. */
    public ArrayList<LockedFolder> getAll() {
        return query(null, null);
    }

    private ArrayList<LockedFolder> query(String selection, String[] selectionArgs) {
        ArrayList<LockedFolder> rows = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, selection,
                selectionArgs, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                LockedFolder row = new LockedFolder();
                row.setId(cursor.getInt(0));
                row.setName(cursor.getString(1));
                row.setPath(cursor.getString(2));
                row.setPosition(cursor.getLong(3));
                row.setPercent(cursor.getInt(4));
                row.setDuration(cursor.getLong(5));
                row.setSize(cursor.getLong(6));
                row.setTitle(cursor.getString(7));
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "path TEXT, "
                    + "position INTEGER DEFAULT 0, "
                    + "percent INTEGER DEFAULT 0, "
                    + "duration INTEGER DEFAULT 0, "
                    + "size INTEGER DEFAULT 0, "
                    + "title TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
