/*
 * Maps a URI to a file path along three routes: a file URI gives its own path, the two known
 * document providers are decoded from the document id, and every other content URI is asked for
 * its _data column. queryData is the one place that queries a content resolver, and it turns a
 * null cursor, an empty result or a missing column into null.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file path behind a video URI handed to the player ("open with").
 */
public class UriPathResolver {

    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * The file path for a "file" URI, a media or external storage document URI, or any other
     * content URI with a _data column; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String authority = uri.getAuthority();
        // Only these two document authorities are decoded here; any other content URI goes to the
        // generic query at the end.
        if (MEDIA_DOCUMENTS.equals(authority) || EXTERNAL_STORAGE_DOCUMENTS.equals(authority)) {
            // A document id has the form "type:rest", e.g. "video:123" or "primary:Movies/a.mp4".
            String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (MEDIA_DOCUMENTS.equals(authority)) {
                // For a media document, the part after the colon is the media store row id, so the
                // video table is queried by _id.
                return queryData(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id=?",
                        new String[]{parts[1]});
            }
            // Only the primary volume maps to a path, as the external storage directory plus the
            // part after the colon: "primary:Movies/a.mp4" gives that directory plus
            // "/Movies/a.mp4". Other volumes give null.
            if ("primary".equalsIgnoreCase(parts[0])) {
                return Environment.getExternalStorageDirectory() + "/" + parts[1];
            }
            return null;
        }
        // Any other content URI is queried directly, with no selection, for its _data column.
        return queryData(context, uri, null, null);
    }

    private static String queryData(Context context, Uri uri, String selection,
                                    String[] selectionArgs) {
        try {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Video.Media.DATA}, selection, selectionArgs, null);
            // query returns null when no provider answers for the URI.
            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                }
                return null;
            } finally {
                // The finally block closes the cursor on every path, including the return of the
                // first row.
                cursor.close();
            }
        } catch (IllegalArgumentException e) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the result has no _data
            // column, and that case counts as no path.
            return null;
        }
    }
}
