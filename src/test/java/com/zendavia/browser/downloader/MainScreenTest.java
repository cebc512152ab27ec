/*
 * Robolectric tests of the main folder screen. Each test creates video files through the shared
 * video(folder, name, lengthMs) helper and starts HDMXPlayerMainActivity. It then drives views by
 * id and checks the folder rows, the intents the screen starts, the files left on disk and the
 * values stored in preferences. The private helpers at the end answer the screen's permission
 * request, bind the fixed port 8089 with retries, poll the stored registration flag, tick folder
 * check boxes in select mode and run bottom-sheet actions. The registration test binds port 8089
 * twice in a row, so the first server must stop before the second can bind.
 */
package com.zendavia.browser.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zendavia.browser.downloader.activity.HDMXPlayerMainActivity;
import com.zendavia.browser.downloader.activity.HDMXPlayerPlayer;
import com.zendavia.browser.downloader.activity.HDMXPlayerPrivateList;
import com.zendavia.browser.downloader.activity.HDMXPlayerVideoList;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import registration.RegistrationServer;
import unnamed.LockPrefs;
import unnamed.LockedFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    @Test
    public void listsFoldersWithTheirCounts() throws Exception {
        // The two folders come back sorted by name, with Clips before Movies. The info column
        // shows how many videos each folder holds, so Movies with a.mp4 and b.mp4 reads "2".
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 60000);
        video("Clips", "c.mkv", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        RecyclerView folders = main.findViewById(R.id.rv_main);
        assertEquals(Arrays.asList("Clips", "Movies"), rowTexts(folders, R.id.tv_row_title));
        assertEquals(Arrays.asList("1", "2"), rowTexts(folders, R.id.tv_row_info));
    }

    @Test
    public void asksForStorageAndSetsUpOnceGrantedAfterARefusal() throws Exception {
        video("Movies", "a.mp4", 60000);
        // Both storage permissions are denied before the screen starts, so its first launch has to
        // ask for them instead of loading folders.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        // The rationale flags are set after start but before the answer, so they are in place when
        // the refusal is handled. That is the path that offers the snackbar action clicked below.
        for (String permission : storage) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answerPermissionRequest(main, storage, PackageManager.PERMISSION_DENIED);
        RecyclerView folders = main.findViewById(R.id.rv_main);
        // After a refusal nothing has been loaded, so the folder list has no adapter yet.
        assertNull(folders.getAdapter());

        // The snackbar action sends a second request. The shadow grants the permissions before
        // that request is answered, so a permission check made while the grant is handled agrees
        // with the answer.
        click(main.findViewById(R.id.snackbar_action));
        shadowOf(app).grantPermissions(storage);
        answerPermissionRequest(main, storage, PackageManager.PERMISSION_GRANTED);
        assertEquals(Collections.singletonList("Movies"), rowTexts(folders, R.id.tv_row_title));
    }

    @Test
    public void noVideoShowsTheNoVideoText() {
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_main_noVideo).getVisibility());
    }

    @Test
    public void registrationStoresTheFlagOnlyOnASuccessReply() throws Exception {
        // The latch proves the failing server was really called. Without it, a flag still at 0
        // could mean that no request was sent at all.
        CountDownLatch answered = new CountDownLatch(1);
        HttpServer failing = on8089(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0));
        failing.createContext("/register", exchange -> {
            // The reply has status 200 but a body whose string element is "failure". Only the body
            // separates this case from success.
            byte[] reply = "<?xml version=\"1.0\"?><string>failure</string>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
            answered.countDown();
        });
        failing.start();
        try {
            start(HDMXPlayerMainActivity.class, null);
            assertTrue(answered.await(10, TimeUnit.SECONDS));
            // This waits the full 2 s for a flag of 1 that should never come, so a late write of
            // the flag would still be seen before the assert.
            awaitFlag(1);
            assertEquals(0, registeredFlag());
        } finally {
            // A delay of 0 frees port 8089 at once, so the RegistrationServer below can bind it.
            failing.stop(0);
        }

        RegistrationServer server = on8089(() -> RegistrationServer.start(8089));
        try {
            start(HDMXPlayerMainActivity.class, null);
            awaitFlag(1);
            // The server must have recorded this package, and the app must have stored 1, which
            // shows that only the success reply sets the flag.
            assertTrue(server.isRegistered(app.getPackageName()));
            assertEquals(1, registeredFlag());
        } finally {
            server.stop();
        }
    }

    @Test
    public void updateDialogOnlyWhenTheStoreVersionDiffers() throws Exception {
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        // VersionChecker is reached by reflection. Its constructor takes the activity as its first
        // parameter, as an inner class's constructor does, so each instance is bound to this
        // screen.
        Class<?> checkerType = Class.forName(HDMXPlayerMainActivity.class.getName() + "$VersionChecker");
        Constructor<?> make = checkerType.getDeclaredConstructor(HDMXPlayerMainActivity.class);
        make.setAccessible(true);
        Method show = checkerType.getDeclaredMethod("showUpdateDialog", String.class);
        show.setAccessible(true);

        // The test expects no dialog for "1.7" and an update dialog for "1.8". idle() runs any
        // show that was posted before the check.
        show.invoke(make.newInstance(main), "1.7");
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        show.invoke(make.newInstance(main), "1.8");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update Is Available", text(dialog.getWindow().getDecorView(), R.id.alertTitle));
    }

    @Test
    public void searchListsMatchingTitlesOpensThePlayerAndCloses() throws Exception {
        File holiday = video("Movies", "Holiday.mp4", 60000);
        video("Clips", "old holiday.mkv", 60000);
        video("Clips", "work.mp4", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        click(main.findViewById(R.id.img_tbMain_OpenSearch));
        EditText field = main.findViewById(R.id.et_tbMainSearch);
        // Robolectric's getCurrentFocus reports only what the test sets: the view tree's focus.
        shadowOf(main).setCurrentFocus(main.getWindow().getDecorView().findFocus());
        // The upper-case query finds both "Holiday" and "old holiday" but not "work", so matching
        // ignores case.
        field.setText("HOLIDAY");
        idle();
        RecyclerView results = main.findViewById(R.id.rv_search_main);
        RecyclerView folders = main.findViewById(R.id.rv_main);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, folders.getVisibility());
        List<String> titles = rowTexts(results, R.id.tv_row_title);
        // The expected order is not plain title order. The click below therefore finds the row by
        // its index in this list.
        assertEquals(Arrays.asList("old holiday", "Holiday"), titles);

        // This relies on rowTexts reading the children in adapter order, so the same index picks
        // the same child view.
        click(results.getChildAt(titles.indexOf("Holiday")));
        Intent play = nextStarted();
        assertEquals(HDMXPlayerPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("main_search", play.getStringExtra("FROM"));
        // The player receives the file path, not a MediaStore id, under the search-only extra key.
        assertEquals(holiday.getPath(), play.getStringExtra("video_url_search"));
        HDMXPlayerPlayer player = start(HDMXPlayerPlayer.class, play);
        assertEquals("Holiday", text(player, R.id.tv_title));

        // The back arrow closes search, hides the results and shows the full folder list again.
        click(main.findViewById(R.id.img_tbMainSearch_back));
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, folders.getVisibility());
        assertEquals(Arrays.asList("Clips", "Movies"), rowTexts(folders, R.id.tv_row_title));
    }

    @Test
    public void folderTapOpensItsVideoList() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Clips", "c.mkv", 60000);
        video("Clips", "d.mp4", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        // The click goes to the card inside the row, which is the view that opens the folder.
        click(row(main.findViewById(R.id.rv_main), "Clips").findViewById(R.id.cv_roe_main));
        Intent open = nextStarted();
        assertEquals(HDMXPlayerVideoList.class.getName(), open.getComponent().getClassName());
        assertEquals("main_page", open.getStringExtra("FROM"));
        assertEquals("Clips", open.getStringExtra("mName"));
        HDMXPlayerVideoList list = start(HDMXPlayerVideoList.class, open);
        // The video list shows file names with their extensions, unlike the player title, which
        // drops them.
        assertEquals(Arrays.asList("c.mkv", "d.mp4"), rowTexts(list.findViewById(R.id.rv_videoList), R.id.tv_row_title));
    }

    @Test
    public void folderSheetHidesTheFolderIntoThePrivateList() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        video("Clips", "c.mkv", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        sheetAction(main, "Movies", R.id.tv_sheet_hide);
        ok();

        // Hiding renames each file to a leading-dot name in the same directory and leaves no copy
        // under the old name.
        File hiddenA = new File(a.getParent(), ".a.mp4"), hiddenB = new File(b.getParent(), ".b.mp4");
        assertTrue(hiddenA.exists() && hiddenB.exists() && !a.exists() && !b.exists());
        assertEquals(Collections.singletonList("Clips"), rowTexts(main.findViewById(R.id.rv_main), R.id.tv_row_title));
        List<String> locked = new ArrayList<>();
        for (LockedFolder folder : new LockPrefs(app).getLockedFolders()) {
            locked.add(folder.getPath());
        }
        // Each hidden file gets one locked entry holding its new path, in the same order as the
        // files: a before b.
        assertEquals(Arrays.asList(hiddenA.getPath(), hiddenB.getPath()), locked);

        HDMXPlayerPrivateList privateList = privateList(main);
        assertEquals(app.getString(R.string.private_video), text(privateList, R.id.tv_toolbar));
        assertEquals(Arrays.asList(".a.mp4", ".b.mp4"), rowTexts(privateList.findViewById(R.id.rv_PrivateVideoList), R.id.tv_row_title));
    }

    @Test
    public void folderSheetRenamesTheFolder() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        video("Clips", "c.mkv", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        sheetAction(main, "Movies", R.id.tv_sheet_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's custom container holds the EditText as its first child, filled with
        // the current folder name.
        EditText name = (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        assertEquals("Movies", name.getText().toString());
        name.setText("Trips");
        ok();
        // The new name is checked only after a second of idle time has passed.
        idleFor(1000);
        // The folder is renamed where it stands: Trips is created beside Movies, under the same
        // parent directory.
        assertTrue(new File(a.getParentFile().getParent(), "Trips/a.mp4").exists());
        assertEquals(Arrays.asList("Clips", "Trips"), rowTexts(main.findViewById(R.id.rv_main), R.id.tv_row_title));
    }

    @Test
    public void folderSheetDeletesTheFolderVideos() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        File c = video("Clips", "c.mkv", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        sheetAction(main, "Movies", R.id.tv_sheet_delete);
        ok();
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());
        assertEquals(Collections.singletonList("Clips"), rowTexts(main.findViewById(R.id.rv_main), R.id.tv_row_title));
    }

    @Test
    public void longPressSelectsFoldersCountsAndDeletesThem() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        File c = video("Clips", "c.mkv", 60000);
        File d = video("Docs", "d.mp4", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        // A long press on a card enters select mode, which shows the action bar and the check
        // boxes.
        row(main.findViewById(R.id.rv_main), "Clips").findViewById(R.id.cv_roe_main).performLongClick();
        idle();
        TextView count = main.findViewById(R.id.tv_tbMainSelected);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_tbMain_actionMode).getVisibility());
        check(main, "Clips");
        check(main, "Movies");
        // The count text has two spaces between the number and "items".
        assertEquals("2  items selected", count.getText().toString());
        // Ticking Docs twice unchecks it again, so the count goes back to 2 and Docs is kept by
        // the delete.
        check(main, "Docs");
        check(main, "Docs");
        assertEquals("2  items selected", count.getText().toString());

        click(main.findViewById(R.id.img_tbMain_actionDelete));
        ok();
        assertFalse(c.exists() || a.exists());
        assertTrue(d.exists());
        assertEquals(Collections.singletonList("Docs"), rowTexts(main.findViewById(R.id.rv_main), R.id.tv_row_title));
        // Deleting also leaves select mode, so the action bar is hidden afterwards.
        assertEquals(View.GONE, main.findViewById(R.id.rl_tbMain_actionMode).getVisibility());
    }

    @Test
    public void checksStayOnTheirFoldersWhenTheListScrolls() throws Exception {
        // Fourteen folders make the list taller than the 300 px laid out below, so scrolling
        // recycles row views.
        File first = video("Folder 01", "a.mp4", 60000);
        File second = video("Folder 02", "a.mp4", 60000);
        for (int i = 3; i <= 14; i++) {
            video(String.format("Folder %02d", i), "a.mp4", 60000);
        }
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        RecyclerView folders = main.findViewById(R.id.rv_main);
        row(folders, "Folder 01").findViewById(R.id.cv_roe_main).performLongClick();
        idle();
        check(main, "Folder 01");
        check(main, "Folder 02");
        // Measuring and laying out by hand gives the list a real size. Scrolling 5000 px down and
        // back then rebinds the top rows from recycled views, so the checks must come from stored
        // state.
        folders.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        folders.layout(0, 0, 480, 300);
        folders.scrollBy(0, 5000);
        folders.scrollBy(0, -5000);
        assertTrue(((CheckBox) row(folders, "Folder 01").findViewById(R.id.cb_row)).isChecked());
        assertTrue(((CheckBox) row(folders, "Folder 02").findViewById(R.id.cb_row)).isChecked());
        // Unchecking Folder 02 leaves only Folder 01 selected, so only the first folder's file is
        // deleted.
        check(main, "Folder 02");
        assertEquals("1  items selected", text(main, R.id.tv_tbMainSelected));
        click(main.findViewById(R.id.img_tbMain_actionDelete));
        ok();
        assertFalse(first.exists());
        assertTrue(second.exists());
    }

    @Test
    public void menuSelectHidesTheCheckedFolders() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        File c = video("Clips", "c.mkv", 60000);
        File d = video("Docs", "d.mp4", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        // The toolbar menu's action_main_ item enters select mode without a long press.
        menuItem(main.findViewById(R.id.img_toolbar_main), R.id.action_main_);
        check(main, "Clips");
        check(main, "Movies");
        assertEquals("2  items selected", text(main, R.id.tv_tbMainSelected));

        click(main.findViewById(R.id.img_tbMain_hideMultiple));
        ok();
        assertTrue(new File(c.getParent(), ".c.mkv").exists() && new File(a.getParent(), ".a.mp4").exists());
        assertTrue(d.exists());
        // One locked entry is made per hidden file, here c.mkv and a.mp4.
        assertEquals(2, new LockPrefs(app).getLockedFolders().size());
        assertEquals(Collections.singletonList("Docs"), rowTexts(main.findViewById(R.id.rv_main), R.id.tv_row_title));
    }

    /** Answers the activity's pending permission request as the host's dialog does. */
    private static void answerPermissionRequest(HDMXPlayerMainActivity main, String[] expected, int answer) {
        // The request shows up as a started-for-result intent that carries the permission names.
        // Its order must match the order in which the test asked.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(expected), Arrays.asList(asked));
        // Every permission gets the same answer, so the screen sees all of them granted or all
        // refused.
        int[] answers = new int[asked.length];
        Arrays.fill(answers, answer);
        // Feeding the result back delivers it as if the system dialog had closed. idle() then runs
        // the screen's handling of it.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers));
        idle();
    }

    /** Binds port 8089, waiting while another run holds it. */
    private static <T> T on8089(Callable<T> bind) throws Exception {
        // The bind is tried up to 151 times, 200 ms apart, which is about 30 s before the
        // BindException is passed on.
        for (int i = 0; ; i++) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (i == 150) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Lets the Volley reply arrive and be delivered, for up to 2 s or until the flag is set. */
    private void awaitFlag(int flag) throws InterruptedException {
        // There are at most 40 rounds of 50 ms, which is 2 s. The sleep lets the network thread
        // finish, and idle() runs the reply callback on the main looper.
        for (int i = 0; i < 40 && registeredFlag() != flag; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private int registeredFlag() {
        // The flag is read from the "MyGallery" preferences and counts as 0 when it has never been
        // written.
        return app.getSharedPreferences("MyGallery", 0).getInt("isadd_indownload", 0);
    }

    /**
     * The check box must be visible, which means select mode is on, before the click toggles it.
     */
    private static void check(HDMXPlayerMainActivity main, String folder) {
        View box = row(main.findViewById(R.id.rv_main), folder).findViewById(R.id.cb_row);
        assertEquals(View.VISIBLE, box.getVisibility());
        click(box);
    }

    private static void sheetAction(HDMXPlayerMainActivity main, String folder, int option) {
        // The row's more icon opens the folder bottom sheet. The option is then picked in the
        // sheet that has this tag.
        click(row(main.findViewById(R.id.rv_main), folder).findViewById(R.id.img_row_more));
        sheetOption(main, "exampleBottomSheet", option);
    }
}
