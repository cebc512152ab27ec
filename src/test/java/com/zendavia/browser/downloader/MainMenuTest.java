/*
 * Robolectric tests of the main screen: the toolbar menu's store, share and privacy-policy items,
 * the settings fragment, the rate prompt raised by back, and pull-to-refresh. Each test starts the
 * main activity after creating Movies/a.mp4. Menu items are clicked through the toolbar view, and
 * dialog buttons are found by their text. Assertions check the intents started, LockPrefs values
 * and the "MyPref" rate key, dialogs, finishing state and the folder rows.
 */
package com.zendavia.browser.downloader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zendavia.browser.downloader.activity.HDMXPlayerMainActivity;
import com.zendavia.browser.downloader.activity.PrivacyPolicyActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import unnamed.AppConstants;
import unnamed.LockPrefs;
import unnamed.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainMenuTest extends AppTest {
    /**
     * The package name appears in the store URIs and in the shared text.
     */
    private static final String PACKAGE = "com.zendavia.browser.downloader";

    private HDMXPlayerMainActivity startMain() throws Exception {
        video("Movies", "a.mp4", 60000);
        return start(HDMXPlayerMainActivity.class, null);
    }

    /** Clicks the toolbar menu's item with that id. */
    private static void menu(HDMXPlayerMainActivity main, int itemId) {
        menuItem(main.findViewById(R.id.img_toolbar_main), itemId);
    }

    private static Fragment shown(HDMXPlayerMainActivity main) {
        // Returns null when no fragment is in the main container, which the back test relies on.
        return main.getSupportFragmentManager().findFragmentById(R.id.rl_container_main);
    }

    private static boolean checked(Fragment settings, int id) {
        return ((CompoundButton) settings.getView().findViewById(id)).isChecked();
    }

    private static void clickInLatestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Fails early if the latest dialog is not showing, then clicks the view whose text exactly
        // matches.
        click(find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())));
    }

    @Test
    public void menuStorePagesAndShareSendTheirIntents() throws Exception {
        HDMXPlayerMainActivity main = startMain();
        menu(main, R.id.more_apps);
        Intent moreApps = nextStarted();
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        // The more-apps item opens the store's developer page for AppConstants.DEVELOPER_ID, while
        // rate opens the market URI for this package.
        assertEquals("https://play.google.com/store/apps/developer?id=" + AppConstants.DEVELOPER_ID, moreApps.getDataString());
        menu(main, R.id.rate);
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + PACKAGE, rate.getDataString());
        menu(main, R.id.share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The share text is only required to contain the store path for this package.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + PACKAGE));
    }

    @Test
    public void privacyPolicyOpensOnlyWithANetwork() throws Exception {
        HDMXPlayerMainActivity main = startMain();
        // Without a network, the item starts nothing and only shows the toast.
        network(false);
        menu(main, R.id.privacy_policy);
        assertNull(nextStarted());
        assertEquals("No Internet Connection..", ShadowToast.getTextOfLatestToast());
        network(true);
        menu(main, R.id.privacy_policy);
        Intent policy = nextStarted();
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        // With a network, the policy activity starts and does not finish on its own.
        assertFalse(start(PrivacyPolicyActivity.class, policy).isFinishing());
    }

    @Test
    public void settingsChangeThePrefsAndShowThemWhenReopenedAndBackPopsThemFirst() throws Exception {
        HDMXPlayerMainActivity main = startMain();
        menu(main, R.id.action_main_settings);
        Fragment settings = shown(main);
        assertTrue(settings instanceof SettingsFragment);
        // The settings are pushed on the back stack, so the first back press pops them rather than
        // raising the rate prompt.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        // Defaults are: ask on resume, autoplay on, and orientation following the video.
        assertTrue(checked(settings, R.id.rb_resume_ask) && checked(settings, R.id.cb_settings_autoplay)
                && checked(settings, R.id.rb_orientation_video));
        settings.getView().findViewById(R.id.rb_resume_start).performClick();
        settings.getView().findViewById(R.id.cb_settings_autoplay).performClick();
        settings.getView().findViewById(R.id.rb_orientation_landscape).performClick();
        LockPrefs prefs = new LockPrefs(app);
        // Each click is saved at once as a string or boolean, with no confirm step.
        assertEquals("start", prefs.getResumeMode());
        assertFalse(prefs.isAutoPlayNext());
        assertEquals("landscape", prefs.getOrientationSetting());

        main.onBackPressed();
        idle();
        assertNull(shown(main));
        // Popping settings shows no dialog and does not finish the activity.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(main.isFinishing());

        menu(main, R.id.action_main_settings);
        settings = shown(main);
        // The reopened fragment reads the saved values back into its buttons.
        assertTrue(checked(settings, R.id.rb_resume_start) && !checked(settings, R.id.cb_settings_autoplay)
                && checked(settings, R.id.rb_orientation_landscape));
        settings.getView().findViewById(R.id.rb_resume_resume).performClick();
        settings.getView().findViewById(R.id.rb_orientation_auto).performClick();
        assertEquals("resume", prefs.getResumeMode());
        assertEquals("automatic", prefs.getOrientationSetting());
    }

    @Test
    public void backRatePromptRateOpensStoreAndThenBackFinishes() throws Exception {
        HDMXPlayerMainActivity main = startMain();
        main.onBackPressed();
        idle();
        clickInLatestDialog("Rate");
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + PACKAGE, store.getDataString());
        // Choosing Rate stores "hi" under the "rate" key and closes the prompt without finishing.
        assertEquals("hi", app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("rate", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());

        Dialog prompt = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
        // After rating, a second back finishes the activity directly, and no new dialog is shown.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backRatePromptExitGoesHomeAndFinishes() throws Exception {
        HDMXPlayerMainActivity main = startMain();
        main.onBackPressed();
        idle();
        clickInLatestDialog("Exit");
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());
        // Exit starts the home screen and finishes without writing the rate key.
        assertNull(app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("rate", null));
    }

    @Test
    public void pullToRefreshRescansTheFolders() throws Exception {
        HDMXPlayerMainActivity main = startMain();
        video("Movies", "b.mp4", 60000);
        video("Clips", "c.mkv", 60000);
        SwipeRefreshLayout refresh = main.findViewById(R.id.srl_main);
        // A real swipe cannot be done here, so the refresh listener is read from
        // SwipeRefreshLayout's private mListener field and called directly; this depends on that
        // support class keeping the field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle();
        RecyclerView folders = main.findViewById(R.id.rv_main);
        // The rescan picks up the files added after start: folders sort by name, with one video in
        // Clips and two in Movies.
        assertEquals(Arrays.asList("Clips", "Movies"), rowTexts(folders, R.id.tv_row_title));
        assertEquals(Arrays.asList("1", "2"), rowTexts(folders, R.id.tv_row_info));
        // The refresh spinner must be cleared once the rescan ends.
        assertFalse(refresh.isRefreshing());
    }
}
