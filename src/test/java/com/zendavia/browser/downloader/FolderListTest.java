/*
 * Robolectric tests that drive the folder video list and the private list only through their own
 * views: row taps, the per-row bottom sheet, long-press selection with toolbar actions, and the
 * list/grid toggle. Each test writes video files under external storage, opens an activity,
 * clicks, and then asserts on row titles, files on disk, started intents, dialogs and toasts.
 * Hiding a video renames it with a leading dot in the same folder, and it then shows in the
 * private list; unlocking reverses that. The helpers at the end build selection and sheet actions
 * from the same gestures a user makes. Actions that raise a confirm dialog are followed by ok() or
 * cancel(), and usually by idleFor(1000) before any assertion.
 */
package com.zendavia.browser.downloader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavia.browser.downloader.activity.HDMXPlayerMainActivity;
import com.zendavia.browser.downloader.activity.HDMXPlayerPlayer;
import com.zendavia.browser.downloader.activity.HDMXPlayerPrivateList;
import com.zendavia.browser.downloader.activity.HDMXPlayerVideoList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import unnamed.LockedFolderStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Many tests reopen an activity after acting, so the assertions cover what is stored and not only
 * what the open view holds.
 */
public class FolderListTest extends AppTest {

    @Test
    public void listsTheFolderAsListOrGridAndRemembersTheToggle() throws Exception {
        // Four videos go in Movies and one in Clips, so the Movies list must leave out x.mp4.
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4", "d.mp4"}) {
            video("Movies", name, 60000);
        }
        video("Clips", "x.mp4", 60000);
        // A played video has a history row; the list takes its entry from there.
        new LockedFolderStore(app).saveHistory(new File(Environment.getExternalStorageDirectory(), "Movies/b.mp4").getPath(), 30000, 50);
        HDMXPlayerVideoList list = openFolder("Movies");
        RecyclerView rows = list.findViewById(R.id.rv_videoList);
        List<String> names = Arrays.asList("a.mp4", "b.mp4", "c.mp4", "d.mp4");
        assertEquals("Movies", text(list, R.id.tv_toolbar));
        assertEquals(names, rowTexts(rows, R.id.tv_row_title));
        // Every row shows the short form of 1024 bytes, the size these tests expect each created
        // video to have.
        assertEquals(Collections.nCopies(4, Formatter.formatShortFileSize(app, 1024)), rowTexts(rows, R.id.tv_row_info));
        // Only the first two list-mode view types are pinned: a.mp4 gives 1, and b.mp4, the video
        // with a history row, gives 2.
        List<Integer> listTypes = types(rows);
        assertEquals(1, (int) listTypes.get(0));
        assertEquals(2, (int) listTypes.get(1));
        assertFalse(rows.getLayoutManager() instanceof GridLayoutManager);
        // Two rounds check that the toggle flips back and forth more than once and returns to the
        // same types each time.
        for (int round = 0; round < 2; round++) {
            list.findViewById(R.id.img_toolbar).performClick();
            assertEquals(3, ((GridLayoutManager) rows.getLayoutManager()).getSpanCount());
            // Grid mode has five adapter items for four videos: three cells of type 4 fill one row
            // at span 3, then an item of type 2, then d.mp4's cell. The title list still has only
            // the four names.
            assertEquals(Arrays.asList(4, 4, 4, 2, 4), types(rows));
            assertEquals(names, rowTexts(rows, R.id.tv_row_title));
            list.findViewById(R.id.img_toolbar).performClick();
            assertFalse(rows.getLayoutManager() instanceof GridLayoutManager);
            assertEquals(listTypes, types(rows));
        }
        // A third click leaves the list in grid mode, so the reopened activity must restore grid
        // from what was saved.
        list.findViewById(R.id.img_toolbar).performClick();
        RecyclerView reopened = openFolder("Movies").findViewById(R.id.rv_videoList);
        assertTrue(reopened.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList(4, 4, 4, 2, 4), types(reopened));
    }

    @Test
    public void aTapPlaysTheFolderFromThatVideo() throws Exception {
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4", "d.mp4", "e.mp4"}) {
            video("Movies", name, 60000);
        }
        HDMXPlayerVideoList list = openFolder("Movies");
        RecyclerView rows = list.findViewById(R.id.rv_videoList);
        // b.mp4 is second of five, so the play intent must carry index 1.
        row(rows, "b.mp4").findViewById(R.id.cv_row_videoList).performClick();
        Intent play = nextStarted();
        assertEquals("videoList", play.getStringExtra("FROM"));
        assertEquals(1, play.getIntExtra("video_position", -1));
        HDMXPlayerPlayer player = start(HDMXPlayerPlayer.class, play);
        assertEquals("b", text(player, R.id.tv_title));

        // Hiding the two between the list's separators leaves those side by side.
        select(rows, "b.mp4", "c.mp4");
        click(list.findViewById(R.id.img_tbVideoList_hideMultiple));
        ok();
        idleFor(1000);
        // After b and c are hidden, e.mp4 moves from index 4 to index 2, so its tap checks that
        // the played video follows the shown rows.
        assertEquals(Arrays.asList("a.mp4", "d.mp4", "e.mp4"), rowTexts(rows, R.id.tv_row_title));
        // Toasts are reset here so the count below only covers what tapping e.mp4 shows.
        ShadowToast.reset();
        assertEquals("e", playedTitle(rows, "e.mp4"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aTapAfterAHideOrARenamePlaysTheTappedVideoAndTheShownNameRenamesNothing() throws Exception {
        for (String name : new String[]{"beach walk.mp4", "kite festival.mp4", "night swim.mp4", "zoo.mp4"}) {
            video("Holiday 2026", name, 60000);
        }
        HDMXPlayerVideoList list = openFolder("Holiday 2026");
        RecyclerView rows = list.findViewById(R.id.rv_videoList);
        // Hiding the first row shifts every later row up by one before zoo.mp4 is tapped.
        sheet(list, rows, "beach walk.mp4", R.id.tv_sheetVideo_hide);
        ok();
        idleFor(1000);
        assertEquals("zoo", playedTitle(rows, "zoo.mp4"));

        // The folder is reopened so the rename runs on a freshly built list.
        list = openFolder("Holiday 2026");
        rows = list.findViewById(R.id.rv_videoList);
        sheet(list, rows, "zoo.mp4", R.id.tv_sheetVideo_rename);
        // The rename dialog is confirmed with its text unchanged, and the check below expects no
        // "Video is Renamed" text anywhere in the window.
        ok();
        idleFor(1000);
        assertNull(find(list.getWindow().getDecorView(), v -> v instanceof TextView && "Video is Renamed".contentEquals(((TextView) v).getText())));
        sheet(list, rows, "zoo.mp4", R.id.tv_sheetVideo_rename);
        // Renaming zoo to "a kite" changes the rows, and the tap on kite festival below must still
        // play that video and not the one now at its old position.
        editText().setText("a kite");
        ok();
        idleFor(1000);
        assertEquals("kite festival", playedTitle(rows, "kite festival.mp4"));
    }

    @Test
    public void sheetHideMovesTheVideoToThePrivateList() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 60000);
        video("Movies", "c.mp4", 60000);
        HDMXPlayerVideoList list = openFolder("Movies");
        RecyclerView rows = list.findViewById(R.id.rv_videoList);
        sheet(list, rows, "a.mp4", R.id.tv_sheetVideo_hide);
        ok();
        idleFor(1000);
        // A hide leaves no file under the old name; the same folder then holds the dot-prefixed
        // name.
        assertFalse(a.exists());
        assertTrue(new File(a.getParentFile(), ".a.mp4").exists());
        assertEquals(Arrays.asList("b.mp4", "c.mp4"), rowTexts(rows, R.id.tv_row_title));
        // A cancelled sheet hide leaves the toolbar's hide to the selection.
        sheet(list, rows, "b.mp4", R.id.tv_sheetVideo_hide);
        // The cancelled sheet hide must not leave b.mp4 pending, because only c.mp4 is selected
        // for the toolbar hide.
        cancel();
        select(rows, "c.mp4");
        click(list.findViewById(R.id.img_tbVideoList_hideMultiple));
        ok();
        idleFor(1000);
        assertEquals(Arrays.asList("b.mp4"), rowTexts(rows, R.id.tv_row_title));
        RecyclerView locked = openPrivate().findViewById(R.id.rv_PrivateVideoList);
        // Private rows are titled with the dot-prefixed file names.
        assertEquals(Arrays.asList(".a.mp4", ".c.mp4"), rowTexts(locked, R.id.tv_row_title));
    }

    @Test
    public void sheetShowsPropertiesRenamesKeepingTheExtensionAndShares() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        // A fixed modified time makes the expected date text predictable.
        a.setLastModified(1500000000000L);
        HDMXPlayerVideoList list = openFolder("Movies");
        RecyclerView rows = list.findViewById(R.id.rv_videoList);

        sheet(list, rows, "a.mp4", R.id.tv_sheetVideo_properties);
        View props = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("a.mp4", text(props, R.id.tv_propDialog_valueName));
        assertEquals(a.getAbsolutePath(), text(props, R.id.tv_propDialog_valueLocation));
        // The date uses the default DateFormat date instance, and the size uses the full form of
        // the formatter, unlike the short form in the rows.
        assertEquals(DateFormat.getDateInstance().format(new Date(1500000000000L)), text(props, R.id.tv_propDialog_valueDate));
        assertEquals(Formatter.formatFileSize(app, 1024), text(props, R.id.tv_propDialog_valueSize));

        sheet(list, rows, "a.mp4", R.id.tv_sheetVideo_share);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Even a single shared video goes out as ACTION_SEND_MULTIPLE, with a content URI built
        // from the package name and the path under external storage.
        assertEquals(Arrays.asList(Uri.parse("content://" + app.getPackageName() + "/external/Movies/a.mp4")),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        sheet(list, rows, "a.mp4", R.id.tv_sheetVideo_rename);
        EditText name = editText();
        // The rename field shows the name without its extension.
        assertEquals("a", name.getText().toString());
        // Only the base name is typed, and the check below expects .mp4 to be added back, giving
        // trip.mp4.
        name.setText("trip");
        ok();
        idleFor(1000);
        assertFalse(a.exists());
        assertTrue(new File(a.getParentFile(), "trip.mp4").exists());
        assertEquals(Arrays.asList("trip.mp4"), rowTexts(rows, R.id.tv_row_title));
    }

    @Test
    public void selectionShowsPropertiesSharesAndDeletes() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        video("Movies", "c.mp4", 60000);
        HDMXPlayerVideoList list = openFolder("Movies");
        RecyclerView rows = list.findViewById(R.id.rv_videoList);
        select(rows, "a.mp4", "b.mp4");
        // The expected text has two spaces between the count and "items".
        assertEquals("2  items selected", text(list, R.id.tv_tbSelected));
        // Rows bound again (as when they scroll back in) show the selection.
        rows.getAdapter().notifyDataSetChanged();
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            // Only a.mp4 and b.mp4 are checked after the rebind, and c.mp4 is not.
            assertEquals(!name.equals("c.mp4"), ((CheckBox) row(rows, name).findViewById(R.id.cb_row)).isChecked());
        }

        list.findViewById(R.id.img_tbVideoList_actionMore).performClick();
        // The test inflates the action menu into its own Menu and passes the item straight to
        // onMenuItemClick, so no real popup is opened.
        list.onMenuItemClick(menu(list, R.menu.hdmxplayermenu_action).findItem(R.id.action_list_action_properties));
        View props = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("2", text(props, R.id.tv_propDialMultiValueContain));
        // Two 1024-byte videos give a combined size of 2048 bytes.
        assertEquals(Formatter.formatFileSize(app, 2048), text(props, R.id.tv_propDialMultiValueSize));

        // A second share must still send two streams, not four, so each share starts from the
        // current selection.
        for (int round = 0; round < 2; round++) {
            list.onMenuItemClick(menu(list, R.menu.hdmxplayermenu_action).findItem(R.id.action_list_action_share));
            Intent share = nextStarted();
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
            assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        }

        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        ok();
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals(Arrays.asList("c.mp4"), rowTexts(rows, R.id.tv_row_title));
        // After the delete, the list's normal toolbar is visible again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_toolBarVideoList).getVisibility());
    }

    @Test
    public void privateListShowsTheLockedVideosAndATapPlaysThem() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 60000);
        video("Movies", "c.mp4", 60000);
        // hideAll returns the folder's rows, and only c.mp4 is left there.
        assertEquals(Arrays.asList("c.mp4"), rowTexts(hideAll("Movies", "a.mp4", "b.mp4"), R.id.tv_row_title));
        HDMXPlayerPrivateList locked = openPrivate();
        RecyclerView rows = locked.findViewById(R.id.rv_PrivateVideoList);
        assertEquals(Arrays.asList(".a.mp4", ".b.mp4"), rowTexts(rows, R.id.tv_row_title));
        assertEquals(Collections.nCopies(2, Formatter.formatShortFileSize(app, 1024)), rowTexts(rows, R.id.tv_row_info));
        locked.findViewById(R.id.img_toolbar).performClick();
        // In the private list, grid mode adds no extra item, so two videos give exactly two cells.
        assertEquals(Arrays.asList(4, 4), types(rows));
        // Reopening from the main activity checks that the private list's grid choice is kept.
        rows = openPrivate().findViewById(R.id.rv_PrivateVideoList);
        assertTrue(rows.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList(".a.mp4", ".b.mp4"), rowTexts(rows, R.id.tv_row_title));

        row(rows, ".b.mp4").findViewById(R.id.cv_row_videoList).performClick();
        Intent play = nextStarted();
        assertEquals("private_list", play.getStringExtra("FROM"));
        HDMXPlayerPlayer player = start(HDMXPlayerPlayer.class, play);
        // The player title drops both the leading dot and the extension.
        assertEquals("b", text(player, R.id.tv_title));
    }

    @Test
    public void aTapAfterAnUnlockOrADeletePlaysTheTappedLockedVideo() throws Exception {
        String[] names = {"apple tree.mp4", "bee hive.mp4", "compost.mp4", "daisy chain.mp4"};
        for (String name : names) {
            video("Garden", name, 60000);
        }
        hideAll("Garden", names);
        HDMXPlayerPrivateList locked = openPrivate();
        RecyclerView rows = locked.findViewById(R.id.rv_PrivateVideoList);
        // The unlock removes the first row, so the tap on the last row below checks for a stale
        // index.
        sheet(locked, rows, ".apple tree.mp4", R.id.tv_sheetVideo_unlock);
        ok();
        idleFor(1000);
        assertEquals("daisy chain", playedTitle(rows, ".daisy chain.mp4"));
        // The delete is asserted without idleFor, unlike the unlock above.
        sheet(locked, rows, ".bee hive.mp4", R.id.tv_sheetVideo_delete);
        ok();
        assertEquals("compost", playedTitle(rows, ".compost.mp4"));
    }

    @Test
    public void unlocksOneOrTheSelectionBackIntoTheFolder() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        File c = video("Movies", "c.mp4", 60000);
        hideAll("Movies", "a.mp4", "b.mp4", "c.mp4");
        HDMXPlayerPrivateList locked = openPrivate();
        RecyclerView rows = locked.findViewById(R.id.rv_PrivateVideoList);
        sheet(locked, rows, ".b.mp4", R.id.tv_sheetVideo_unlock);
        ok();
        idleFor(1000);
        assertTrue(b.exists());
        assertEquals(Arrays.asList(".a.mp4", ".c.mp4"), rowTexts(rows, R.id.tv_row_title));
        sheet(locked, rows, ".a.mp4", R.id.tv_sheetVideo_unlock);
        // After this cancel, a.mp4 must stay locked, which is checked below.
        cancel();

        select(rows, ".c.mp4");
        locked.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        ok();
        idleFor(1000);
        assertTrue(c.exists());
        assertFalse(a.exists());
        assertEquals(Arrays.asList(".a.mp4"), rowTexts(rows, R.id.tv_row_title));
        // Both reopened lists must match the files on disk: .a.mp4 stays private, while b.mp4 and
        // c.mp4 are back in Movies.
        assertEquals(Arrays.asList(".a.mp4"), rowTexts(openPrivate().findViewById(R.id.rv_PrivateVideoList), R.id.tv_row_title));
        assertEquals(Arrays.asList("b.mp4", "c.mp4"), rowTexts(openFolder("Movies").findViewById(R.id.rv_videoList), R.id.tv_row_title));
    }

    @Test
    public void afterAnUnlockNothingStaysSelectedAndADeleteKeepsItUnlocked() throws Exception {
        File b = video("Movies", "b.mp4", 60000);
        for (String name : new String[]{"a.mp4", "c.mp4"}) {
            video("Movies", name, 60000);
        }
        hideAll("Movies", "a.mp4", "b.mp4", "c.mp4");
        HDMXPlayerPrivateList locked = openPrivate();
        RecyclerView rows = locked.findViewById(R.id.rv_PrivateVideoList);
        sheet(locked, rows, ".b.mp4", R.id.tv_sheetVideo_unlock);
        ok();
        idleFor(1000);
        // A bare long-press enters selection mode without checking the row, so the delete below
        // has nothing selected.
        row(rows, ".a.mp4").findViewById(R.id.cv_row_videoList).performLongClick();
        click(locked.findViewById(R.id.img_tbVideoList_actionDelete));
        ok();
        // With nothing checked, the delete gives this toast, and the latest dialog holds no
        // tv_sdcard_hint_yes view.
        assertEquals("No video selected, no video delete", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes));

        sheet(locked, rows, ".c.mp4", R.id.tv_sheetVideo_delete);
        ok();
        // Deleting c.mp4 must leave the earlier unlocked b.mp4 on disk, not remove it as part of a
        // stale selection.
        assertTrue(b.exists());
        assertEquals(Arrays.asList(".a.mp4"), rowTexts(openPrivate().findViewById(R.id.rv_PrivateVideoList), R.id.tv_row_title));
    }

    @Test
    public void deletesTheSelectionOrOneFromThePrivateList() throws Exception {
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            video("Movies", name, 60000);
        }
        hideAll("Movies", "a.mp4", "b.mp4", "c.mp4");
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        HDMXPlayerPrivateList locked = openPrivate();
        RecyclerView rows = locked.findViewById(R.id.rv_PrivateVideoList);
        select(rows, ".a.mp4", ".b.mp4");
        locked.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        ok();
        // Deleting from the private list removes the files themselves, so the folder listing keeps
        // only .c.mp4.
        assertEquals(Arrays.asList(".c.mp4"), Arrays.asList(movies.list()));
        assertEquals(Arrays.asList(".c.mp4"), rowTexts(rows, R.id.tv_row_title));

        sheet(locked, rows, ".c.mp4", R.id.tv_sheetVideo_delete);
        ok();
        assertEquals(0, movies.list().length);
        assertEquals(new ArrayList<String>(), rowTexts(rows, R.id.tv_row_title));
        // The reopened private list is also empty, so nothing is shown from a stale store.
        assertEquals(new ArrayList<String>(), rowTexts(openPrivate().findViewById(R.id.rv_PrivateVideoList), R.id.tv_row_title));
    }

    // --- the app's own ways in ---

    private HDMXPlayerPrivateList openPrivate() {
        // The private list is always reached from a fresh main activity, the way the app itself
        // opens it.
        return privateList(start(HDMXPlayerMainActivity.class, null));
    }

    /** Locks the folder's named videos through the folder list's selection and hide button. */
    private RecyclerView hideAll(String folder, String... names) {
        // Hidden videos leave this folder's rows, so callers can check the remaining titles on the
        // returned view.
        RecyclerView rows = openFolder(folder).findViewById(R.id.rv_videoList);
        select(rows, names);
        ((Activity) rows.getContext()).findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        ok();
        idleFor(1000);
        return rows;
    }

    /** Long-presses the first named row and checks each named row. */
    private static void select(RecyclerView rows, String... names) {
        // The long-press only enters selection mode, so the loop also clicks the first name's
        // checkbox; without that, the first name would stay unselected.
        row(rows, names[0]).findViewById(R.id.cv_row_videoList).performLongClick();
        idle();
        for (String name : names) {
            row(rows, name).findViewById(R.id.cb_row).performClick();
        }
    }

    /** Taps the row and starts the player it sends: the title it shows. */
    private String playedTitle(RecyclerView rows, String name) {
        // The started player's title shows which video the tap chose, whatever index the intent
        // carried.
        click(row(rows, name).findViewById(R.id.cv_row_videoList));
        return text(start(HDMXPlayerPlayer.class, nextStarted()), R.id.tv_title);
    }

    private static void sheet(AppCompatActivity activity, RecyclerView rows, String name, int option) {
        // The row's more button opens the bottom sheet tagged bottom_view_video_list, and the
        // given option id is then clicked in it.
        click(row(rows, name).findViewById(R.id.img_row_more_videoList));
        sheetOption(activity, "bottom_view_video_list", option);
    }

    private static Menu menu(Activity activity, int menuRes) {
        // The PopupMenu is never shown; it only supplies an empty Menu so the resource's items can
        // be found by id.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.getMenuInflater().inflate(menuRes, menu);
        return menu;
    }

    private static List<Integer> types(RecyclerView rows) {
        List<Integer> types = new ArrayList<>();
        // Each adapter position gives its view type in order, including items that show no title.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            types.add(rows.getAdapter().getItemViewType(i));
        }
        return types;
    }
}
