/*
 * Tests two features end to end. The floating-player tests play a video, pick the floating item
 * from the player's menu and start the service by hand from the intent the player sent, then check
 * the path, position and list index it carries, and check that expand, close or new playback stops
 * it. The SD-card tests place videos on a removable volume. They check that hide, rename, delete
 * and unlock first show a hint, then ask for a document tree until the card's tree is chosen, and
 * later reuse the persisted grant without asking.
 */
package com.zendavia.browser.downloader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zendavia.browser.downloader.activity.HDMXPlayerMainActivity;
import com.zendavia.browser.downloader.activity.HDMXPlayerPlayer;
import com.zendavia.browser.downloader.activity.HDMXPlayerPrivateList;
import com.zendavia.browser.downloader.activity.HDMXPlayerVideoList;
import com.zendavia.browser.downloader.classes.HDMXPlayerFloatingService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import host.ExternalStorageDocumentsProvider;

import unnamed.ResumeDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FloatingAndSdCardTest extends AppTest {
    /** The removable volume, /tmp/<id> as on a device's /storage/<id>. */
    private File vol;

    @After
    public void removeVolume() {
        // Only tests that called sdCard made a volume, and it is removed after each of them.
        if (vol != null) {
            deleteTree(vol);
        }
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file, which ends the recursion; each directory is
        // emptied before it is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Makes the removable volume (the host's SD card) and returns it. */
    private File sdCard() {
        Random random = new Random();
        // Two random 16-bit values as four hex digits each give a name shaped like "1A2B-3C4D".
        vol = new File(String.format("/tmp/%04X-%04X", random.nextInt(0x10000), random.nextInt(0x10000)));
        vol.mkdirs();
        ShadowEnvironment.setExternalStoragePublicDirectory(vol.toPath());
        // The first app-specific external files directory is marked removable, so Environment
        // reports its volume as removable.
        ShadowEnvironment.setExternalStorageRemovable(app.getExternalFilesDirs(null)[0], true);
        return vol;
    }

    private Uri tree(String documentId) {
        // The picker result carries this tree URI. "primary:" names the internal volume and
        // "<volume name>:" names the card's root.
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY, documentId);
    }

    /** The hint dialog's Select opens the picker; a primary pick re-opens it; the SD card pick goes on. */
    private void pickSdCard(Activity activity) {
        // Earlier starts are cleared so that the next activity started for a result is the picker.
        shadowOf(activity).clearNextStartedActivities();
        // The hint dialog must be the latest dialog shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        idle();
        // The first answer is the primary tree, which must be refused with the picker opened
        // again; the second answer is the card's root tree.
        for (String documentId : new String[]{"primary:", vol.getName() + ":"}) {
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", picker.intent.getAction());
            // Both picker launches use request code 99.
            assertEquals(99, picker.requestCode);
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree(documentId)));
            idle();
        }
        // No further picker starts after the card's tree is picked.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Only the card's tree is persisted; the primary pick leaves no grant.
        assertEquals(Collections.singletonList(tree(vol.getName() + ":")), grants());
    }

    /** How many SD card hint dialogs have been shown. */
    private static long hints() {
        // Counts across every dialog shown in the test and finds the hints by their Select button.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.tv_sdcard_hint_yes) != null).count();
    }

    private List<Uri> grants() {
        List<Uri> uris = new ArrayList<>();
        for (UriPermission permission : app.getContentResolver().getPersistedUriPermissions()) {
            uris.add(permission.getUri());
        }
        return uris;
    }

    /** Clicks the view with that id in the row with that title. */
    private static void clickRow(RecyclerView list, String title, int id) {
        click(row(list, title).findViewById(id));
    }

    /** The player from the Movies list's row, played for a while, then its floating item. */
    private HDMXPlayerPlayer floatFromPlayer(String video, long playedMs) {
        // Drawing overlays is allowed first, so the floating item goes straight to the service.
        ShadowSettings.setCanDrawOverlays(true);
        return pickFloating(playFromList(video, playedMs).get());
    }

    private ActivityController<HDMXPlayerPlayer> playFromList(String video, long playedMs) {
        HDMXPlayerVideoList list = openFolder("Movies");
        clickRow(list.findViewById(R.id.rv_videoList), video, R.id.cv_row_videoList);
        // The player is built through a controller rather than start, so a test can pause and
        // resume it.
        ActivityController<HDMXPlayerPlayer> player = Robolectric.buildActivity(HDMXPlayerPlayer.class, nextStarted()).setup();
        // Moves the clock so the player runs for playedMs before its menu is used.
        idleFor(playedMs);
        return player;
    }

    private static HDMXPlayerPlayer pickFloating(HDMXPlayerPlayer player) {
        menuItem(player.findViewById(R.id.img_more_player), R.id.action_others);
        return player;
    }

    /** The floating player's service, started with the intent the player sent. */
    private ServiceController<HDMXPlayerFloatingService> startFloating() {
        // The service is built from the last started-service intent, and startCommand delivers
        // that intent with flags 0 and start id 1.
        ServiceController<HDMXPlayerFloatingService> service = Robolectric.buildService(HDMXPlayerFloatingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** The floating player's window among the window manager's views, or null. */
    private View floatingWindow() {
        // The service adds its window through the window manager, so the shadow's list of views is
        // searched for the player view.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.floating_player_view) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void floatingItemStartsTheServiceOnTheCurrentItemAndFinishes() throws Exception {
        // With a.mp4 first, b.mp4 sits at list index 1, which v_position must carry.
        video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        HDMXPlayerPlayer player = floatFromPlayer("b.mp4", 5000);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HDMXPlayerFloatingService.class.getName(), service.getComponent().getClassName());
        assertEquals(b.getPath(), service.getStringExtra("video_url"));
        // The carried position must be within 100 ms of the 5 s played.
        assertEquals(5000, service.getLongExtra("video_duration", 0), 100);
        assertEquals(1, service.getIntExtra("v_position", -1));
        // The player finishes once it hands playback to the service.
        assertTrue(player.isFinishing());
    }

    @Test
    public void serviceFloatsThatItemFromThatPositionAndExpandResumesItInThePlayer() throws Exception {
        video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        floatFromPlayer("b.mp4", 5000);
        ServiceController<HDMXPlayerFloatingService> service = startFloating();
        // The floating player plays on for 4 s before expand.
        idleFor(4000);
        floatingWindow().findViewById(R.id.img_floating_expand).performClick();
        Intent back = nextStarted();
        // Expand reopens the player with FROM "popUp" and the list index, and the service stops
        // itself.
        assertEquals("popUp", back.getStringExtra("FROM"));
        assertEquals(1, back.getIntExtra("video_position_service", -1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        HDMXPlayerPlayer player = start(HDMXPlayerPlayer.class, back);
        ResumeDialogFragment resume = (ResumeDialogFragment) player.getSupportFragmentManager().findFragmentByTag("dialog_resume");
        // Resume is chosen in the dialog that the reopened player shows.
        resume.getDialog().findViewById(R.id.tv_res_resume_dialog).performClick();
        idleFor(1000);
        // The title shown is the file name without its extension.
        assertEquals("b", text(player, R.id.tv_title));
        // Floated from 5 s and played there for 4 s, then 1 s here.
        assertEquals(10000, position(player), 100);
    }

    @Test
    public void withoutTheOverlayGrantItAsksForItAndFloatsOnceGranted() throws Exception {
        video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        ActivityController<HDMXPlayerPlayer> player = playFromList("b.mp4", 3000);
        pickFloating(player.get());
        // Without the overlay grant, the menu pick opens the overlay settings screen and starts no
        // service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        // Pause and resume act as the return from the settings screen after the grant.
        player.pause();
        ShadowSettings.setCanDrawOverlays(true);
        player.resume();
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(b.getPath(), service.getStringExtra("video_url"));
        // About 3 s is expected, with a wider 500 ms margin.
        assertEquals(3000, service.getLongExtra("video_duration", 0), 500);
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void closeStopsTheServiceAndRemovesItsWindow() throws Exception {
        video("Movies", "a.mp4", 60000);
        floatFromPlayer("a.mp4", 2000);
        ServiceController<HDMXPlayerFloatingService> service = startFloating();
        floatingWindow().findViewById(R.id.img_floating_close).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // stopSelf only records the stop under Robolectric, so the test destroys the service
        // itself before checking that the window is gone.
        service.destroy();
        assertNull(floatingWindow());
    }

    @Test
    public void openingAVideoFromEitherListOrTheLastPlayedCardStopsTheRunningFloatingPlayer() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 60000);
        floatFromPlayer("a.mp4", 2000);
        startFloating();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, HDMXPlayerFloatingService.class);
        // The activity manager is made to report the floating service as running, so the app has a
        // floating player to stop.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        HDMXPlayerVideoList list = openFolder("Movies");
        RecyclerView rows = list.findViewById(R.id.rv_videoList);
        // Hiding b.mp4 first puts its dotted copy in the private list for the third check.
        clickRow(rows, "b.mp4", R.id.img_row_more_videoList);
        sheetOption(list, "bottom_view_video_list", R.id.tv_sheetVideo_hide);
        ok();
        // Three ways of opening a video must each stop the service: a folder list row, the main
        // screen's last-played card, and a private list row.
        clickRow(rows, "a.mp4", R.id.cv_row_videoList);
        assertStopped();
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        main.findViewById(R.id.rl_player).performClick();
        assertStopped();
        clickRow(privateList(main).findViewById(R.id.rv_PrivateVideoList), ".b.mp4", R.id.cv_row_videoList);
        assertStopped();
    }

    private void assertStopped() {
        // Each call takes the next stopped service, so every check needs its own stop.
        assertEquals(HDMXPlayerFloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mainScreenDeletesSdCardFoldersThroughOnePickedTreeThenThroughTheKeptGrant() throws Exception {
        File card = sdCard();
        File a = video(card, "Clips", "a.mp4", 60000);
        File b = video(card, "Trips", "b.mp4", 60000);
        File c = video(card, "Walks", "c.mp4", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        RecyclerView folders = main.findViewById(R.id.rv_main);
        // The long press starts selection mode, and the two check boxes then pick the folders.
        row(folders, "Clips").findViewById(R.id.cv_roe_main).performLongClick();
        clickRow(folders, "Clips", R.id.cb_row);
        clickRow(folders, "Trips", R.id.cb_row);
        click(main.findViewById(R.id.img_tbMain_actionDelete));
        ok();
        // Nothing is deleted before the card's tree is granted.
        assertTrue(a.exists() && b.exists());
        // One hint covers the whole two-folder selection.
        assertEquals(1, hints());
        pickSdCard(main);
        assertFalse(a.exists() || b.exists());
        assertEquals("2 Video Is Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Walks"), rowTexts(folders, R.id.tv_row_title));

        // The second delete runs through the persisted grant: no picker starts and the file goes
        // at once.
        clickRow(folders, "Walks", R.id.img_row_more);
        sheetOption(main, "exampleBottomSheet", R.id.tv_sheet_delete);
        ok();
        assertFalse(c.exists());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("1 Video Is Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(rowTexts(folders, R.id.tv_row_title).isEmpty());
    }

    @Test
    public void cancelOnTheHintShowsFailedAndChangesNothing() throws Exception {
        File a = video(sdCard(), "Clips", "a.mp4", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        clickRow(main.findViewById(R.id.rv_main), "Clips", R.id.img_row_more);
        sheetOption(main, "exampleBottomSheet", R.id.tv_sheet_delete);
        ok();
        // Cancel is pressed on the hint, after the delete was confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        idle();
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(a.exists());
        // The cancelled flow persists no grant.
        assertTrue(grants().isEmpty());
    }

    @Test
    public void folderListHidesThroughThePickedTreeAndRenamesThroughTheKeptGrant() throws Exception {
        File card = sdCard();
        File a = video(card, "Clips", "a.mp4", 60000);
        File b = video(card, "Clips", "b.mp4", 60000);
        HDMXPlayerVideoList list = openFolder("Clips");
        RecyclerView rows = list.findViewById(R.id.rv_videoList);
        clickRow(rows, "a.mp4", R.id.img_row_more_videoList);
        sheetOption(list, "bottom_view_video_list", R.id.tv_sheetVideo_hide);
        ok();
        pickSdCard(list);
        assertFalse(a.exists());
        // Hiding renames the file with a leading dot in the same folder.
        assertTrue(new File(a.getParent(), ".a.mp4").exists());

        clickRow(rows, "b.mp4", R.id.img_row_more_videoList);
        sheetOption(list, "bottom_view_video_list", R.id.tv_sheetVideo_rename);
        editText().setText("trip");
        ok();
        // The clock moves a second before the checks, so delayed work from the rename can run.
        idleFor(1000);
        assertFalse(b.exists());
        // The typed name keeps the original extension: "trip" becomes trip.mp4.
        assertTrue(new File(b.getParent(), "trip.mp4").exists());
        assertEquals(Collections.singletonList("trip.mp4"), rowTexts(rows, R.id.tv_row_title));
    }

    @Test
    public void privateListUnlocksAnSdCardVideoThroughThePickedTreeThenThroughTheKeptGrant() throws Exception {
        File card = sdCard();
        // At the card's root, as a camera or a copy may leave them.
        File a = video(card, "", "a.mp4", 60000);
        File b = video(card, "", "b.mp4", 60000);
        // Videos at the card's root are listed under the volume's own name, because the folder
        // name is the parent directory's name.
        HDMXPlayerPrivateList locked = lockOnCard(card.getName(), "a.mp4", "b.mp4");
        RecyclerView rows = locked.findViewById(R.id.rv_PrivateVideoList);
        assertEquals(Arrays.asList(".a.mp4", ".b.mp4"), rowTexts(rows, R.id.tv_row_title));
        for (File video : new File[]{a, b}) {
            clickRow(rows, "." + video.getName(), R.id.img_row_more_videoList);
            sheetOption(locked, "bottom_view_video_list", R.id.tv_sheetVideo_unlock);
            ok();
            // lockOnCard gave its grant back, so the first unlock must pick the tree again; the
            // second unlock reuses that grant.
            if (video == a) {
                pickSdCard(locked);
            }
            assertTrue(video.exists());
            assertFalse(new File(video.getParent(), "." + video.getName()).exists());
        }
        assertTrue(rowTexts(rows, R.id.tv_row_title).isEmpty());
    }

    @Test
    public void privateListDeletesSdCardVideosThroughOnePickedTree() throws Exception {
        File card = sdCard();
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            video(card, "Clips", name, 60000);
        }
        HDMXPlayerPrivateList locked = lockOnCard("Clips", "a.mp4", "b.mp4", "c.mp4");
        RecyclerView rows = locked.findViewById(R.id.rv_PrivateVideoList);
        // The long press starts selection mode before the two check boxes are ticked.
        row(rows, ".a.mp4").findViewById(R.id.cv_row_videoList).performLongClick();
        clickRow(rows, ".a.mp4", R.id.cb_row);
        clickRow(rows, ".b.mp4", R.id.cb_row);
        // As on a device's card, the plain delete is refused; only the tree may delete.
        File a = new File(card, "Clips/.a.mp4");
        File b = new File(card, "Clips/.b.mp4");
        immutable("+i", a, b);
        // The count before the delete, so the later check ignores the hints shown while locking.
        long hints = hints();
        click(locked.findViewById(R.id.img_tbVideoList_actionDelete));
        ok();
        // The flag is lifted right after the confirm and before the tree is picked, so only the
        // tree delete can succeed.
        immutable("-i", a, b);
        assertEquals(hints + 1, hints());
        pickSdCard(locked);
        assertFalse(a.exists() || b.exists());
        assertEquals(Collections.singletonList(".c.mp4"), rowTexts(rows, R.id.tv_row_title));
        // The deleted notice is a TextView in the activity's own window, not a toast.
        assertNotNull(find(locked.getWindow().getDecorView(), v -> v instanceof TextView && "Video is deleted".contentEquals(((TextView) v).getText())));
        // A fresh main screen and private list show that the deletion persisted.
        rows = privateList(start(HDMXPlayerMainActivity.class, null)).findViewById(R.id.rv_PrivateVideoList);
        assertEquals(Collections.singletonList(".c.mp4"), rowTexts(rows, R.id.tv_row_title));
    }

    /**
     * Locks the card folder's videos through the folder list's selection and a picked tree, gives
     * the grant back, and opens the private list.
     */
    private HDMXPlayerPrivateList lockOnCard(String folder, String... names) {
        HDMXPlayerVideoList list = openFolder(folder);
        RecyclerView rows = list.findViewById(R.id.rv_videoList);
        row(rows, names[0]).findViewById(R.id.cv_row_videoList).performLongClick();
        for (String name : names) {
            clickRow(rows, name, R.id.cb_row);
        }
        click(list.findViewById(R.id.img_tbVideoList_hideMultiple));
        ok();
        pickSdCard(list);
        // Releasing read and write access (flags 1 and 2, so 3) makes the next operation on the
        // card ask for the tree again.
        app.getContentResolver().releasePersistableUriPermission(grants().get(0), 3);
        return privateList(start(HDMXPlayerMainActivity.class, null));
    }

    private static void immutable(String flag, File... files) throws Exception {
        for (File file : files) {
            // Each chattr call must exit with 0, and inheritIO sends its output to the test log.
            assertEquals(0, new ProcessBuilder("chattr", flag, file.getPath()).inheritIO().start().waitFor());
        }
    }

    @Test
    public void mainScreenHidesAnSdCardFolderThroughThePickedTreeAndRenamesOneThroughTheKeptGrant() throws Exception {
        File card = sdCard();
        File a = video(card, "Clips", "a.mp4", 60000);
        video(card, "Trips", "b.mp4", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        RecyclerView folders = main.findViewById(R.id.rv_main);
        clickRow(folders, "Clips", R.id.img_row_more);
        sheetOption(main, "exampleBottomSheet", R.id.tv_sheet_hide);
        ok();
        pickSdCard(main);
        // Hiding a folder hides its videos, so Clips drops off the main list.
        assertTrue(new File(a.getParent(), ".a.mp4").exists());
        assertEquals(Collections.singletonList("Trips"), rowTexts(folders, R.id.tv_row_title));

        clickRow(folders, "Trips", R.id.img_row_more);
        sheetOption(main, "exampleBottomSheet", R.id.tv_sheet_rename);
        editText().setText("Holidays");
        // The rename runs through the grant kept from the hide, so no hint or picker comes first.
        ok();
        idleFor(1000);
        // Renaming a folder moves its videos under the new folder name.
        assertTrue(new File(card, "Holidays/b.mp4").exists());
        assertEquals(Collections.singletonList("Holidays"), rowTexts(folders, R.id.tv_row_title));
    }
}
