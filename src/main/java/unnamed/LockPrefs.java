package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's saved settings and lists, kept in one SharedPreferences file. Lists are stored as
 * JSON arrays holding every field of each row.
 */
public class LockPrefs {

    private static final String FILE_NAME = "lock_prefs";
    private static final String LAST_VIDEO_PATH = "last_video_path";
    private static final String POSITION_TEXT = "position_text";
    private static final String DURATION_TEXT = "duration_text";
    private static final String LOCKED_FOLDERS = "locked_folders";
    private static final String VIDEO_LIST = "video_list";
    private static final String SDCARD_URI = "sdcard_uri";
    private static final String LAST_VIDEO_INDEX = "last_video_index";
    private static final String LAST_POSITION = "last_position";
    private static final String RESUME_MODE = "resume_mode";
    private static final String AUTO_PLAY_NEXT = "auto_play_next";
    private static final String ORIENTATION = "orientation";
    private static final String BRIGHTNESS = "brightness";
    private static final String LIST_MODE = "list_mode";

    private final SharedPreferences prefs;

    public LockPrefs(Context context) {
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void setLastVideoPath(String path) {
        putString(LAST_VIDEO_PATH, path);
    }

    /** The path of the last played video, "" when nothing was played. */
    public String getLastVideoPath() {
        return prefs.getString(LAST_VIDEO_PATH, "");
    }

    public void setPositionText(String text) {
        putString(POSITION_TEXT, text);
    }

    public String getPositionText() {
        return prefs.getString(POSITION_TEXT, "");
    }

    public void setDurationText(String text) {
        putString(DURATION_TEXT, text);
    }

    public String getDurationText() {
        return prefs.getString(DURATION_TEXT, "");
    }

    public void saveLockedFolders(ArrayList<LockedFolder> folders) {
        putList(LOCKED_FOLDERS, folders);
    }

    /** A fresh list of the saved locked videos, empty when none were saved. */
    public ArrayList<LockedFolder> getLockedFolders() {
        return getList(LOCKED_FOLDERS);
    }

    public void setVideoList(ArrayList<LockedFolder> videos) {
        putList(VIDEO_LIST, videos);
    }

    /** A fresh list of the player's saved list, empty when none was saved. */
    public ArrayList<LockedFolder> getVideoList() {
        return getList(VIDEO_LIST);
    }

    public void saveSdcardUri(String uri) {
        putString(SDCARD_URI, uri);
    }

    public String getSdcardUri() {
        return prefs.getString(SDCARD_URI, "");
    }

    public void setLastVideoIndex(int index) {
        prefs.edit().putInt(LAST_VIDEO_INDEX, index).apply();
    }

    public int getLastVideoIndex() {
        return prefs.getInt(LAST_VIDEO_INDEX, 0);
    }

    public void setLastPosition(long position) {
        prefs.edit().putLong(LAST_POSITION, position).apply();
    }

    public long getLastPosition() {
        return prefs.getLong(LAST_POSITION, 0);
    }

    /** "start", "resume" or "Ask". */
    public void setResumeMode(String mode) {
        putString(RESUME_MODE, mode);
    }

    /** "Ask" until the user chooses. */
    public String getResumeMode() {
        return prefs.getString(RESUME_MODE, "Ask");
    }

    public void setAutoPlayNext(boolean autoPlayNext) {
        prefs.edit().putBoolean(AUTO_PLAY_NEXT, autoPlayNext).apply();
    }

    public boolean isAutoPlayNext() {
        return prefs.getBoolean(AUTO_PLAY_NEXT, true);
    }

    /** "automatic", "landscape" or "video" (the video's own orientation). */
    public void setOrientationSetting(String setting) {
        putString(ORIENTATION, setting);
    }

    public String getOrientationSetting() {
        return prefs.getString(ORIENTATION, "video");
    }

    public void setSavedBrightness(String brightness) {
        putString(BRIGHTNESS, brightness);
    }

    public String getSavedBrightness() {
        return prefs.getString(BRIGHTNESS, "");
    }

    /** True once a brightness was saved. */
    public boolean isBrightnessSaved() {
        return prefs.contains(BRIGHTNESS);
    }

    /** 0 list, 1 grid. */
    public void setListMode(int mode) {
        prefs.edit().putInt(LIST_MODE, mode).apply();
    }

    public int getListMode() {
        return prefs.getInt(LIST_MODE, 0);
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putList(String key, ArrayList<LockedFolder> list) {
        JSONArray array = new JSONArray();
        try {
            for (LockedFolder folder : list) {
                array.put(folder.toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        putString(key, array.toString());
    }

    private ArrayList<LockedFolder> getList(String key) {
        ArrayList<LockedFolder> list = new ArrayList<>();
        String json = prefs.getString(key, null);
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(LockedFolder.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }
}
