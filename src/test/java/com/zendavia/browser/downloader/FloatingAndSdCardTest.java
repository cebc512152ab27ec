package com.zendavia.browser.downloader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.android.exoplayer2.ui.PlayerView;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import host.ExternalStorageDocumentsProvider;

import unnamed.ResumeDialogFragment;
import unnamed.ue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FloatingAndSdCardTest extends AppTest {
    /** The removable volume, /tmp/<id> as on a device's /storage/<id>. */
    private File vol;

    @After
    public void removeVolume() {
        if (vol != null) {
            deleteTree(vol);
        }
    }

    private static void deleteTree(File file) {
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
        vol = new File(String.format("/tmp/%04X-%04X", random.nextInt(0x10000), random.nextInt(0x10000)));
        vol.mkdirs();
        ShadowEnvironment.setExternalStoragePublicDirectory(vol.toPath());
        ShadowEnvironment.setExternalStorageRemovable(app.getExternalFilesDirs(null)[0], true);
        return vol;
    }

    private Uri tree(String documentId) {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY, documentId);
    }

    /** The hint dialog's Select opens the picker; a primary pick re-opens it; the SD card pick goes on. */
    private void pickSdCard(Activity activity) {
        shadowOf(activity).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        idle();
        for (String documentId : new String[]{"primary:", vol.getName() + ":"}) {
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", picker.intent.getAction());
            assertEquals(99, picker.requestCode);
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree(documentId)));
            idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Collections.singletonList(tree(vol.getName() + ":")), grants());
    }

    private List<Uri> grants() {
        List<Uri> uris = new ArrayList<>();
        for (UriPermission permission : app.getContentResolver().getPersistedUriPermissions()) {
            uris.add(permission.getUri());
        }
        return uris;
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the option with that id in the bottom sheet shown with that tag. */
    private static void sheetOption(AppCompatActivity activity, String tag, int id) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id).performClick();
        idle();
    }

    /** Lays the list out and clicks the view with that id in the row at that adapter position. */
    private static void clickRow(RecyclerView list, int row, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
        idle();
    }

    /** Main screen, tap on the first folder: its video list. */
    private HDMXPlayerVideoList openFirstFolder() {
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        clickRow(main.findViewById(R.id.rv_main), 0, R.id.cv_roe_main);
        return start(HDMXPlayerVideoList.class, nextStarted());
    }

    /** The player from the folder list's row, played for a while, then its floating item. */
    private HDMXPlayerPlayer floatFromPlayer(int row, long playedMs) {
        ShadowSettings.setCanDrawOverlays(true);
        return pickFloating(playFromList(row, playedMs).get());
    }

    private ActivityController<HDMXPlayerPlayer> playFromList(int row, long playedMs) {
        HDMXPlayerVideoList list = openFirstFolder();
        clickRow(list.findViewById(R.id.rv_videoList), row, R.id.cv_row_videoList);
        ActivityController<HDMXPlayerPlayer> player = Robolectric.buildActivity(HDMXPlayerPlayer.class, nextStarted()).setup();
        idleFor(playedMs);
        return player;
    }

    private static HDMXPlayerPlayer pickFloating(HDMXPlayerPlayer player) {
        player.findViewById(R.id.img_more_player).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_others));
        idle();
        return player;
    }

    /** The floating player's service, started with the intent the player sent. */
    private ServiceController<HDMXPlayerFloatingService> startFloating() {
        ServiceController<HDMXPlayerFloatingService> service = Robolectric.buildService(HDMXPlayerFloatingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** The floating player's window among the window manager's views, or null. */
    private View floatingWindow() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.floating_player_view) != null) {
                return view;
            }
        }
        return null;
    }

    private static ue floatingPlayer(View window) {
        return ((PlayerView) window.findViewById(R.id.floating_player_view)).getPlayer();
    }

    @Test
    public void floatingItemStartsTheServiceOnTheCurrentItemAndFinishes() throws Exception {
        video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        HDMXPlayerPlayer player = floatFromPlayer(2, 5000); // row 2: b, after the separator row
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HDMXPlayerFloatingService.class.getName(), service.getComponent().getClassName());
        assertEquals(b.getPath(), service.getStringExtra("video_url"));
        assertEquals(5000, service.getLongExtra("video_duration", 0), 100);
        assertEquals(1, service.getIntExtra("v_position", -1));
        assertTrue(player.isFinishing());
    }

    @Test
    public void serviceFloatsThatItemFromThatPositionAndExpandResumesItInThePlayer() throws Exception {
        video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        floatFromPlayer(2, 5000);
        ServiceController<HDMXPlayerFloatingService> service = startFloating();
        View window = floatingWindow();
        ue floating = floatingPlayer(window);
        assertEquals(1, floating.r());
        assertTrue(floating.l());
        assertEquals(5000, floating.t(), 100);
        idleFor(4000);
        window.findViewById(R.id.img_floating_expand).performClick();
        Intent back = nextStarted();
        assertEquals("popUp", back.getStringExtra("FROM"));
        assertEquals(1, back.getIntExtra("video_position_service", -1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        HDMXPlayerPlayer player = start(HDMXPlayerPlayer.class, back);
        ResumeDialogFragment resume = (ResumeDialogFragment) player.getSupportFragmentManager().findFragmentByTag("dialog_resume");
        resume.getDialog().findViewById(R.id.tv_res_resume_dialog).performClick();
        idle();
        ue full = ((PlayerView) player.findViewById(R.id.exo_player_view)).getPlayer();
        assertEquals(1, full.r());
        assertEquals(9000, full.t(), 100);
    }

    @Test
    public void withoutTheOverlayGrantItAsksForItAndFloatsOnceGranted() throws Exception {
        video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        ActivityController<HDMXPlayerPlayer> player = playFromList(2, 3000);
        pickFloating(player.get());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        player.pause();
        ShadowSettings.setCanDrawOverlays(true);
        player.resume();
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(b.getPath(), service.getStringExtra("video_url"));
        assertEquals(3000, service.getLongExtra("video_duration", 0), 500);
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void closeStopsTheServiceAndRemovesItsWindow() throws Exception {
        video("Movies", "a.mp4", 60000);
        floatFromPlayer(0, 2000);
        ServiceController<HDMXPlayerFloatingService> service = startFloating();
        floatingWindow().findViewById(R.id.img_floating_close).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(floatingWindow());
    }

    @Test
    public void openingAVideoFromEitherListOrTheLastPlayedCardStopsTheRunningFloatingPlayer() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 60000);
        floatFromPlayer(0, 2000);
        startFloating();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, HDMXPlayerFloatingService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        HDMXPlayerVideoList list = openFirstFolder();
        RecyclerView rows = list.findViewById(R.id.rv_videoList);
        clickRow(rows, 2, R.id.img_row_more_videoList);
        sheetOption(list, "bottom_view_video_list", R.id.tv_sheetVideo_hide);
        clickPositive();
        clickRow(rows, 0, R.id.cv_row_videoList);
        assertStopped();
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        main.findViewById(R.id.rl_player).performClick();
        assertStopped();
        main.findViewById(R.id.img_tbMainPrivateFolder).performClick();
        HDMXPlayerPrivateList locked = start(HDMXPlayerPrivateList.class, nextStarted());
        clickRow(locked.findViewById(R.id.rv_PrivateVideoList), 0, R.id.cv_row_videoList);
        assertStopped();
    }

    private void assertStopped() {
        assertEquals(HDMXPlayerFloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mainScreenDeletesAnSdCardFolderThroughThePickedTreeThenThroughTheKeptGrant() throws Exception {
        File card = sdCard();
        File a = video(card, "Clips", "a.mp4", 60000);
        File b = video(card, "Trips", "b.mp4", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        RecyclerView folders = main.findViewById(R.id.rv_main);
        clickRow(folders, 0, R.id.img_row_more);
        sheetOption(main, "exampleBottomSheet", R.id.tv_sheet_delete);
        clickPositive();
        assertTrue(a.exists());
        pickSdCard(main);
        assertFalse(a.exists());
        assertTrue(b.exists());

        folders.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cv_roe_main).performLongClick();
        clickRow(folders, 1, R.id.cb_row);
        main.findViewById(R.id.img_tbMain_actionDelete).performClick();
        clickPositive();
        assertFalse(b.exists());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void cancelOnTheHintShowsFailedAndChangesNothing() throws Exception {
        File a = video(sdCard(), "Clips", "a.mp4", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        clickRow(main.findViewById(R.id.rv_main), 0, R.id.img_row_more);
        sheetOption(main, "exampleBottomSheet", R.id.tv_sheet_delete);
        clickPositive();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        idle();
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(a.exists());
        assertTrue(grants().isEmpty());
    }

    @Test
    public void folderListHidesThroughThePickedTreeAndRenamesThroughTheKeptGrant() throws Exception {
        File card = sdCard();
        File a = video(card, "Clips", "a.mp4", 60000);
        File b = video(card, "Clips", "b.mp4", 60000);
        HDMXPlayerVideoList list = openFirstFolder();
        RecyclerView rows = list.findViewById(R.id.rv_videoList);
        clickRow(rows, 0, R.id.img_row_more_videoList);
        sheetOption(list, "bottom_view_video_list", R.id.tv_sheetVideo_hide);
        clickPositive();
        pickSdCard(list);
        assertFalse(a.exists());
        assertTrue(new File(a.getParent(), ".a.mp4").exists());

        clickRow(rows, 0, R.id.img_row_more_videoList);
        sheetOption(list, "bottom_view_video_list", R.id.tv_sheetVideo_rename);
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("trip");
        clickPositive();
        idleFor(1000);
        assertFalse(b.exists());
        assertTrue(new File(b.getParent(), "trip.mp4").exists());
        assertEquals(Collections.singletonList("trip.mp4"), rowTexts(rows, R.id.tv_row_title));
    }

    @Test
    public void privateListUnlocksAnSdCardVideoThroughTheKeptGrant() throws Exception {
        File a = video(sdCard(), "Clips", "a.mp4", 60000);
        HDMXPlayerVideoList list = openFirstFolder();
        clickRow(list.findViewById(R.id.rv_videoList), 0, R.id.img_row_more_videoList);
        sheetOption(list, "bottom_view_video_list", R.id.tv_sheetVideo_hide);
        clickPositive();
        pickSdCard(list);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        main.findViewById(R.id.img_tbMainPrivateFolder).performClick();
        HDMXPlayerPrivateList locked = start(HDMXPlayerPrivateList.class, nextStarted());
        RecyclerView rows = locked.findViewById(R.id.rv_PrivateVideoList);
        assertEquals(Collections.singletonList(".a.mp4"), rowTexts(rows, R.id.tv_row_title));
        clickRow(rows, 0, R.id.img_row_more_videoList);
        sheetOption(locked, "bottom_view_video_list", R.id.tv_sheetVideo_unlock);
        clickPositive();
        assertTrue(a.exists());
        assertFalse(new File(a.getParent(), ".a.mp4").exists());
        assertTrue(rowTexts(rows, R.id.tv_row_title).isEmpty());
    }

    @Test
    public void mainScreenHidesAnSdCardFolderThroughThePickedTreeAndRenamesOneThroughTheKeptGrant() throws Exception {
        File card = sdCard();
        File a = video(card, "Clips", "a.mp4", 60000);
        video(card, "Trips", "b.mp4", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        RecyclerView folders = main.findViewById(R.id.rv_main);
        clickRow(folders, 0, R.id.img_row_more);
        sheetOption(main, "exampleBottomSheet", R.id.tv_sheet_hide);
        clickPositive();
        pickSdCard(main);
        assertTrue(new File(a.getParent(), ".a.mp4").exists());
        assertEquals(Collections.singletonList("Trips"), rowTexts(folders, R.id.tv_row_title));

        clickRow(folders, 0, R.id.img_row_more);
        sheetOption(main, "exampleBottomSheet", R.id.tv_sheet_rename);
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Holidays");
        clickPositive();
        idleFor(1000);
        assertTrue(new File(card, "Holidays/b.mp4").exists());
        assertEquals(Collections.singletonList("Holidays"), rowTexts(folders, R.id.tv_row_title));
    }
}
