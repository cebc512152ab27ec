/*
 * Holds one scanned video's media store fields as final strings; nothing is parsed or checked when
 * it is built, so callers parse the size text themselves.
 */
package unnamed;

/**
 * One video as VideoScanner found it in the media store.
 */
public class VideoFile {

    private final String id;
    private final String path;
    private final String title;
    private final String folderName;
    private final String sizeText;

    /**
     * Values are stored as given, including nulls read from a cursor.
     */
    public VideoFile(String id, String path, String title, String folderName, String sizeText) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.folderName = folderName;
        this.sizeText = sizeText;
    }

    /** The media store's numeric id, as text. */
    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    /** The name of the folder that holds the video. */
    public String getFolderName() {
        return folderName;
    }

    /** The size in bytes, as a plain number in text. */
    public String getSizeText() {
        return sizeText;
    }
}
