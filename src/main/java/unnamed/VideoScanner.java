/*
 * Queries the external video table for id, path, title and size and turns each row into a
 * VideoFile, taking the folder name from the path's parent directory. The caller's list is only
 * appended to, never cleared, so scanning twice adds every video twice.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads every video the device's media store reports.
 */
public class VideoScanner {

    /**
     * Adds one VideoFile per media store row to videos. A missing provider (null cursor) or an
     * empty result adds nothing.
     */
    public void scan(Context context, ArrayList<VideoFile> videos) {
        // The order of this projection fixes the cursor indexes read below: 0 id, 1 path, 2 title,
        // 3 size.
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.SIZE
        };
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // The folder name is the last segment of the parent directory, so
                // "/sdcard/Movies/a.mp4" gives "Movies". The size stays as the text the cursor
                // returns.
                videos.add(new VideoFile(cursor.getString(0), path, cursor.getString(2),
                        new File(path).getParentFile().getName(), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
    }
}
