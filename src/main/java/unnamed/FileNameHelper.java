package unnamed;

import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Helpers for picked document trees and file names.
 */
public class FileNameHelper {

    /** Whether the picked tree is on the removable volume rather than the primary one. */
    public boolean isSdCardUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority())
                && !DocumentsContract.getTreeDocumentId(uri).startsWith("primary");
    }

    /** The name without its last ".ext"; unchanged when it has no dot. */
    public static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
