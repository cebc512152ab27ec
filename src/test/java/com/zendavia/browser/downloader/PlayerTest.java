/*
 * Robolectric tests of HDMXPlayerPlayer and of the last-played card on the main screen. Most tests
 * create videos of known lengths, open a folder list and tap a row. The player is then built from
 * the intent that list started, through open(), which keeps its controller in player. Virtual time
 * is advanced with idleFor(), and the tests read the title, the position and the duration texts,
 * the resume dialog and the stored history and preferences. back() must run for the player's
 * pause, stop and destroy steps to happen, and the later resume checks rely on what the player
 * saved in those steps. Touch helpers build raw MotionEvents so that swipes and taps reach the
 * player view's gesture handling.
 */
package com.zendavia.browser.downloader;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zendavia.browser.downloader.activity.HDMXPlayerMainActivity;
import com.zendavia.browser.downloader.activity.HDMXPlayerPlayer;
import com.zendavia.browser.downloader.activity.HDMXPlayerVideoList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import unnamed.LockPrefs;
import unnamed.LockedFolder;
import unnamed.LockedFolderStore;
import unnamed.is;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's jobs (20-26) and the main screen's last-played card (4). */
public class PlayerTest extends AppTest {
    /**
     * This holds the controller of the most recently opened player only. open() replaces it, and
     * back() and the lifecycle steps in the tests act on it.
     */
    private ActivityController<HDMXPlayerPlayer> player;

    /** The player the list starts on a tap of the video's row. */
    private HDMXPlayerPlayer play(HDMXPlayerVideoList list, String video) {
        // The tap goes to the row's card, and the player is built from whatever intent the list
        // started.
        click(row(list.findViewById(R.id.rv_videoList), video).findViewById(R.id.cv_row_videoList));
        return open(nextStarted());
    }

    /** The player the private list (opened by the main screen's icon) starts on a row tap. */
    private HDMXPlayerPlayer playPrivate(HDMXPlayerMainActivity main, String video) {
        RecyclerView rows = privateList(main).findViewById(R.id.rv_PrivateVideoList);
        click(row(rows, video).findViewById(R.id.cv_row_videoList));
        return open(nextStarted());
    }

    private HDMXPlayerPlayer open(Intent intent) {
        // setup() runs create, start and resume. idle() then runs the work those callbacks posted,
        // such as the resume dialog.
        player = Robolectric.buildActivity(HDMXPlayerPlayer.class, intent).setup();
        idle();
        return player.get();
    }

    private HDMXPlayerPlayer openWith(Uri uri) {
        // A plain view intent with a video type opens the player without any list extras.
        return open(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
    }

    /** Back in the player; the host then pauses, stops and destroys it. */
    private void back() {
        // onBackPressed alone does not drive the lifecycle in Robolectric, so pause, stop and
        // destroy are run here by hand.
        player.get().onBackPressed();
        player.pause().stop().destroy();
        idle();
    }

    private static void assertNear(long expected, long actual) {
        // Positions may differ by up to 1500 ms, which allows for posted steps and rounding in the
        // virtual clock.
        assertEquals(expected, actual, 1500f);
    }

    private static View resumeDialog(HDMXPlayerPlayer p) {
        DialogFragment dialog = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("dialog_resume");
        // This returns null when no resume dialog was shown, so assertNull(resumeDialog(p)) means
        // the player did not ask.
        return dialog == null ? null : dialog.getDialog().getWindow().getDecorView();
    }

    /** Clicks the resume dialog's remember box (if asked) and then the button. */
    private static void answer(HDMXPlayerPlayer p, boolean remember, int button) {
        View dialog = resumeDialog(p);
        if (remember) {
            dialog.findViewById(R.id.cb_resume_dialog).performClick();
        }
        dialog.findViewById(button).performClick();
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and the event time are the same, and the meta state is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * to holds x, y pairs for the moves. UP is sent at the last pair, so at least one pair is
     * needed.
     */
    private static void swipe(View view, float x, float y, float... to) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 0; i < to.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, to[i], to[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, to[to.length - 2], to[to.length - 1]);
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    /** Whether the controls, top bar, orientation and screenshot buttons are all shown. */
    private static boolean controlsShown(HDMXPlayerPlayer p) {
        boolean all = true;
        // All four must be visible for the controls to count as shown. One hidden view makes the
        // result false.
        for (int id : new int[]{R.id.lv_player_control, R.id.lv_top, R.id.imb_orientation, R.id.imb_screenshot}) {
            all &= p.findViewById(id).getVisibility() == View.VISIBLE;
        }
        return all;
    }

    @Test
    public void playsFolderFromTappedVideoWithPauseNextAndPrevious() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 90000);
        video("Movies", "c.mp4", 120000);
        // Tapping b in a three-video folder makes the whole folder the play list, with a before b
        // and c after it.
        HDMXPlayerPlayer p = play(folder(start(HDMXPlayerMainActivity.class, null), "Movies"), "b.mp4");
        idleFor(3500);
        assertEquals("b", text(p, R.id.tv_title));
        // 3.5 s of play shows as "0:03" because the seconds are cut off. The seek bar's maximum is
        // the length in ms.
        assertEquals("0:03", text(p, R.id.tv_exo_position));
        assertEquals("1:30", text(p, R.id.tv_exo_duration));
        assertEquals(90000, ((SeekBar) p.findViewById(R.id.exo_progress_seek)).getMax());
        assertNear(3000, position(p));

        p.findViewById(R.id.imb_pause).performClick();
        long paused = position(p);
        idleFor(5000);
        p.findViewById(R.id.imb_play).performClick();
        idleFor(2000);
        // The 5 s spent paused must not count. After 2 s of play the position is about paused + 2
        // s, within the tolerance.
        assertNear(paused + 2500, position(p));

        p.findViewById(R.id.imb_next).performClick();
        idleFor(2000);
        assertEquals("2:00", text(p, R.id.tv_exo_duration));
        // Next moves to c, the 2:00 video, and starts it from 0, so 2 s of play gives about 2000.
        assertNear(2000, position(p));
        p.findViewById(R.id.imb_prev).performClick();
        idle();
        // b was left part-watched, so going back to it asks first.
        assertEquals("b", text(resumeDialog(p), R.id.tv_resume_title));
        answer(p, false, R.id.tv_start_resume_dialog);
        idleFor(2000);
        assertEquals("1:30", text(p, R.id.tv_exo_duration));
        assertNear(2000, position(p));
        // a was never played, so going back to it shows no prompt and it starts from 0.
        p.findViewById(R.id.imb_prev).performClick();
        idleFor(2000);
        assertEquals("1:00", text(p, R.id.tv_exo_duration));
        assertNear(2000, position(p));
        // Closed without a choice, the dialog starts the item from its beginning.
        p.findViewById(R.id.imb_next).performClick();
        idle();
        ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("dialog_resume")).getDialog().cancel();
        idleFor(2000);
        assertEquals(View.VISIBLE, p.findViewById(R.id.rl_player_root).getVisibility());
        assertEquals("1:30", text(p, R.id.tv_exo_duration));
        assertNear(2000, position(p));
    }

    @Test
    public void followsTheItemItMovesToOnItsOwnAndByNextAndPrevious() throws Exception {
        video("Trail Cams", "1 warmup.mp4", 20000);
        video("Trail Cams", "2 sprint.mp4", 30000);
        video("Trail Cams", "3 cooldown.mp4", 40000);
        video("Trail Cams", "4 stretch.mp4", 50000);
        HDMXPlayerPlayer p = play(folder(start(HDMXPlayerMainActivity.class, null), "Trail Cams"), "1 warmup.mp4");
        // warmup lasts 20 s, so at 25 s sprint has been playing for about 5 s. Sprint ends at 50
        // s, so another 30 s, which is 55 s in all, lands in cooldown.
        idleFor(25000);
        assertEquals("2 sprint", text(p, R.id.tv_title));
        idleFor(30000);
        assertEquals("3 cooldown", text(p, R.id.tv_title));
        // Home and back: the rebuilt player stays on the item it moved to.
        player.pause().stop().restart().start().resume();
        idleFor(1000);
        assertEquals("3 cooldown", text(p, R.id.tv_title));
        assertEquals("0:40", text(p, R.id.tv_exo_duration));

        p.findViewById(R.id.imb_next).performClick();
        idleFor(1000);
        assertEquals("4 stretch", text(p, R.id.tv_title));
        assertEquals("0:50", text(p, R.id.tv_exo_duration));
        p.findViewById(R.id.imb_prev).performClick();
        idle();
        // cooldown was left part-watched and asks. Choosing start plays it from the beginning.
        answer(p, false, R.id.tv_start_resume_dialog);
        idleFor(1000);
        assertEquals("3 cooldown", text(p, R.id.tv_title));
        assertEquals("0:40", text(p, R.id.tv_exo_duration));
        // sprint ran to its end, and the test expects no prompt when going back to it.
        p.findViewById(R.id.imb_prev).performClick();
        idleFor(1000);
        assertEquals("2 sprint", text(p, R.id.tv_title));
        assertEquals("0:30", text(p, R.id.tv_exo_duration));
    }

    @Test
    public void playsSearchResultAndResumesIt() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 90000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        main.findViewById(R.id.img_tbMain_OpenSearch).performClick();
        EditText search = main.findViewById(R.id.et_tbMainSearch);
        // Focus is set in the view tree and in the shadow, because the shadow reports only the
        // focus the test gives it.
        search.requestFocus();
        shadowOf(main).setCurrentFocus(search);
        search.setText("b");
        idle();
        click(row(main.findViewById(R.id.rv_search_main), "b").findViewById(R.id.cv_row_videoList));
        HDMXPlayerPlayer p = open(nextStarted());
        // Thirty seconds of play and then back leave b stored at about 30000 ms.
        idleFor(30000);
        assertEquals("b", text(p, R.id.tv_title));
        assertEquals("1:30", text(p, R.id.tv_exo_duration));
        back();

        click(row(main.findViewById(R.id.rv_search_main), "b").findViewById(R.id.cv_row_videoList));
        p = open(nextStarted());
        answer(p, false, R.id.tv_res_resume_dialog);
        idleFor(1000);
        // Resuming from about 30000 and playing 1 s more gives about 31000.
        assertNear(31000, position(p));
    }

    @Test
    public void playsOpenWithFileAndContentUris() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        File c = video("Clips", "c.mkv", 120000);
        HDMXPlayerPlayer p = openWith(Uri.fromFile(a));
        idleFor(2000);
        assertEquals("a", text(p, R.id.tv_title));
        assertEquals("1:00", text(p, R.id.tv_exo_duration));
        assertNear(2000, position(p));

        // The MediaStore row is found by its file path, and its id builds the content URI the
        // player must turn back into the file.
        Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{c.getPath()}, null);
        assertTrue(row.moveToFirst());
        p = openWith(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getLong(0)));
        idleFor(2000);
        assertEquals("c", text(p, R.id.tv_title));
        assertEquals("2:00", text(p, R.id.tv_exo_duration));
    }

    @Test
    public void playsPrivateListVideoUnderItsNameAndResumesIt() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 90000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        HDMXPlayerVideoList list = folder(main, "Movies");
        // The video-list sheet hides a.mp4 into the private list.
        click(row(list.findViewById(R.id.rv_videoList), "a.mp4").findViewById(R.id.img_row_more_videoList));
        sheetOption(list, "bottom_view_video_list", R.id.tv_sheetVideo_hide);
        ok();
        video("Movies", ".a.mp4", 60000);

        HDMXPlayerPlayer p = playPrivate(main, ".a.mp4");
        idleFor(30000);
        // The player shows the hidden file as "a", with no leading dot and no extension.
        assertEquals("a", text(p, R.id.tv_title));
        back();
        p = playPrivate(main, ".a.mp4");
        assertEquals("a", text(resumeDialog(p), R.id.tv_resume_title));
        answer(p, false, R.id.tv_res_resume_dialog);
        idleFor(1000);
        assertNear(31000, position(p));
    }

    @Test
    public void savesHistoryAndResumeIsAskedThenRemembered() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 90000);
        HDMXPlayerVideoList list = folder(start(HDMXPlayerMainActivity.class, null), "Movies");
        HDMXPlayerPlayer p = play(list, "b.mp4");
        // Back after 45 s of the 90 s video stores about 45000 ms. That is 50 %, inside the ±1
        // that the assert allows around 49.
        idleFor(45000);
        back();
        // Closed, the player no longer listens to the accelerometer.
        assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
        LockedFolder saved = new LockedFolderStore(app).getAll().get(0);
        assertTrue(saved.getPath().endsWith("/Movies/b.mp4"));
        assertNear(45000, saved.getPosition());
        assertEquals(49, saved.getPercent(), 1);

        p = play(list, "b.mp4");
        assertEquals("b", text(resumeDialog(p), R.id.tv_resume_title));
        // Ticking remember and choosing resume stores "resume" as the mode, so the next open skips
        // the dialog.
        answer(p, true, R.id.tv_res_resume_dialog);
        assertEquals("resume", new LockPrefs(app).getResumeMode());
        idleFor(1000);
        assertEquals("b", text(p, R.id.tv_title));
        // The stored 45000 plus 1 s of play gives about 46000. Back then stores that value, which
        // gives about 47000 after the next 1 s.
        assertNear(46000, position(p));
        back();

        p = play(list, "b.mp4");
        assertNull(resumeDialog(p));
        idleFor(1000);
        assertNear(47000, position(p));
    }

    @Test
    public void startOverBeginsAtZeroAndIsRemembered() throws Exception {
        video("Movies", "a.mp4", 60000);
        HDMXPlayerVideoList list = folder(start(HDMXPlayerMainActivity.class, null), "Movies");
        play(list, "a.mp4");
        idleFor(20000);
        back();

        HDMXPlayerPlayer p = play(list, "a.mp4");
        // Choosing start with remember stores "start", so both this open and the next one begin at
        // 0 and reach about 1000 after 1 s.
        answer(p, true, R.id.tv_start_resume_dialog);
        assertEquals("start", new LockPrefs(app).getResumeMode());
        idleFor(1000);
        assertNear(1000, position(p));
        idleFor(20000);
        back();

        p = play(list, "a.mp4");
        assertNull(resumeDialog(p));
        idleFor(1000);
        assertNear(1000, position(p));
    }

    @Test
    public void lastPlayedCardShowsTheVideoAndRelaunchResumesTheList() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 90000);
        // The main screen is kept as a controller so that it can be paused while the player runs
        // and resumed afterwards to refresh the card.
        ActivityController<HDMXPlayerMainActivity> screen = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup();
        idle();
        HDMXPlayerMainActivity main = screen.get();
        HDMXPlayerPlayer p = play(folder(main, "Movies"), "b.mp4");
        screen.pause().stop();
        idleFor(20000);
        // The position and duration texts are read before back() closes the player. The card must
        // show them joined by "/".
        String shown = text(p, R.id.tv_exo_position) + "/" + text(p, R.id.tv_exo_duration);
        back();
        screen.restart().start().resume();
        idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_player).getVisibility());
        assertEquals("b", text(main, R.id.tv_videoTitle_main));
        assertEquals(shown, text(main, R.id.tv_duration_main));
        main.findViewById(R.id.rl_player).performClick();
        Intent relaunch = nextStarted();
        // The relaunch intent has no extras, so the player has to rebuild what it plays from what
        // it stored itself.
        assertNull(relaunch.getExtras());
        p = open(relaunch);
        answer(p, false, R.id.tv_res_resume_dialog);
        idleFor(1000);
        assertEquals("b", text(p, R.id.tv_title));
        assertNear(20000, position(p));
        // Previous reaches a, the 1:00 video, which shows that the relaunch restored the whole
        // folder list and not only b.
        p.findViewById(R.id.imb_prev).performClick();
        idleFor(1000);
        assertEquals("1:00", text(p, R.id.tv_exo_duration));
    }

    @Test
    public void endOfListFinishesAndWithoutAutoPlayTheNextItemFinishes() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 90000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        HDMXPlayerVideoList list = folder(main, "Movies");
        HDMXPlayerPlayer p = play(list, "a.mp4");
        // a ends at 60 s, so at 62 s the player has moved on to b, 1:30, instead of finishing.
        idleFor(62000);
        assertFalse(p.isFinishing());
        assertEquals("1:30", text(p, R.id.tv_exo_duration));
        // The move on is reported as the next file opening: the player now keeps b as the last video.
        assertTrue(new LockPrefs(app).getLastVideoPath().endsWith("/b.mp4"));
        // b is the last item, so when it ends after 90 s more there is nothing left and the player
        // finishes.
        idleFor(90000);
        assertTrue(p.isFinishing());
        player.pause().stop().destroy();

        menuItem(main.findViewById(R.id.img_toolbar_main), R.id.action_main_settings);
        // The click turns auto-play off, since with it on the player went on to b above.
        main.findViewById(R.id.cb_settings_autoplay).performClick();
        p = play(list, "a.mp4");
        // Without auto-play the player finishes when a ends: it is still open at 59 s and
        // finishing at 61 s.
        idleFor(59000);
        assertFalse(p.isFinishing());
        idleFor(2000);
        assertTrue(p.isFinishing());
    }

    @Test
    public void swipesSetBrightnessVolumeAndSeek() throws Exception {
        video("Movies", "a.mp4", 60000);
        // The swipes below start from a brightness of 100 of 255 and a music volume of 5.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        HDMXPlayerVideoList list = folder(start(HDMXPlayerMainActivity.class, null), "Movies");
        HDMXPlayerPlayer p = play(list, "a.mp4");
        idleFor(3000);
        View view = p.findViewById(R.id.exo_player_view);
        // Swipe distances are tenths of the screen height, so the expected steps do not depend on
        // the display size.
        float height = p.getResources().getDisplayMetrics().heightPixels;

        // Up by a tenth of the height on the left: +0.3 of the range (76 of 255) over 100.
        swipe(view, 80, 300, 80, 290, 80, 300 - height / 10);
        assertEquals(176 / 255f, p.getWindow().getAttributes().screenBrightness, 0.005f);
        // The same on the right: +0.3 of 15 steps.
        swipe(view, 240, 300, 240, 290, 240, 300 - height / 10);
        // The volume is 5 + 0.3 × 15 = 9.5, and it lands on 9.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Playback is paused first, so the seek result below is not shifted by the clock.
        p.findViewById(R.id.imb_pause).performClick();
        // Right by 10 px and then ten times by 200 px: each move seeks on by its offset, in ms.
        float[] moves = new float[22];
        moves[0] = 60;
        moves[1] = 200;
        for (int i = 2; i < moves.length; i += 2) {
            moves[i] = 250;
            moves[i + 1] = 200;
        }
        swipe(view, 50, 200, moves);
        // The offsets are measured from the down point at x 50: 10 px first and then 200 px ten
        // times. So about 3000 + 10 + 2000 = 5010 ms, which shows as 0:05.
        assertEquals("0:05 / 1:00", text(p, R.id.tv_info_1));
        p.findViewById(R.id.imb_play).performClick();
        idleFor(1000);
        // About 5010 ms plus 1 s of play gives about 6000.
        assertNear(6000, position(p));
        back();

        p = play(list, "a.mp4");
        // The brightness set by the swipe is used again by the next player, so it is kept beyond
        // one player instance.
        assertEquals(176 / 255f, p.getWindow().getAttributes().screenBrightness, 0.005f);
    }

    @Test
    public void tapsToggleControlsLockHidesThemAndScaleModesCycle() throws Exception {
        video("Movies", "a.mp4", 60000);
        HDMXPlayerPlayer p = play(folder(start(HDMXPlayerMainActivity.class, null), "Movies"), "a.mp4");
        View view = p.findViewById(R.id.exo_player_view);
        assertTrue(controlsShown(p));
        // A tap hides the controls that are shown at start, and another tap shows them again.
        tap(view);
        assertFalse(controlsShown(p));
        idleFor(500);
        tap(view);
        assertTrue(controlsShown(p));
        // Left alone for 4 s, the shown controls hide by themselves.
        idleFor(4000);
        assertFalse(controlsShown(p));
        tap(view);
        assertTrue(controlsShown(p));

        p.findViewById(R.id.btn_lock).performClick();
        assertEquals(View.GONE, p.findViewById(R.id.lv_player_control).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_unlock).getVisibility());
        // While locked, a tap does not bring the controls back. Only the unlock button does.
        tap(view);
        assertEquals(View.GONE, p.findViewById(R.id.lv_player_control).getVisibility());
        p.findViewById(R.id.btn_unlock).performClick();
        assertTrue(controlsShown(p));
        assertEquals(View.GONE, p.findViewById(R.id.btn_unlock).getVisibility());

        // Five clicks go through fill, crop, stretch and FIT and end on fill again. Each click
        // shows the mode's label.
        for (int text : new int[]{R.string.scale_fill, R.string.scale_crop, R.string.scale_stretch, R.string.scale_FIT, R.string.scale_fill}) {
            p.findViewById(R.id.imb_full).performClick();
            assertEquals(p.getString(text), text(p, R.id.tv_player_screenScale));
            assertEquals(View.VISIBLE, p.findViewById(R.id.tv_player_screenScale).getVisibility());
        }
        // The label hides again within a second of the last click.
        idleFor(1000);
        assertEquals(View.GONE, p.findViewById(R.id.tv_player_screenScale).getVisibility());
    }

    @Test
    public void screenshotSavesTheFrameAsJpegAndShowsItForTwoSeconds() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        // With no network, pausing shows no ad dialog. This keeps the latest dialog the screenshot
        // preview.
        network(false);
        // The shutter sound resource is given media info so that the shadow media player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ss_sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        HDMXPlayerPlayer p = play(folder(start(HDMXPlayerMainActivity.class, null), "Movies"), "a.mp4");
        idleFor(3000);
        p.findViewById(R.id.imb_pause).performClick();
        SeekBar bar = p.findViewById(R.id.exo_progress_seek);
        // A tap at the middle of the seek bar seeks there. The frame is registered at that
        // progress × 1000, because the frame time is in microseconds and the progress is in ms.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5);
        Bitmap frame = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(a.getPath()), bar.getProgress() * 1000L, frame);

        p.findViewById(R.id.imb_screenshot).performClick();
        idle();
        File[] shots = new File(Environment.getExternalStorageDirectory(), p.getString(R.string.app_name)).listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(shots[0].toPath());
        // A JPEG file begins with the bytes ff d8.
        assertEquals("ffd8", String.format("%02x%02x", jpeg[0], jpeg[1]));
        Bitmap saved = BitmapFactory.decodeFile(shots[0].getPath());
        // The file keeps the frame's own 16 × 8 size, so the grabbed frame is saved unscaled.
        assertEquals("16x8", saved.getWidth() + "x" + saved.getHeight());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(16, ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.di_ss)).getDrawable()).getBitmap().getWidth());
        // The preview is still open at 1.9 s and closed by 2.1 s.
        idleFor(1900);
        assertTrue(shown.isShowing());
        idleFor(200);
        assertFalse(shown.isShowing());
    }

    @Test
    public void menuSharesTheVideoAndOpensTheEqualizerOnTheSession() throws Exception {
        video("Movies", "a.mp4", 60000);
        HDMXPlayerPlayer p = play(folder(start(HDMXPlayerMainActivity.class, null), "Movies"), "a.mp4");
        menuItem(p.findViewById(R.id.img_more_player), R.id.action_share);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The video is shared through a content URI whose authority is the package name, not as a
        // file URI.
        assertEquals("content", stream.getScheme());
        assertEquals(app.getPackageName(), stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Movies/a.mp4"));

        menuItem(p.findViewById(R.id.img_more_player), R.id.action_audio);
        // The fragment opened from the menu is attached inside rl_player_root and receives a
        // nonzero session_id argument.
        Fragment equalizer = p.getSupportFragmentManager().findFragmentById(R.id.rl_player_root);
        assertTrue(equalizer instanceof is);
        assertNotEquals(0, equalizer.getArguments().getInt("session_id"));
        assertEquals(p.findViewById(R.id.rl_player_root), equalizer.getView().getParent());
        // Back first removes that fragment and leaves the player running.
        p.onBackPressed();
        idle();
        assertNull(p.getSupportFragmentManager().findFragmentById(R.id.rl_player_root));
        assertFalse(p.isFinishing());
    }

    @Test
    public void pauseShowsTheLoadedAdOnlyWithANetworkAndCloseRemovesIt() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        network(true);
        HDMXPlayerPlayer p = openWith(Uri.fromFile(a));
        // Two rounds check that the ad dialog comes back on each pause after it has been closed,
        // and that close hides it.
        for (int round = 0; round < 2; round++) {
            p.findViewById(R.id.imb_pause).performClick();
            Dialog ad = ShadowDialog.getLatestDialog();
            assertTrue(ad.isShowing());
            assertEquals(1, ((ViewGroup) ad.findViewById(R.id.banner_container)).getChildCount());
            ad.findViewById(R.id.close_ads).performClick();
            assertFalse(ad.isShowing());
            p.findViewById(R.id.imb_play).performClick();
        }
        back();

        network(false);
        p = openWith(Uri.fromFile(a));
        Dialog before = ShadowDialog.getLatestDialog();
        p.findViewById(R.id.imb_pause).performClick();
        // Without a network the latest dialog is unchanged, so pausing opened no dialog.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreadableFileShowsTheErrorAndOkFinishes() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        // The metadata retriever throws for this path, so the player cannot read the file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(a.getPath()), new IllegalArgumentException("unreadable"));
        HDMXPlayerPlayer p = openWith(Uri.fromFile(a));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Can't play this video", text(error.getWindow().getDecorView(), android.R.id.message));
        assertFalse(p.isFinishing());
        // Only the positive button finishes the player. The error dialog is dismissed as well.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(p.isFinishing());
        assertFalse(error.isShowing());
    }
}
