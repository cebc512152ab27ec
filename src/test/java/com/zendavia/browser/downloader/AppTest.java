/*
 * Base class for the Robolectric UI tests. Before each test the media and external-storage
 * document providers are registered, the storage permissions are granted and FileProvider's root
 * cache is emptied. The helpers then drive the real activities in one pattern: perform a click or
 * a menu pick, then run the main looper so that posted work finishes before the test asserts.
 * Navigation chains these steps: a tap starts an activity, nextStarted takes its intent, and start
 * builds it.
 */
package com.zendavia.browser.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendavia.browser.downloader.activity.HDMXPlayerMainActivity;
import com.zendavia.browser.downloader.activity.HDMXPlayerPrivateList;
import com.zendavia.browser.downloader.activity.HDMXPlayerVideoList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import host.ExternalStorageDocumentsProvider;
import host.MediaStoreProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for every test: the media store and documents stand-ins registered, the
 * storage permission granted, and helpers for video files and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MediaStoreProvider answers the "media" authority, so media store queries made by the app
        // reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Registering under the documents authority makes tree URIs built by the tests resolve to
        // the Bridge.
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.Bridge.class, ExternalStorageDocumentsProvider.AUTHORITY);
        // Both grants are in place before any test builds an activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps each authority's roots in a static cache; each test has its own
        // external storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection opens it before it is cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A video file of the given length under external storage/folder. */
    protected File video(String folder, String name, long durationMs) throws IOException {
        // The default root is the external storage directory; the overload below takes another
        // root, such as a removable volume.
        return video(Environment.getExternalStorageDirectory(), folder, name, durationMs);
    }

    protected File video(File root, String folder, String name, long durationMs) throws IOException {
        File file = new File(new File(root, folder), name);
        // mkdirs creates the folder if needed. With an empty folder name the file lands at the
        // root itself.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 1024 zero bytes give the file a non-zero size; only the registered metadata gives it
            // a duration.
            out.write(new byte[1024]);
        }
        // Robolectric's metadata retriever then answers the duration key for this path with
        // durationMs, so 60000 reads as one minute.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the looper's clock forward, running the delayed tasks that fall due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, and idle then drains the work
        // those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The intent the activity started last, which the test then starts itself, parcelled as on a
     * device, so that the started activity gets its own copy of the extras.
     */
    protected Intent nextStarted() {
        // A round trip through a Parcel rebuilds the intent, so its mutable extras are not shared
        // with the activity that started it. With no started activity, null is written and read
        // back.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(shadowOf(app).getNextStartedActivity(), 0);
        parcel.setDataPosition(0);
        // The test's class loader reads back any Parcelable extras of app classes.
        Intent intent = parcel.readParcelable(getClass().getClassLoader());
        parcel.recycle();
        return intent;
    }

    /** The text of each row's view with that id, in order. */
    protected static List<String> rowTexts(RecyclerView list, int id) {
        // An exact 480 by 4000 measure and layout makes the RecyclerView create child views for
        // the rows that fit; rows below 4000 px are not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without a view of that id are skipped rather than giving an empty entry.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The laid-out row whose title is that text. */
    protected static View row(RecyclerView rows, String title) {
        // Called only to lay out the list so that the children exist for the search; its result is
        // dropped.
        rowTexts(rows, R.id.tv_row_title);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.tv_row_title);
            if (text != null && text.getText().toString().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        // Fails the test when no laid-out child has that title.
        throw new AssertionError("no row " + title);
    }

    /** Clicks the view, which must take the click, and lets posted work run. */
    protected static void click(View view) {
        // performClick returns false when the view has no click listener, so a click that is not
        // wired fails here.
        assertTrue(view.performClick());
        idle();
    }

    /** Clicks the latest dialog's positive button. */
    protected static void ok() {
        // The button comes from the dialog shown most recently, so the dialog meant must be the
        // latest one.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    protected static void cancel() {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
    }

    /** Clicks the option with that id in the bottom sheet shown with that tag. */
    protected static void sheetOption(AppCompatActivity activity, String tag, int id) {
        // The fragment must already be added under that tag with its dialog created, or this
        // throws.
        click(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id));
    }

    /** Opens the popup menu at anchor and clicks its item through the menu's own listener. */
    protected static void menuItem(View anchor, int itemId) {
        assertTrue(anchor.performClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener's true return, which marks the item as handled, is asserted too.
        assertTrue(shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId)));
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The first view under root, depth first, that matches. */
    protected static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        // For a view that is not a ViewGroup the loop condition fails at once, so the search ends
        // there.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The latest dialog's text field. */
    protected static EditText editText() {
        // Finds the first EditText in the latest dialog, such as the name field of a rename
        // prompt.
        return (EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class::isInstance);
    }

    /** The player's position as its seek bar shows it (updated each second while playing). */
    protected static long position(Activity player) {
        return ((SeekBar) player.findViewById(R.id.exo_progress_seek)).getProgress();
    }

    protected void network(boolean connected) {
        // Connected sets an active Wi-Fi network; not connected clears the active network to null.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** The folder's video list, opened by a tap on its row in the main screen. */
    protected HDMXPlayerVideoList folder(HDMXPlayerMainActivity main, String name) {
        // Taps the folder row's card, then builds the list activity from the intent the tap
        // started.
        click(row(main.findViewById(R.id.rv_main), name).findViewById(R.id.cv_roe_main));
        return start(HDMXPlayerVideoList.class, nextStarted());
    }

    /** The main screen, then a tap on the folder: its video list. */
    protected HDMXPlayerVideoList openFolder(String name) {
        return folder(start(HDMXPlayerMainActivity.class, null), name);
    }

    /** The private list, opened by the main screen's icon. */
    protected HDMXPlayerPrivateList privateList(HDMXPlayerMainActivity main) {
        // The icon's click must start the private list, whose intent nextStarted then hands to
        // start.
        click(main.findViewById(R.id.img_tbMainPrivateFolder));
        return start(HDMXPlayerPrivateList.class, nextStarted());
    }
}
