package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The row type the screens pass around: folder-list rows, private-list rows, history rows and
 * player list items.
 */
public class LockedFolder implements Parcelable {

    private int id;
    private String idText;
    private String name;
    private String path;
    private String url;
    private String title;
    private int type;
    private int flag;
    private long position;
    private int percent;
    private long duration;
    private long size;
    private String sizeText;

    public LockedFolder() {
    }

    private LockedFolder(Parcel in) {
        id = in.readInt();
        idText = in.readString();
        name = in.readString();
        path = in.readString();
        url = in.readString();
        title = in.readString();
        type = in.readInt();
        flag = in.readInt();
        position = in.readLong();
        percent = in.readInt();
        duration = in.readLong();
        size = in.readLong();
        sizeText = in.readString();
    }

    public static final Creator<LockedFolder> CREATOR = new Creator<LockedFolder>() {
        @Override
        public LockedFolder createFromParcel(Parcel in) {
            return new LockedFolder(in);
        }

        @Override
        public LockedFolder[] newArray(int size) {
            return new LockedFolder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(idText);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeInt(flag);
        dest.writeLong(position);
        dest.writeInt(percent);
        dest.writeLong(duration);
        dest.writeLong(size);
        dest.writeString(sizeText);
    }

    /** Every field as JSON, for LockPrefs; a null text field is left out. */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("idText", idText);
        o.put("name", name);
        o.put("path", path);
        o.put("url", url);
        o.put("title", title);
        o.put("type", type);
        o.put("flag", flag);
        o.put("position", position);
        o.put("percent", percent);
        o.put("duration", duration);
        o.put("size", size);
        o.put("sizeText", sizeText);
        return o;
    }

    /** The row toJson wrote; a missing text field reads back as null. */
    static LockedFolder fromJson(JSONObject o) throws JSONException {
        LockedFolder f = new LockedFolder();
        f.id = o.getInt("id");
        f.idText = text(o, "idText");
        f.name = text(o, "name");
        f.path = text(o, "path");
        f.url = text(o, "url");
        f.title = text(o, "title");
        f.type = o.getInt("type");
        f.flag = o.getInt("flag");
        f.position = o.getLong("position");
        f.percent = o.getInt("percent");
        f.duration = o.getLong("duration");
        f.size = o.getLong("size");
        f.sizeText = text(o, "sizeText");
        return f;
    }

    private static String text(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : o.getString(key);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdText(String idText) {
        this.idText = idText;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The url to play, or the path when no url was set. */
    public String getUrl() {
        return url != null ? url : path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }
}
