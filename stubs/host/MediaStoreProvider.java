// A small stand-in of the Android host's media store provider (authority "media"), written for
// this project: it answers the video table from the video files on disk, as the host's scanner
// would. It is registered by the app's start (the launcher) and by the tests, not by app code.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED};
    private static final String[] VIDEO_EXTENSIONS = {
            "mp4", "mkv", "avi", "3gp", "webm", "mov", "m4v", "flv", "wmv", "ts"};

    /**
     * IDs live only in memory, handed out in the order paths are first seen, so a new instance
     * numbers from 1 again; the real media provider keeps them in its database.
     */
    private final Map<String, Integer> ids = new HashMap<String, Integer>();
    private int nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * sortOrder is ignored, rows coming in path order, and only a row URI or one "_id=?" or
     * "_data=?" selection filters; the real media provider applies any selection and sort order.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String column = null;
        String value = null;
        if (isRowUri(uri)) {
            column = MediaStore.Video.Media._ID;
            value = uri.getLastPathSegment();
        } else if (selection != null && selectionArgs != null && selectionArgs.length == 1) {
            column = selectionColumn(selection);
            value = selectionArgs[0];
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (String path : scan()) {
            String id = String.valueOf(idOf(path));
            if (MediaStore.Video.Media._ID.equals(column) && !id.equals(value)
                    || MediaStore.Video.Media.DATA.equals(column) && !path.equals(value)) {
                continue;
            }
            File file = new File(path);
            String name = file.getName();
            cursor.newRow()
                    .add(MediaStore.Video.Media._ID, idOf(path))
                    .add(MediaStore.Video.Media.DATA, path)
                    .add(MediaStore.Video.Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name)
                    .add(MediaStore.Video.Media.DISPLAY_NAME, name)
                    .add(MediaStore.Video.Media.SIZE, file.length())
                    .add(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName())
                    .add(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        if (isRowUri(uri)) {
            int id = Integer.parseInt(uri.getLastPathSegment());
            for (Map.Entry<String, Integer> entry : ids.entrySet()) {
                if (entry.getValue() == id) {
                    path = entry.getKey();
                }
            }
        } else if (selection != null && MediaStore.Video.Media.DATA.equals(selectionColumn(selection))) {
            path = selectionArgs[0];
        }
        if (path == null || !isVideo(new File(path))) {
            return 0;
        }
        new File(path).delete();
        return 1;
    }

    /**
     * Does nothing and returns null, where the real media provider adds a row and returns its URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Changes nothing and returns 0, unlike the real media provider.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/video";
    }

    // content://media/external/video/media/<id>
    private static boolean isRowUri(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    // "_id=?" gives "_id", "_data = ?" gives "_data"; any other selection gives null (ignored).
    private static String selectionColumn(String selection) {
        String s = selection.replace(" ", "");
        return s.endsWith("=?") ? s.substring(0, s.length() - 2) : null;
    }

    private int idOf(String path) {
        Integer id = ids.get(path);
        if (id == null) {
            id = nextId++;
            ids.put(path, id);
        }
        return id;
    }

    // The absolute paths of every visible video file under each storage root, sorted.
    private TreeSet<String> scan() {
        TreeSet<String> paths = new TreeSet<String>();
        walk(Environment.getExternalStorageDirectory(), paths);
        for (File dir : getContext().getExternalFilesDirs(null)) {
            if (dir != null) {
                walk(new File(dir.getPath().split("/Android")[0]), paths);
            }
        }
        return paths;
    }

    private static void walk(File dir, TreeSet<String> paths) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                walk(child, paths);
            } else if (isVideo(child)) {
                paths.add(child.getAbsolutePath());
            }
        }
    }

    private static boolean isVideo(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (!file.isFile() || name.startsWith(".")) {
            return false;
        }
        for (String extension : VIDEO_EXTENSIONS) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
