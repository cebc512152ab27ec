/*
 * Plays local files or URLs full screen, from a list handed over by the launching intent or kept
 * in prefs, and chooses between starting over and resuming by looking up each path in a history
 * store. onCreate binds the views, creates prefs and the stores, reads the intent into videoList,
 * videoIndex and a set of one-shot flags, and registers the sensor and audio focus listeners.
 * setupPlayer then builds exoPlayer from onStart or onResume, runs startPlaybackFromHistory and
 * attaches the listeners, and releasePlayer saves the player's state on pause, stop and destroy.
 * startPlaybackFromHistory, resumePlayback, the resume dialog callbacks and getHistoryPosition
 * share videoIndex, historyId and the flags isResumeRequested, isNavigating and isFromPopup, and
 * each flag is cleared as it is used. Touches on the player view toggle the controls or drive
 * brightness, volume and seeking, and the menu offers a floating player, an equalizer and sharing.
 */
package com.zendavia.browser.downloader.activity;

import android.annotation.SuppressLint;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavia.browser.downloader.R;
import com.zendavia.browser.downloader.classes.HDMXPlayerFloatingService;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import unnamed.aaw;
import unnamed.aba;
import unnamed.abd;
import unnamed.abe;
import unnamed.abm;
import unnamed.adi;
import unnamed.adk;
import unnamed.ado;
import unnamed.adp;
import unnamed.aek;
import unnamed.aeo;
import unnamed.aeq;
import unnamed.agd;
import unnamed.UriPathResolver;
import unnamed.TimeFormatter;
import unnamed.ViewAnimatorCompat;
import unnamed.ResumeDialogFragment;
import unnamed.is;
import unnamed.td;
import unnamed.tg;
import unnamed.ti;
import unnamed.tm;
import unnamed.tv;
import unnamed.tx;
import unnamed.ue;
import unnamed.uf;
import unnamed.uh;
import unnamed.vh;
import unnamed.wc;
import unnamed.zq;
import unnamed.NetworkUtils;
import unnamed.LockPrefs;
import unnamed.LockedFolderStore;
import unnamed.LockedFolder;
import unnamed.AppUtils;
import unnamed.BaseActivity;

/**
 * Implements the resume dialog's click and dismiss callbacks, the touch listener set on the player
 * view and the popup menu's item callback, so each of these components reports straight back to
 * this activity.
 */
public class HDMXPlayerPlayer extends BaseActivity implements  ResumeDialogFragment.ClickListener, ResumeDialogFragment.ResumeListener,View.OnTouchListener , PopupMenu.OnMenuItemClickListener {


    private String logTag = "zzz";
    /**
     * videoIndex is the list item this activity starts, navigates to and titles. currentIndex is
     * overwritten from exoPlayer.r() on every player state report, and it picks the item whose
     * history saveHistory writes.
     */
    private int videoIndex , currentIndex ;
    private String intentVideoPath;
    private LockPrefs prefs;
    /**
     * Starts as the empty list from initComponents. readIntent may replace it with an intent extra
     * or with the list stored in prefs, and the URL branch of setupPlayer refills it with one item
     * built from videoUrl.
     */
    private ArrayList<LockedFolder> videoList;
    /**
     * savedPosition and savedWindowIndex are captured by savePlayerState when the player is
     * released. A savedWindowIndex other than -1 makes the next setupPlayer restore them instead
     * of consulting history.
     */
    private long savedPosition;
    private int savedWindowIndex;
    private PlayerView playerView;
    private ImageButton nextButton, pauseButton, playButton, previousButton, fullscreenButton, lockButton, unlockButton;
    private SeekBar seekBar;
    private LinearLayout controlsLayout, volumeContainer, volumeCenterLayout, brightnessSliderContainer, brightnessCenterLayout , topLayout;
    private ImageView orientationButton, volumeIcon, moreButton, backButton;
    private TextView durationText, positionText, scaleModeText, titleText,volumeCenterText, brightnessPercentText,infoText;
    private ProgressBar brightnessSlider, volumeProgress, loadingProgress;
    /**
     * Last window index handled by the discontinuity callback. Starting at -1 makes the first
     * report with reason 0 count as a change.
     */
    private int lastWindowIndex = -1;
    private aek.a dataSourceFactory;
    private ue exoPlayer;
    private adp trackSelector;
    /**
     * Captured from exoPlayer.l() on release and passed back to exoPlayer.a when setupPlayer
     * restores the saved item and position. resetPlaybackState sets it to true.
     */
    private boolean playWhenReady;
    /**
     * Only showInfoText posts to this handler, so clearing all its callbacks there drops just the
     * pending fade of an earlier seek label.
     */
    private Handler handler = new Handler();
    private float touchStartX, touchStartY;
    private AudioManager audioManager;
    /**
     * audioSessionId arrives through the analytics listener and is handed to the equalizer.
     * startVolume is the music stream volume when a volume swipe begins. brightnessLevel is the
     * raw system brightness read in onCreate.
     */
    private int audioSessionId, startVolume, brightnessLevel;
    private Handler progressHandler,controlsHandler;
    /**
     * historyPosition holds the stored percentage (getPercent) of the item being started, not a
     * position. resumePosition is the last position kept in prefs; it is used when the resume
     * dialog closes without a choice after a relaunch without extras.
     */
    private long historyPosition, resumePosition;
    private LockedFolderStore historyStore;
    /**
     * Refreshed about once a second by progressUpdater and written with each history save.
     */
    private int playPercent ;
    /**
     * scaleMode counts taps on the fullscreen button through the resize modes 1 to 4. It goes back
     * to 0 after mode 4 or after any other value.
     */
    private int orientation, historyId , screenHeight, scaleMode = 0 ;
    /**
     * -1 until checkVideoOrientation measures the video, then 1 for a width below the height and 0
     * otherwise.
     */
    private int videoOrientation = -1;
    private String videoUrl, orientationSetting;
    private Window window;
    private int screenWidth;
    /**
     * Finger position at ACTION_DOWN and ACTION_UP. The difference between them, together with how
     * long the finger was down, decides whether a release counts as a tap.
     */
    private float touchDownX,  touchDownY, touchUpX, touchUpY;
    private long deltaX, deltaY;
    private long touchDownTime;
    /**
     * Display size in pixels from the resources' display metrics. displayHeightPx is the divisor
     * that scales vertical swipes into brightness and volume steps.
     */
    private float displayHeightPx, displayWidthPx;
    /**
     * isLocked hides the controls and stops taps from showing them. isUserRotated is set by the
     * orientation button and cleared by the accelerometer listener when the device turns to the
     * other side. isStartRequested and isResumeStarted record a resume-dialog choice, so the
     * dismiss callback does not start playback a second time.
     */
    private boolean rememberChoice,isLocked,isUserRotated, isFromPopup , isStartRequested , isResumeStarted;
    private boolean isAdjustingBrightness;
    private float brightnessValue;
    private boolean isAdjustingVolume;
    private boolean isAutoRotate;
    /**
     * isResumeRequested, isNavigating and isFromPopup are one-shot flags that resumePlayback reads
     * in that order and clears. isAwaitingOverlayPermission makes onResume check the overlay
     * permission once after the settings screen returns.
     */
    private boolean isUrlSource, isPrivateList = false, isMenuShowing, isAwaitingOverlayPermission , isResumeRequested = false , isNavigating;
    private Point screenSize;
    private Display display;
    private boolean isLeftHalf;
    private boolean isRightHalf;
    private boolean isSeeking;
    private SensorEventListener orientationListener;
    /**
     * Snapshot of all history entries, taken on each startPlaybackFromHistory call and searched by
     * path to find historyId.
     */
    private ArrayList<LockedFolder> currentHistory;
    private ImageView screenshotButton;
    /**
     * Last frame grabbed by takeScreenshot; it is shown in the preview dialog and saved as a JPEG.
     */
    private Bitmap frameBitmap;
    private AlertDialog errorDialog;
    private ArrayList<LockedFolder> historyItems;
    /**
     * Runs setup in a fixed order inside one try. initComponents creates prefs before
     * restoreSavedBrightness and readIntent read them, bindViews runs before anything touches a
     * view, and resetPlaybackState runs last so the first setupPlayer consults history. An
     * exception anywhere skips the remaining steps and only shows a toast. The player itself is
     * built in onStart or onResume, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.hdmxplayeractivity_player);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The banner is requested only when a network is available. Otherwise adView stays
            // null, and pauseWithAd then shows no ad dialog.
            if (NetworkUtils.isNetworkAvailable(HDMXPlayerPlayer.this)) {
                // The ad view is created once for the activity and reused by every pause ad
                // dialog; onDestroy destroys it.
                adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.RECTANGLE_HEIGHT_250);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Ad error callback
                        isAdLoadedFlag = false;
                        Log.e("LOAD_ERR","ER::"+adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Ad loaded callback
                        Log.e("LOAD","LOADED::");
                        // pauseWithAd shows the ad dialog only while this flag is true, and a
                        // later error clears it again.
                        isAdLoadedFlag = true;
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Ad clicked callback
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback
                    }
                });
                // Request an ad
                adView.loadAd();
            }
            // brightnessLevel has to be read before updateBrightnessSlider copies it into the
            // slider.
            loadCurrentBrightness();
            requestAudioFocus();
            // The screen size is captured once here. onTouch later splits the screen into halves
            // from these values.
            initScreenSize();
            bindViews();
            initComponents();
            restoreSavedBrightness();
            // isAutoRotate is only set by applyOrientationSetting, which runs from the video-size
            // callback of checkVideoOrientation. Here it still holds its default, so the button
            // stays as laid out.
            updateOrientationButton();
            updateBrightnessSlider();
            // Has to follow initComponents, because the popUp branch and the no-extras branch read
            // the list, index and position from prefs.
            readIntent();
            setupClickListeners();
            registerOrientationSensor();
            // Sets savedWindowIndex to -1, so the first setupPlayer takes the history path rather
            // than restoring a position.
            resetPlaybackState();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this, "Some Error Occurs");
        }
    }

    /**
     * Applies the brightness string saved by the last brightness swipe, so the window opens at the
     * level the user left it at.
     */
    private void restoreSavedBrightness() {
        if (prefs.isBrightnessSaved()) {
            applyBrightnessValue(prefs.getSavedBrightness());
        }
    }

    /**
     * Parses a value of the form change//start. change is the swipe offset and start is the level
     * the swipe began from, both on the 255-based scale that onTouch uses. The window brightness
     * becomes their sum divided by 255. A value with other than two parts is ignored; a part that
     * is not a number shows a toast and leaves the brightness alone.
     */
    private void applyBrightnessValue(String val) {
        try {
            // split takes a regular expression, so the separator is quoted to match it literally.
            String[] parts = val.split(Pattern.quote("//"));
            if (parts.length == 2) {
                float startLevel = Float.valueOf(parts[1]);
                int change = Integer.valueOf(parts[0]);
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                // The sum is clamped to the range 0.01 to 1.0. For example, 30//100.0 gives 130 /
                // 255, about 0.51. -150//100.0 gives a negative sum and so 0.01, and 200//100.0
                // gives 1.0.
                if ((change + startLevel) / 255 >= 1)
                    lp.screenBrightness = (float) 1.0;
                else if ((change + startLevel) / 255 <= 0)
                    lp.screenBrightness = (float) 0.01;
                else
                    lp.screenBrightness = (change + startLevel) / 255;
                getWindow().setAttributes(lp);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,"some error occurs");
        }
    }

    /**
     * Hides the orientation button when isAutoRotate is set. The tap handler in onTouch also
     * leaves the button hidden in that case.
     */
    private void updateOrientationButton() {
        if (isAutoRotate) {
            orientationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the orientation preference each time it runs. automatic only sets isAutoRotate.
     * landscape requests portrait for a portrait video (videoOrientation 1) and landscape for a
     * landscape one (0). If videoOrientation is still -1, or the preference has any other value,
     * the requested orientation is left as it is.
     */
    private void applyOrientationSetting() {
        orientationSetting = prefs.getOrientationSetting();
        if (orientationSetting.equalsIgnoreCase("automatic")) {
            isAutoRotate = true;
        } else if (orientationSetting.equalsIgnoreCase("landscape")) {
            if (videoOrientation == 1) {
                setPortraitOrientation();
            } else if (videoOrientation == 0) {
                setLandscapeOrientation();
            }
        }
    }

    /**
     * Starts the floating player right away below Android M, where no overlay check is made, or
     * when drawing overlays is already allowed. Otherwise it opens the system overlay settings for
     * this package and marks that onResume must check the permission when the user comes back. Any
     * exception ends in a toast.
     */
    private void requestOverlayPermissionAndFloat() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                startFloatingPlayer();
                return;
            }
            if (Settings.canDrawOverlays(this)) {
                startFloatingPlayer();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                isAwaitingOverlayPermission = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this, getString(R.string.some_error));
        }
    }

    /**
     * Request code that ties the overlay settings result to onActivityResult.
     */
    private static final int REQUEST_CODE_OVERLAY = 2084;

    /**
     * Only the overlay request is handled here. RESULT_OK starts the floating player, and any
     * other result for that request is dropped without calling super. Other request codes go to
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_OVERLAY) {
            if (resultCode == RESULT_OK) {
                startFloatingPlayer();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Decides how the item at videoIndex starts. The root layout is hidden first and shown again
     * by whichever branch starts playback. A missing entry or a stored percentage outside 1 to 99
     * starts from the beginning. Anything strictly between 0 and 100 follows the resume mode
     * preference: start restarts the item, resume calls resumePlayback, and Ask shows the dialog
     * whose callbacks make the choice.
     */
    private void startPlaybackFromHistory() {
        try {
            rootLayout.setVisibility(View.INVISIBLE);
            String pathtoResume = null;
            // The whole history is reloaded, so entries that saveHistory wrote for the previous
            // item are included.
            currentHistory = historyStore.getAll();
            if (isUrlSource) {
                // For a URL source the URL itself is the history key; list items are keyed by
                // their path.
                historyId = findIdByPath(currentHistory, videoUrl);
                pathtoResume = videoUrl;
            } else if (videoList != null && !videoList.isEmpty()) {
                pathtoResume = videoList.get(videoIndex).getPath();
                historyId = findIdByPath(currentHistory, pathtoResume);
            }
            // findIdByPath returns 0 when no entry matches, so 0 is treated as "no history" and
            // playback starts from the beginning.
            if (historyId != 0) {
                historyPosition = historyStore.getHistory(historyId).getPercent();
            } else {
                historyPosition = 0;
            }
            // For example, a stored 45 leads to the resume-mode choice, while 100 restarts the
            // item just like an item with no history.
            if (historyPosition > 0 && historyPosition < 100) {
                // The mode strings are compared ignoring case. A mode that matches none of start,
                // resume and Ask starts nothing here.
                if (prefs.getResumeMode().equalsIgnoreCase("start")) {
                    if (exoPlayer != null) {
                        exoPlayer.a(videoIndex, -9223372036854775807L);
                        exoPlayer.a(true);
                        rootLayout.setVisibility(View.VISIBLE);
                    }
                } else if (prefs.getResumeMode().equalsIgnoreCase("resume")) {
                    resumePlayback();
                } else if (prefs.getResumeMode().equalsIgnoreCase("Ask")) {
                    showResumeDialog(pathtoResume);
                }
            } else {
                exoPlayer.a(videoIndex, -9223372036854775807L);
                exoPlayer.a(true);
                rootLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,getString(R.string.some_error));
        }
    }


    private void setLandscapeOrientation() {
        Log.d(logTag, "getOrientationFromShared: " + videoOrientation);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void setPortraitOrientation() {
        Log.d(logTag, "getOrientationFromShared: por" + videoOrientation);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Reacts to only two focus changes. On gain, exoPlayer gets a(1.0f) and a(true); when focus
     * may be shared with ducking, it gets a(0.2f). Every other kind of focus change falls through
     * the switch untouched.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (exoPlayer != null) {
                                exoPlayer.a(1.0f);
                                exoPlayer.a(true);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            if (exoPlayer != null) {
                                exoPlayer.a(0.2f);
                            }
                            break;
                    }
                }
            };

    /**
     * Starts the item at videoIndex from a stored position. isResumeStarted is set first, so a
     * resume dialog dismissed afterwards does not start the item again.
     */
    private void resumePlayback() {
        try {
            isResumeStarted = true;
            // The sources are tried in this order. A relaunch without extras uses the last
            // position kept in prefs. Next/previous, the popup return, URL sources and list items
            // use the stored history position. The one-shot flags are cleared as they are used.
            if (isResumeRequested) {
                isResumeRequested = false;
                // prefs.getLastPosition() is the value progressUpdater last wrote from
                // exoPlayer.t().
                playFromIndex(videoIndex, prefs.getLastPosition());
            } else if (isNavigating) {
                isNavigating = false;
                // getHistoryPosition reads the entry found by the startPlaybackFromHistory call
                // that this navigation just made.
                playFromIndex(videoIndex, getHistoryPosition());
            } else if (isFromPopup) {
                isFromPopup = false;
                playFromIndex(videoIndex, getHistoryPosition());
            } else if (isUrlSource) {
                playFromIndex(videoIndex, getHistoryPosition());
            } else if (videoList != null && !videoList.isEmpty()) {
                playFromIndex(videoIndex, getHistoryPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,getString(R.string.some_error));
        }
    }

    /**
     * Scans the list in order and returns the id of the first entry whose path equals the given
     * one, so with duplicate paths the earliest entry wins. getPath() is called on every entry, so
     * each entry it compares needs a path.
     */
    int findIdByPath(ArrayList<LockedFolder> playlist, String path) {
        for (LockedFolder item : playlist) {
            if (item.getPath().equals(path))
                return item.getId();
        }
        return 0;
    }


    /**
     * Builds the title from the file name cut at its first dot and shows the resume dialog under
     * the tag dialog_resume. The dialog's buttons arrive in onClicked and its dismissal in
     * onResumeDialogDismissed. For a private list the name comes from the given path and loses its
     * first character; otherwise the list item's own path is used. A name without a dot makes
     * substring throw, which is caught and ends in a toast with no dialog.
     */
    private void showResumeDialog(String path) {
        Bundle args = new Bundle();
        // Each dialog starts with no choice made, so closing it without one starts playback.
        isResumeStarted = isStartRequested = false;
        try {
            String fileName;
            if (isPrivateList) {
                fileName = new File(path).getName().substring(1);
            } else {
                fileName = new File(videoList.get(videoIndex).getPath()).getName();
            }
            // For example, clip.part2.mp4 gives clip, because indexOf finds the first dot.
            args.putString("video_title",  fileName.substring(0, fileName.indexOf(".")));
            FragmentManager fm = getSupportFragmentManager();
            ResumeDialogFragment resumeDialog = new ResumeDialogFragment();
            resumeDialog.setArguments(args);
            resumeDialog.show(fm, "dialog_resume");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,"Some error occurs");
        }
    }

    /**
     * Asks for lasting focus on the music stream with audioFocusListener. The returned result is
     * not checked, and onDestroy abandons focus with the same listener object.
     */
    @SuppressLint("WrongConstant")
    private void requestAudioFocus() {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Request audio focus for playback
            am.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,

                    AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers an accelerometer listener at game rate. Its only effect is to clear isUserRotated
     * when the device turns from one side to the other while the screen is unlocked. The listener
     * is kept in orientationListener so onDestroy can unregister the same object, and a missing
     * sensor service skips registration.
     */
    private void registerOrientationSensor() {
        try {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensorManager.registerListener(orientationListener = new SensorEventListener() {
                    // Side last seen: -1 before any reading, then 0 or 1. Starting at -1 lets the
                    // first reading count as a change.
                    int lastSide = -1;

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // values[1] is the acceleration along the device's y axis. A device held
                        // upright in portrait has about 9.8 there from gravity, which is side 0,
                        // while a reading of 3 falls between the limits and is side 1.
                        if (event.values[1] >= 6.5 || event.values[1] <= -6.5) {
                            if (lastSide != 0 && !isLocked && isUserRotated) {
                                isUserRotated = false;
                            }
                            lastSide = 0;
                        } else {
                            if (lastSide != 1 && !isLocked && isUserRotated) {
                                isUserRotated = false;
                            }
                            lastSide = 1;
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {

                    }
                }, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,getString(R.string.some_error));
        }
    }

    /**
     * brightnessLevel is the raw system setting, while onTouch later sets this same bar to a
     * percentage between 1 and 100.
     */
    private void updateBrightnessSlider() {
        brightnessSlider.setProgress(brightnessLevel);
    }

    /**
     * Measures the default display once. onTouch uses screenWidth, or screenHeight when the
     * display is rotated by 90 degrees, to decide which half a touch starts in.
     */
    private void initScreenSize() {
        display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        readDisplayMetrics();
    }

    /**
     * displayWidthPx and displayHeightPx come from the resources' display metrics, not from the
     * Display size read in initScreenSize.
     */
    private void readDisplayMetrics() {
        displayWidthPx = this.getResources().getDisplayMetrics().widthPixels;
        displayHeightPx = this.getResources().getDisplayMetrics().heightPixels;
        DisplayMetrics dm = new DisplayMetrics();
        Display mdisp = this.getWindowManager().getDefaultDisplay();
        mdisp.getMetrics(dm);
    }

    /**
     * Reads the system brightness once at start into brightnessLevel; the value is 0 when the
     * setting is absent.
     */
    private void loadCurrentBrightness() {
        brightnessLevel = readSystemBrightness();
    }


    /**
     * Hides the control bar, the top bar and the orientation and screenshot buttons 4000 ms later.
     * Each call posts another runnable on controlsHandler, and cancelHideControls removes all of
     * them at once.
     */
    private void hideControlsDelayed() {
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                controlsLayout.setVisibility(View.GONE);
                topLayout.setVisibility(View.GONE);
                orientationButton.setVisibility(View.GONE);
                screenshotButton.setVisibility(View.GONE);
            }
        }, 4000);
    }


    /**
     * Reads the current configuration orientation, which the orientation button uses to decide
     * which way to flip.
     */
    private void readOrientation() {
        orientation = this.getResources().getConfiguration().orientation;
    }

    /**
     * Wires every control. It relies on bindViews having filled all the view fields; a null view
     * here throws into the catch in onCreate.
     */
    private void setupClickListeners() {
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPreviousVideo();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextVideo();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseWithAd();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps cycle scaleMode through 1, 2, 3 and 4. Mode 4 resets it to 0, so the next
                // tap gives 1 again.
                scaleMode = scaleMode + 1;
                applyScaleMode(scaleMode);
            }
        });

        // Flips between fixed portrait and fixed landscape based on the current configuration; any
        // other configuration value is ignored. isUserRotated is set so the accelerometer listener
        // can clear it once the device turns.
        orientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readOrientation();
                isUserRotated = true;
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;

                    case Configuration.ORIENTATION_LANDSCAPE:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;

                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user move the player; the programmatic setProgress calls in
                // progressUpdater arrive with fromUser false and are ignored here. Progress uses
                // the scale set by setMax(exoPlayer.s()), so it is passed back unchanged.
                if (fromUser && exoPlayer != null) {
                    exoPlayer.a((long) progress);
                }
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

            }
        });
        // All touches on the player view go to onTouch, which always returns true and so consumes
        // them.
        playerView.setOnTouchListener(this);

        // Locking hides the bars and buttons and leaves only the unlock button. While isLocked is
        // set, a tap in onTouch can hide the controls but never show them.
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlockButton.setVisibility(View.VISIBLE);
                isLocked = true;
                topLayout.setVisibility(View.GONE);
                controlsLayout.setVisibility(View.GONE);
                lockButton.setImageResource(R.drawable.ic_lock);
                screenshotButton.setVisibility(View.GONE);
                orientationButton.setVisibility(View.GONE);
            }
        });
        // Unlocking shows everything again at once, without scheduling an automatic hide.
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlockButton.setVisibility(View.GONE);
                isLocked = false;
                topLayout.setVisibility(View.VISIBLE);
                controlsLayout.setVisibility(View.VISIBLE);
                screenshotButton.setVisibility(View.VISIBLE);
                orientationButton.setVisibility(View.VISIBLE);
            }
        });
        // isMenuShowing is set here and cleared by the floating-player and equalizer menu items.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMenuShowing = true;
                PopupMenu vidOptionsPopMenu = new PopupMenu(new ContextThemeWrapper(HDMXPlayerPlayer.this, R.style.PopupMenu), v);
                vidOptionsPopMenu.setOnMenuItemClickListener(HDMXPlayerPlayer.this);
                vidOptionsPopMenu.getMenuInflater().inflate(R.menu.hdmxplayermenu, vidOptionsPopMenu.getMenu());
                vidOptionsPopMenu.show();
            }
        });
        // Goes through onBackPressed so that the current item's history is saved.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Picks the resize mode for a scaleMode value and shows its name for about a second: 1 is
     * fill, 2 fixed height, 3 zoom and 4 fixed width. Any other value, including 0, uses fit. Mode
     * 4 and the default put scaleMode back to 0, so the fullscreen button's next increment starts
     * the cycle at 1.
     */
    @SuppressLint("WrongConstant")
    private void applyScaleMode(int mode) {
        switch (mode) {
            case 1:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                scaleModeText.setVisibility(View.VISIBLE);
                scaleModeText.setText(R.string.scale_fill);
                hideScaleTextDelayed();
                break;
            case 2:

                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                scaleModeText.setVisibility(View.VISIBLE);
                scaleModeText.setText(R.string.scale_crop);
                hideScaleTextDelayed();
                break;
            case 3:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                exoPlayer.c(1);
                scaleModeText.setVisibility(View.VISIBLE);
                scaleModeText.setText(R.string.scale_stretch);
                hideScaleTextDelayed();
                break;
            case 4:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                scaleModeText.setVisibility(View.VISIBLE);
                scaleModeText.setText(R.string.scale_FIT);
                hideScaleTextDelayed();

                scaleMode = 0;
                break;
            default:
                try {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    scaleModeText.setVisibility(View.VISIBLE);
                    scaleModeText.setText(R.string.scale_FIT);
                    hideScaleTextDelayed();

                    scaleMode = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(HDMXPlayerPlayer.this,"Some Error Occurs");
                }
                break;
        }
    }

    /**
     * Hides the scale label 1000 ms later using a fresh Handler, so earlier pending hides are not
     * cancelled.
     */
    private void hideScaleTextDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scaleModeText.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Swaps the buttons first, whatever the state. It then calls exoPlayer.a(true) only when a
     * player exists and exoPlayer.l() reports false.
     */
    private void play() {
        pauseButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        if (exoPlayer != null && !exoPlayer.l())
            exoPlayer.a(true);
    }

    /**
     * Does what pausePlayback does, then shows the pause ad dialog if an ad view exists, is not
     * invalidated and has loaded. isAdShownFlag is set here and cleared by the dialog's close
     * button.
     */
    private void pauseWithAd() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        if (exoPlayer != null && exoPlayer.l()) {
            exoPlayer.a(false);
            if (progressHandler != null)
                progressHandler.removeCallbacksAndMessages(null);
        }
        if(adView != null ) {
            if (!adView.isAdInvalidated()) {
                if(isAdLoadedFlag) {
                    showPauseAd();
                    isAdShownFlag = true;
                }
            }
        }
    }

    /**
     * Moves to the previous item when one exists; at index 0 nothing happens. The history of the
     * item being left is saved first, while currentIndex still names it. isNavigating then makes
     * resumePlayback use the new item's stored position, and startPlaybackFromHistory chooses
     * between start, resume and the dialog for it.
     */
    private void playPreviousVideo() {
        if (exoPlayer != null && videoIndex > 0) {
            saveHistory();
            isNavigating = true;
            exoPlayer.a(videoIndex - 1, -9223372036854775807L);
            exoPlayer.a(false);
            videoIndex--;
            showTitle();
            startPlaybackFromHistory();
        }
    }

    /**
     * Works like playPreviousVideo in the other direction. For example, with three items and
     * videoIndex 2 the bound check fails and nothing happens.
     */
    private void playNextVideo() {
        if (videoList != null && exoPlayer != null && videoIndex < videoList.size() - 1) {
            saveHistory();
            isNavigating = true;
            exoPlayer.a(videoIndex + 1, -9223372036854775807L);
            exoPlayer.a(false);
            videoIndex++;
            showTitle();
            startPlaybackFromHistory();
        }
    }

    /**
     * Creates prefs, the history store, the empty lists and the handlers. prefs must exist before
     * anything reads settings, and the empty videoList makes setupPlayer do nothing when
     * readIntent finds no source.
     */
    private void initComponents() {
        prefs = new LockPrefs(this);
        videoList = new ArrayList<LockedFolder>();
        historyStore = new LockedFolderStore(this);
        historyItems = new ArrayList<LockedFolder>();
        window = getWindow();
        progressHandler = new Handler();
        controlsHandler = new Handler();
    }

    /**
     * A width below the height counts as portrait (1); anything else counts as landscape (0). The
     * source is prepared off the main thread and the probe is released once its size is known. If
     * the source cannot be opened, the probe is released and videoOrientation keeps its last value.
     */
    public void checkVideoOrientation(String path) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.prepareAsync();
            mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    if (width < height) {
                        videoOrientation = 1;
                    } else {
                        videoOrientation = 0;
                    }
                    // applyOrientationSetting may request a new screen orientation here, well
                    // after onCreate has finished, and it also sets isAutoRotate when the
                    // preference is automatic.
                    applyOrientationSetting();
                    mediaPlayer.release();
                }
            });
        } catch (Exception e) {
            mp.release();
        }
    }

    /**
     * Builds the player for the current source and starts it. A URL source gets one media source
     * and a one-item list stored in prefs. A list source drops items of types 2 and 3 and plays
     * one source per item, concatenated when there are several. A list player restores the
     * position saved by savePlayerState when there is one, and otherwise asks
     * startPlaybackFromHistory; the URL branch asks history each time. A null URL or an empty list
     * builds nothing and leaves exoPlayer null.
     */
    private void setupPlayer() {
        try {
            if (isUrlSource) {
                // createMediaFactories has to run first, because buildMediaSource reads
                // dataSourceFactory and ti.a takes trackSelector.
                createMediaFactories();
                new td();
                if (videoUrl != null) {
                    // The orientation probe runs on its own MediaPlayer, and its result is applied
                    // later.
                    checkVideoOrientation(videoUrl);
                    abd videoSource = buildMediaSource(Uri.parse(videoUrl));
                    exoPlayer = ti.a(this, trackSelector);
                    playerView.setPlayer(exoPlayer);
                    LockedFolder item = new LockedFolder();
                    item.setPath(videoUrl);
                    item.setUrl(videoUrl);
                    // The one-item list replaces any list readIntent loaded, so later code that
                    // indexes videoList finds the URL.
                    videoList.clear();
                    videoList.add(item);
                    // Stored in prefs so that the popUp and no-extras launches in readIntent can
                    // rebuild the same list.
                    prefs.setVideoList(videoList);
                    exoPlayer.a(videoSource, true, false);
                    startPlaybackFromHistory();
                    attachPlayerListeners();
                }
            } else if (videoList != null && !videoList.isEmpty()) {
                // Invalid types are removed before the source array is sized, so source i matches
                // videoList item i.
                removeInvalidItems();
                createMediaFactories();
                new td();
                abd[] mediaSource = new abd[videoList.size()];
                prefs.setVideoList(videoList);
                checkVideoOrientation(videoList.get(videoIndex).getUrl());
                for (int i = 0; i < videoList.size(); i++) {
                    mediaSource[i] = buildMediaSource(Uri.parse(videoList.get(i).getUrl()));
                }
                // For example, three items become one aaw over three sources, while a single item
                // is used directly.
                abd finalSource = mediaSource.length == 1 ? mediaSource[0] : new aaw(mediaSource);
                exoPlayer = ti.a(this, trackSelector);
                playerView.setPlayer(exoPlayer);
                // savedWindowIndex is -1 after onCreate and after a playback error, and it holds
                // the last window index after releasePlayer. A return from onPause or onStop
                // therefore rebuilds at the saved item and position with the saved play state and
                // skips history.
                boolean haveResumePosition = savedWindowIndex != -1;
                if (haveResumePosition) {
                    exoPlayer.a(savedWindowIndex, savedPosition);
                    exoPlayer.a(finalSource, false, false);
                    exoPlayer.a(playWhenReady);
                    attachPlayerListeners();
                } else {
                    exoPlayer.a(finalSource, false, false);
                    // The same order as the URL path applies here: the resume decision comes
                    // before the listeners are attached.
                    startPlaybackFromHistory();
                    attachPlayerListeners();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,"Some Error Occurs");
        }
    }

    /**
     * Drops items of type 2 and 3 in place. The index steps back after each removal, so the item
     * that slides into the freed slot is checked too. Lists with zero or one item are left
     * unchanged. For example, types 1, 2, 3, 1 become 1, 1.
     */
    private void removeInvalidItems() {
        try {
            if (videoList != null && videoList.size() > 1) {

                for (int i = 0; i < videoList.size(); i++) {
                    if (videoList.get(i).getType() == 2) {
                        videoList.remove(i--);
                    } else if (videoList.get(i).getType() == 3) {
                        videoList.remove(i--);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(HDMXPlayerPlayer.this, "Some error occurs remove", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Has to run before exoPlayer.p() in releasePlayer. When exoPlayer.e() is true the position is
     * clamped at 0; otherwise it is the same constant that resetPlaybackState uses.
     */
    private void savePlayerState() {
        playWhenReady = exoPlayer.l();
        savedWindowIndex = exoPlayer.r();
        savedPosition = exoPlayer.e() ? Math.max(0, exoPlayer.t()) : -9223372036854775807L;
    }

    /**
     * Puts the saved state back to its no-restore values, so setupPlayer takes the history path
     * next time.
     */
    private void resetPlaybackState() {
        playWhenReady = true;
        savedWindowIndex = -1;
        savedPosition = -9223372036854775807L;
    }

    /**
     * A new selector and data source factory are made on every setupPlayer call, so each rebuilt
     * player gets fresh ones.
     */
    private void createMediaFactories() {
        trackSelector = new adk(new adi.a());
        dataSourceFactory = new aeq(this, agd.a(this, "SongShakes"), new aeo());
    }

    /**
     * Each source is built from dataSourceFactory with a new wc, so createMediaFactories must have
     * run first.
     */
    private abd buildMediaSource(Uri uri) {
        return new aba.a(dataSourceFactory).a(new wc()).a(uri);
    }

    /** Shows the name of the item at videoIndex (or of the URL source) as the title. */
    private void showTitle() {
        if (isUrlSource) {
            File file = new File(videoUrl);
            String fileName = file.getName();
            // The name is cut at its first dot, so song.remix.mp4 shows as song; a name without a
            // dot makes substring throw.
            titleText.setText(fileName.substring(0, fileName.indexOf(".")));
        } else {
            if (isPrivateList) {
                String fileNameWithExt = new File(videoList.get(videoIndex).getPath()).getName();
                // The first character is dropped and the rest is cut at the first dot, so
                // ".clip.mp4" shows as "clip".
                titleText.setText(fileNameWithExt.substring(1).substring(0, fileNameWithExt.substring(1).indexOf(".")));
            } else {
                String fileNameWithExt = new File(videoList.get(videoIndex).getPath()).getName();
                titleText.setText(fileNameWithExt.substring(0, fileNameWithExt.indexOf(".")));
            }
        }
    }

    /**
     * Shows the title and attaches two listeners to the current player. It runs after each new
     * player is created, since releasePlayer drops the old one. The first listener follows state,
     * errors and item changes; the second only records the audio session id for the equalizer.
     * Errors end in a toast.
     */
    private void attachPlayerListeners() {
        try {
            if (exoPlayer != null) {
                showTitle();

                exoPlayer.a(new tx.a() {
                    @Override
                    public void a() {

                    }

                    @Override
                    public void a(boolean isLoading) {

                    }

                    @Override
                    public void a(boolean playWhenReady, int playbackState) {
                        // Every state report writes the index and path of the playing item to
                        // prefs, and a relaunch without extras reads them back.
                        currentIndex = exoPlayer.r();
                        prefs.setLastVideoIndex(currentIndex);
                        if (isUrlSource) {
                            prefs.setLastVideoPath(videoUrl);
                        } else if (videoList != null && !videoList.isEmpty()) {
                            prefs.setLastVideoPath(videoList.get(currentIndex).getPath());
                        }
                        switch (playbackState) {
                            // ready
                            case 3:
                                loadingProgress.setVisibility(View.GONE);
                                // The bar's range is set to exoPlayer.s() on each ready report,
                                // and the first progress refresh follows 1000 ms later.
                                seekBar.setMax((int) exoPlayer.s());
                                seekBar.postDelayed(progressUpdater, 1000);
                                break;
                            // ended
                            case 4:
                                // Reaching the end closes the activity.
                                finish();
                                loadingProgress.setVisibility(View.GONE);
                                break;
                        }
                    }

                    @Override
                    public void a_(int i) {

                    }

                    @Override
                    public void a(tv params) {

                    }

                    @Override
                    public void a(abm trackGroupArray, ado trackSelections) {

                    }

                    @Override
                    public void a(uf timeline, Object manifest, int reason) {

                    }

                    @Override
                    public void a(tg error) {
                        // The saved state is reset first, so a later setupPlayer does not restore
                        // the position that failed.
                        resetPlaybackState();
                        showPlaybackError();
                    }

                    @Override
                    public void b(int reason) {
                        int currId = exoPlayer.r();
                        // Reason 0 is a move on to the next item: the player follows it. The first
                        // report (lastWindowIndex starts at -1) and every later change of window
                        // index close the player when auto-play-next is off.
                        if (reason == 0) {
                            videoIndex = currId;
                            showTitle();
                            if (currId != lastWindowIndex) {
                                if (!prefs.isAutoPlayNext()) {
                                    finish();
                                }
                                lastWindowIndex = currId;
                            }
                        }
                    }

                    @Override
                    public void b(boolean shuffleModeEnabled) {

                    }
                });
                exoPlayer.a(new uh() {
                    @Override
                    public void a(uh.a eventTime, int state) {

                    }

                    @Override
                    public void b(uh.a eventTime, int state) {

                    }

                    @Override
                    public void c(uh.a eventTime, int state) {

                    }

                    @Override
                    public void a(uh.a eventTime, boolean isLoading) {

                    }

                    @Override
                    public void a(uh.a eventTime, tv playbackParameters) {

                    }

                    @Override
                    public void g(uh.a eventTime) {

                    }

                    @Override
                    public void a(uh.a eventTime, tg error) {

                    }

                    @Override
                    public void a(uh.a eventTime, abm trackGroups, ado trackSelections) {

                    }

                    @Override
                    public void b(uh.a eventTime) {

                    }

                    @Override
                    public void c(uh.a eventTime) {

                    }

                    @Override
                    public void d(uh.a eventTime) {

                    }

                    @Override
                    public void c(uh.a eventTime, abe.b loadEventInfo, abe.c mediaLoadData) {

                    }

                    @Override
                    public void b(uh.a eventTime, abe.b loadEventInfo, abe.c mediaLoadData) {

                    }

                    @Override
                    public void a(uh.a eventTime, abe.b loadEventInfo, abe.c mediaLoadData, IOException error, boolean wasCanceled) {

                    }

                    @Override
                    public void a(uh.a eventTime, abe.b loadEventInfo, abe.c mediaLoadData) {

                    }

                    @Override
                    public void a(uh.a eventTime, abe.c mediaLoadData) {

                    }

                    @Override
                    public void a(uh.a eventTime, boolean playWhenReady, int playbackState) {

                    }

                    @Override
                    public void a(uh.a eventTime) {

                    }

                    @Override
                    public void e(uh.a eventTime) {

                    }

                    @Override
                    public void b(uh.a eventTime, boolean shuffleModeEnabled) {

                    }

                    @Override
                    public void h(uh.a eventTime) {

                    }

                    @Override
                    public void a(uh.a eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                    }

                    @Override
                    public void d(uh.a eventTime, int audioSessionId) {
                        // Kept for showEqualizerFragment, which hands it to the equalizer.
                        HDMXPlayerPlayer.this.audioSessionId = audioSessionId;
                    }

                    @Override
                    public void a(uh.a eventTime, Surface surface) {

                    }

                    @Override
                    public void a(uh.a eventTime, int totalLoadTimeMs, long totalBytesLoaded) {

                    }

                    @Override
                    public void a(uh.a eventTime, int bitrateEstimate, long totalLoadTimeMs, long totalBytesLoaded) {

                    }

                    @Override
                    public void b(uh.a eventTime, int bitrateEstimate, long totalLoadTimeMs, long totalBytesLoaded) {

                    }

                    @Override
                    public void a(uh.a eventTime, int trackType, String decoderName, long initializationDurationMs) {

                    }

                    @Override
                    public void a(uh.a eventTime, int trackType, tm format) {

                    }

                    @Override
                    public void a(uh.a eventTime, int trackType, vh decoderCounters) {

                    }

                    @Override
                    public void b(uh.a eventTime, int trackType, vh decoderCounters) {

                    }

                    @Override
                    public void a(uh.a eventTime, zq metadata) {

                    }

                    @Override
                    public void a(uh.a eventTime, Exception error) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,getString(R.string.some_error));
        }
    }

    /**
     * The dialog cannot be cancelled, so its OK button, which finishes the activity, is the only
     * way out.
     */
    private void showPlaybackError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Can't play this video")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        errorDialog.dismiss();
                    }
                });

        errorDialog = builder.create();
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    /**
     * While exoPlayer.l() is true, refreshes the labels, the seek bar, the prefs texts and
     * playPercent, then posts itself again 1000 ms later. Once l() is false the chain stops until
     * the next ready report posts it again. For example, a position of 90000 and a duration of
     * 360000 show 1:30 and 6:00 and set playPercent to 25.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (exoPlayer != null) {
                    if (seekBar != null && exoPlayer.l()) {
                        long duration, position;
                        duration = exoPlayer.s();
                        position = exoPlayer.t();
                        // readIntent reads this back as the resume position when the activity is
                        // relaunched without extras.
                        prefs.setLastPosition(position);
                        positionText.setText(formatTime(position));
                        durationText.setText(formatTime(duration));
                        seekBar.setProgress((int) exoPlayer.t());
                        prefs.setDurationText(formatTime(duration));
                        prefs.setPositionText(formatTime(position));
                        playPercent = calculatePercent(position, duration);
                    }
                    if (exoPlayer.l()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(HDMXPlayerPlayer.this,"Some Error Occurs");
            }
        }
    };
    /**
     * isAdLoadedFlag gates the pause ad. isAdShownFlag is true from showing the pause ad until its
     * close button is pressed. adView is null when no network was available in onCreate.
     */
    private boolean isAdLoadedFlag = false;
    private boolean isAdShownFlag = false;
    private AdView adView;

    /**
     * Destroys the ad view and releases the player, which saves its state. It then undoes the
     * sensor registration and the audio focus request with the same listener objects that made
     * them.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        releasePlayer();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(orientationListener);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. The hour part appears only when it is
     * non-zero, and only the seconds are padded to two digits. For example, 3725000 gives 1:2:05
     * and 65000 gives 1:05.
     */
    public String formatTime(long millis) {
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) (millis % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((millis % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        return ((hours > 0 ? hours + ":" : "") + minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds));
    }

    /**
     * Truncates both values to whole seconds before dividing, so 90500 of 360900 gives 90 / 360,
     * which is 25. A duration under 1000 gives 0 seconds. A positive position then divides to
     * infinity, which intValue turns into Integer.MAX_VALUE, and a zero position gives NaN, which
     * becomes 0.
     */
    public int calculatePercent(long currentPosition, long totalDuration) {
        Double percentage = 0.0;
        int currentSeconds = (int) (currentPosition / 1000);
        int totalDurationSeconds = (int) (totalDuration / 1000);
        percentage = (((double) currentSeconds) / totalDurationSeconds) * 100;
        return percentage.intValue();
    }

    /**
     * Binds every view and the audio manager used by the volume gesture. It also wires the
     * screenshot button, which converts the current exoPlayer.t() to microseconds before calling
     * takeScreenshot.
     */
    @SuppressLint("WrongConstant")
    private void bindViews() {
        playerView = (PlayerView) findViewById(R.id.exo_player_view);
        nextButton = findViewById(R.id.imb_next);
        pauseButton = findViewById(R.id.imb_pause);
        playButton = findViewById(R.id.imb_play);
        previousButton = findViewById(R.id.imb_prev);
        fullscreenButton = findViewById(R.id.imb_full);
        durationText = findViewById(R.id.tv_exo_duration);
        positionText = findViewById(R.id.tv_exo_position);
        seekBar = findViewById(R.id.exo_progress_seek);
        orientationButton = findViewById(R.id.imb_orientation);
        controlsLayout = (LinearLayout) findViewById(R.id.lv_player_control);
        brightnessSliderContainer = (LinearLayout) findViewById(R.id.brightness_slider_container);
        brightnessSlider = (ProgressBar) findViewById(R.id.brightness_slider);
        brightnessCenterLayout = (LinearLayout) findViewById(R.id.brightness_center_text);
        brightnessPercentText = (TextView) findViewById(R.id.brigtness_perc_center_text);
        lockButton = (ImageButton) findViewById(R.id.btn_lock);
        unlockButton = (ImageButton) findViewById(R.id.btn_unlock);
        topLayout = (LinearLayout) findViewById(R.id.lv_top);
        titleText = (TextView) findViewById(R.id.tv_title);
        volumeContainer = (LinearLayout) findViewById(R.id.lv_volume_container);
        volumeProgress = (ProgressBar) findViewById(R.id.pb_volume);
        volumeIcon = findViewById(R.id.img_volumeCenter);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        volumeCenterLayout = (LinearLayout) findViewById(R.id.lv_containerCenter_volume);
        volumeCenterText = (TextView) findViewById(R.id.tv_vol_centerText);
        moreButton = (ImageView) findViewById(R.id.img_more_player);
        backButton = findViewById(R.id.img_player_back);
        loadingProgress = (ProgressBar) findViewById(R.id.pr_player);
        scaleModeText = (TextView) findViewById(R.id.tv_player_screenScale);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_player_root);
        screenshotButton = (ImageView) findViewById(R.id.imb_screenshot);
        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long micros = TimeUnit.MILLISECONDS.toMicros(exoPlayer.t());
                Log.e("gettime", "1   " + micros);
                takeScreenshot(micros);
            }
        });
    }

    private void readIntent() {
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            Uri data = intent.getData();
            if (Intent.ACTION_VIEW.equals(action) && type != null) {
                if (Intent.ACTION_VIEW.equals(action)) {
                    if (type.startsWith("video/")) {
                        intentVideoPath = UriPathResolver.getPath(this, data);
                        // When the URI cannot be resolved nothing is set, so the list stays empty
                        // and setupPlayer builds no player.
                        if (intentVideoPath != null) {
                            isUrlSource = true;
                            videoUrl = intentVideoPath;
                        }
                    }
                }
            } else {
                if (getIntent().getExtras() != null) {
                    String from = getIntent().getStringExtra("FROM");
                    if (from != null && from.equalsIgnoreCase("videoList")) {
                        isPrivateList = false;
                        videoIndex = getIntent().getIntExtra("video_position", 0);
                        videoList = getIntent().getParcelableArrayListExtra("video_list");
                        currentIndex = videoIndex;
                    } else if (from != null && from.equalsIgnoreCase("popUp")) {
                        // isFromPopup makes resumePlayback use the stored history position for the
                        // item the floating service was on.
                        isFromPopup = true;
                        isPrivateList = false;
                        videoList = prefs.getVideoList();
                        videoIndex = getIntent().getIntExtra("video_position_service", 0);
                    } else if (from != null && from.equalsIgnoreCase("main_search")) {
                        isUrlSource = true;
                        isPrivateList = false;
                        videoUrl = getIntent().getStringExtra("video_url_search");

                    } else if (from != null && from.equalsIgnoreCase("private_list")) {
                        isPrivateList = true;
                        videoIndex = getIntent().getIntExtra("video_position_private", 0);
                        videoList = getIntent().getParcelableArrayListExtra("video_list_private");
                        currentIndex = videoIndex;
                    } else {
                        AppUtils.showToast(HDMXPlayerPlayer.this,getString(R.string.some_error));
                    }
                } else {
                    // No extras means a relaunch. The last index, list and position are restored
                    // from prefs, where setupPlayer, the state callback and progressUpdater wrote
                    // them.
                    isResumeRequested = true;
                    videoIndex = prefs.getLastVideoIndex();
                    videoList = prefs.getVideoList();
                    resumePosition = prefs.getLastPosition();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,"Some Error Occurs");
        }
    }

    /**
     * Returns the system brightness setting, or 0 when it is absent.
     */
    private int readSystemBrightness() {
        return android.provider.Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    /**
     * ACTION_DOWN records the start point and which half of the screen was touched. ACTION_MOVE
     * picks one gesture per touch and applies it on every later move. ACTION_UP hides the
     * brightness and volume overlays and treats a short press as a tap that toggles the controls.
     * Errors show a toast, and the event is still consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Wall-clock time is recorded so that ACTION_UP can measure how long the
                    // finger stayed down.
                    touchDownTime = Calendar.getInstance().getTimeInMillis();
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    touchStartX = x;
                    touchStartY = y;
                    // Clearing the three gesture flags lets ACTION_MOVE pick a fresh gesture for
                    // this touch.
                    isAdjustingVolume = false;
                    isAdjustingBrightness = false;
                    isSeeking = false;
                    int width;
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90) {
                        width = screenHeight;
                    } else {
                        width = screenWidth;
                    }
                    float fingerX = event.getX();
                    // The half is chosen against the width measured in onCreate. When the display
                    // rotation is Surface.ROTATION_90, the stored height stands in for the
                    // width because the sizes were read in the other orientation. Any other
                    // rotation value uses the stored width as is.
                    if (fingerX >= width / 2) {
                        isLeftHalf = false;
                        isRightHalf = true;
                    } else {
                        isLeftHalf = true;
                        isRightHalf = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchUpX = event.getX();
                    touchUpY = event.getY();
                    float diffX = touchDownX - touchUpX;
                    float diffY = touchDownY - touchUpY;
                    long diffTime = Calendar.getInstance().getTimeInMillis() - touchDownTime;
                    brightnessSliderContainer.setVisibility(View.GONE);
                    brightnessCenterLayout.setVisibility(View.GONE);
                    volumeCenterLayout.setVisibility(View.GONE);
                    volumeContainer.setVisibility(View.GONE);
                    // A release counts as a tap when it moved no further sideways than vertically
                    // and came within 150 ms. For example, a press lifted after 90 ms without
                    // moving is a tap, while a 200 ms press is not.
                    if ((Math.abs(diffX) <= Math.abs(diffY)) && diffTime < 150) {
                        // A tap within 2000 ms of the previous one first cancels the pending
                        // automatic hides. Both branches then toggle the same way: if everything
                        // is visible it is hidden; otherwise, unless the screen is locked, the
                        // controls are shown and a hide is scheduled.
                        if (SystemClock.elapsedRealtime() - lastTapTime < 2000) {
                            cancelHideControls();
                            if (areControlsVisible()) {
                                controlsLayout.setVisibility(View.GONE);
                                topLayout.setVisibility(View.GONE);
                                orientationButton.setVisibility(View.GONE);
                                screenshotButton.setVisibility(View.GONE);
                            } else if (!isLocked) {
                                controlsLayout.setVisibility(View.VISIBLE);
                                topLayout.setVisibility(View.VISIBLE);
                                screenshotButton.setVisibility(View.VISIBLE);
                                // The orientation button stays hidden when rotation is automatic.
                                if (!isAutoRotate)
                                    orientationButton.setVisibility(View.VISIBLE);
                                hideControlsDelayed();
                            }
                        } else {
                            if (areControlsVisible()) {
                                controlsLayout.setVisibility(View.GONE);
                                topLayout.setVisibility(View.GONE);
                                orientationButton.setVisibility(View.GONE);
                                screenshotButton.setVisibility(View.GONE);
                            } else if (!isLocked) {
                                controlsLayout.setVisibility(View.VISIBLE);
                                topLayout.setVisibility(View.VISIBLE);
                                screenshotButton.setVisibility(View.VISIBLE);
                                if (!isAutoRotate)
                                    orientationButton.setVisibility(View.VISIBLE);
                                hideControlsDelayed();
                            }
                        }
                        // Every tap, whether or not it toggles anything, restarts the 2000 ms
                        // window.
                        lastTapTime = SystemClock.elapsedRealtime();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // deltaX and deltaY are rounded up to whole pixels measured from the
                    // ACTION_DOWN point.
                    deltaX = (long) Math.ceil(event.getX() - touchDownX);
                    deltaY = (long) Math.ceil(event.getY() - touchDownY);
                    float disY = y - touchStartY;
                    float disX = x - touchStartX;
                    float absDistanceX = Math.abs(disX);
                    float absDistanceY = Math.abs(disY);
                    float currentX = event.getX();
                    float offsetX = currentX - touchStartX;

                    // A gesture is chosen only while none is active, and once chosen it stays for
                    // the rest of the touch.
                    if (!isAdjustingVolume && !isAdjustingBrightness && !isSeeking) {
                        // Once the finger is more than 80 px from the start on either axis, no
                        // gesture is chosen while it stays that far away. Within that range the
                        // dominant axis decides. For example, 20 px down and 5 px across starts
                        // brightness on the left half and volume on the right half, while 30 px
                        // across and 4 px down starts seeking. Equal distances choose nothing on
                        // that move.
                        if (absDistanceX > 80 || absDistanceY > 80) {
                        } else {
                            double distanceX = Math.abs(deltaX);
                            double distanceY = Math.abs(deltaY);
                            if (distanceY > distanceX) {
                                if (isLeftHalf) {
                                    isAdjustingBrightness = true;
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    // A negative window brightness means the window follows the
                                    // system setting, so the start level is read from the system;
                                    // otherwise the window value is scaled back up by 255.
                                    if (lp.screenBrightness < 0) {
                                        try {
                                            brightnessValue = android.provider.Settings.System.getInt(
                                                    getContentResolver(),
                                                    Settings.System.SCREEN_BRIGHTNESS);
                                        } catch (Settings.SettingNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } else
                                        brightnessValue = (lp.screenBrightness * 255);
                                } else if (isRightHalf) {
                                    isAdjustingVolume = true;
                                    // The volume at the start of the swipe is the base that every
                                    // later move adds to.
                                    startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                }
                            } else if (distanceX > distanceY) {
                                isSeeking = true;
                            }
                        }
                    }
                    // Seeking applies the horizontal offset from the touch start on every move.
                    if (isSeeking) {
                        if (offsetX >= 0) {
                            seekForward(offsetX);
                        } else {
                            seekBackward(offsetX);
                        }
                    }
                    if (isAdjustingBrightness) {
                        // The distance is negated so that an upward swipe raises brightness.
                        disY = (-disY);
                        // A swipe of three screen heights spans the full 255 range. For example,
                        // with displayHeightPx 2000, a 400 px upward swipe gives 400 * 765 / 2000
                        // = 153. From a start of 100 the window gets 253 / 255, about 0.99, and
                        // the label reads 39 + 60 = 99.
                        int brig = (int) (disY * 255 * 3 / displayHeightPx);
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        if ((brightnessValue + brig) / 255 >= 1)
                            lp.screenBrightness = (float) 1.0;
                        else if ((brightnessValue + brig) / 255 <= 0)
                            lp.screenBrightness = (float) 0.01;
                        else
                            lp.screenBrightness = (brightnessValue + brig) / 255;
                        // Saved in the form offset//start, which applyBrightnessValue parses on
                        // the next launch.
                        final String savedBrightness = String.valueOf(brig) + "//" + String.valueOf(brightnessValue);
                        prefs.setSavedBrightness(savedBrightness);
                        brightnessSliderContainer.setVisibility(View.VISIBLE);
                        brightnessCenterLayout.setVisibility(View.VISIBLE);
                        getWindow().setAttributes(lp);
                        // The label is kept between 1 and 100, even when the window level was
                        // clamped.
                        int brightnessPercentage = (int) (brightnessValue * 100 / 255 + disY * 3 * 100 / displayHeightPx);
                        if (brightnessPercentage > 100) {
                            brightnessPercentage = 100;
                        } else if (brightnessPercentage < 1) {
                            brightnessPercentage = 1;

                        }
                        brightnessSlider.setProgress(brightnessPercentage);
                        brightnessPercentText.setText(MessageFormat.format(" {0}", brightnessPercentage));
                    }
                    if (isAdjustingVolume) {
                        volumeCenterLayout.setVisibility(View.VISIBLE);
                        // As with brightness, three screen heights span the full range. For
                        // example, with a stream maximum of 15, displayHeightPx 2000, a start of 5
                        // and a 400 px upward swipe, deltaV is 9, so the stream is set to 14 and
                        // the label reads 33 + 60 = 93. The clamped percentage also goes to
                        // exoPlayer.a as a fraction, here 0.93.
                        disY = (-disY);
                        final int MAX_VOLUME = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int deltaV = (int) (MAX_VOLUME * disY * 3 / displayHeightPx);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, startVolume + deltaV, 0);
                        int startPercentage = startVolume * 100 / MAX_VOLUME;
                        int volumePercentage = (int) (startPercentage + disY * 3 * 100 / displayHeightPx);
                        volumeContainer.setVisibility(View.VISIBLE);
                        if (volumePercentage > 100) {
                            volumePercentage = 100;
                        } else if (volumePercentage < 0) {
                            volumePercentage = 0;
                        }
                        // At 0 percent the mute icon is shown and the number is hidden.
                        if (volumePercentage < 1) {
                            volumeIcon.setImageResource(R.drawable.ic_volume_mute);
                            volumeCenterText.setVisibility(View.GONE);
                        } else if (volumePercentage >= 1) {
                            volumeIcon.setImageResource(R.drawable.ic_volume);
                            volumeCenterText.setVisibility(View.VISIBLE);
                        }
                        exoPlayer.a(volumePercentage / 100f);
                        volumeCenterText.setText(MessageFormat.format(" {0}", volumePercentage));
                        volumeProgress.setProgress(volumePercentage);

                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,"Some Error Occurs");
        }
        return true;
    }

    /**
     * offset is the negative pixel distance from the touch start, added unchanged to
     * exoPlayer.t(). The player is moved only when the result is not below 0, but the label shows
     * the computed value either way. For example, t() 50 and offset -80 give -30, so only the
     * label changes.
     */
    private void seekBackward(float offset) {
        Log.e(logTag, "goBackward: back");
        if (exoPlayer != null) {
            long newPos = (long) (exoPlayer.t() + offset);
            if (newPos >= 0) {
                exoPlayer.a(newPos);
            }
            String text = formatProgressText(newPos, exoPlayer.s());
            showInfoText(text);
        }
    }

    /**
     * Moves the player only while the result stays within exoPlayer.s(). For example, t() 1000,
     * offset 120 and s() 1100 give 1120, so only the label changes.
     */
    private void seekForward(float offset) {
        Log.e(logTag, "goForward: forword");
        if (exoPlayer != null) {
            long newPos = (long) (exoPlayer.t() + offset);
            if (newPos <= exoPlayer.s()) {
                exoPlayer.a(newPos);
            }
            String text = formatProgressText(newPos, exoPlayer.s());
            showInfoText(text);
        }
    }

    /**
     * Shows the seek label at full opacity and cancels any earlier fade. After 500 ms it fades the
     * label out over 200 ms and hides it. The alpha is reset because an earlier fade may have left
     * it at 0.
     */
    @SuppressLint("WrongConstant")
    public void showInfoText(String text) {

        infoText = findViewById(R.id.tv_info_1);
        infoText.setVisibility(View.VISIBLE);
        infoText.setAlpha(1);
        infoText.setText(text);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimatorCompat.with(infoText).animate().alpha(0f).duration(200L).setEndListener(new ViewAnimatorCompat.Animator.EndListener() {
                    @Override
                    public void onAnimationEnd() {
                        infoText.setVisibility(View.GONE);
                    }
                });
            }
        }, 500);
    }

    /**
     * Formats the position and duration by passing their decimal strings to TimeFormatter.format,
     * then joins them with a slash.
     */
    private String formatProgressText(long position, long duration) {
        return TimeFormatter.format("" + position) + " / " + TimeFormatter.format("" + duration);
    }

    /**
     * Time of the last tap from SystemClock.elapsedRealtime, compared against 2000 ms in onTouch.
     */
    private long lastTapTime = 0;

    /**
     * True only when the control bar, the top bar and the orientation button are all VISIBLE;
     * INVISIBLE or GONE on any of them counts as hidden.
     */
    @SuppressLint("WrongConstant")
    private boolean areControlsVisible() {
        return (controlsLayout.getVisibility() != View.GONE || topLayout.getVisibility() != View.GONE || orientationButton.getVisibility() != View.GONE) && controlsLayout.getVisibility() == View.VISIBLE && topLayout.getVisibility() == View.VISIBLE && orientationButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Removes every pending runnable on controlsHandler, which holds only the automatic hides.
     */
    private void cancelHideControls() {
        if (controlsHandler != null) {
            controlsHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Saves the state first, since it is read from the player, then calls exoPlayer.p() and clears
     * the field. The null field tells onResume that a new player is needed. onPause, onStop and
     * onDestroy all call this; later calls find the field null and do nothing.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            savePlayerState();
            exoPlayer.p();
            exoPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
    }

    /**
     * When agd.a is above M the player is built here; otherwise onResume builds it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (agd.a > Build.VERSION_CODES.M) setupPlayer();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onResume() {
        // Builds the player when agd.a is at most M, or when none exists, as after onPause has
        // released it.
        if (agd.a <= Build.VERSION_CODES.M || exoPlayer == null) {
            setupPlayer();
        }
        // On return from the overlay settings screen, the permission is checked once: either the
        // floating player starts or a toast reports that it was not granted.
        if (isAwaitingOverlayPermission) {
            isAwaitingOverlayPermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                startFloatingPlayer();
            } else {
                Toast.makeText(this, "not granted", Toast.LENGTH_SHORT).show();
            }
        }
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    /**
     * Handles the three menu items. Unknown items return false, so the menu treats them as
     * unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_others:
                requestOverlayPermissionAndFloat();
                isMenuShowing = false;
                return true;
            case R.id.action_audio:
                openEqualizer();
                isMenuShowing = false;
                return true;
            case R.id.action_share:
                shareVideo();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Shares the current item as a content URI from FileProvider, built from the item's URL field
     * with the package name as the authority. Any failure, such as a path outside the provider's
     * configured roots, shows a toast.
     */
    private void shareVideo() {
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("video/*");
            Uri uri = FileProvider.getUriForFile(this, getPackageName(), new File(currentVideoPath()));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(sharingIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,getString(R.string.some_error));
        }
    }

    /**
     * The index comes from exoPlayer.r(), so a player must exist.
     */
    private String currentVideoPath() {
        return videoList.get(exoPlayer.r()).getUrl();
    }

    /**
     * Hands the current item's path, exoPlayer.t() under the key video_duration and the current
     * index to the floating service, then closes this activity.
     */
    private void startFloatingPlayer() {
        try {
            Intent intent = new Intent(HDMXPlayerPlayer.this, HDMXPlayerFloatingService.class);
            intent.putExtra("video_url", videoList.get(exoPlayer.r()).getPath());
            intent.putExtra("video_duration", exoPlayer.t());
            intent.putExtra("v_position", exoPlayer.r());
            startService(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,getString(R.string.some_error));
        }
    }

    private void openEqualizer() {
        showEqualizerFragment();
    }

    /**
     * Adds the equalizer fragment over the player root, set up with a colour and the current
     * audioSessionId, and puts it on the back stack under the name equalizer.
     */
    private void showEqualizerFragment() {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("session_id", audioSessionId);
            try {
                getSupportFragmentManager().beginTransaction().add(R.id.rl_player_root, is.b().b(Color.parseColor("#4caf50")).a(audioSessionId).a()).addToBackStack("equalizer").commit();
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(HDMXPlayerPlayer.this,"Some error occurs");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this,getString(R.string.some_error));
        }
    }

    /**
     * Root of the player layout; startPlaybackFromHistory hides it while the start choice is
     * pending.
     */
    private RelativeLayout rootLayout;

    /**
     * Receives the resume dialog's clicks. Resume and start each store the choice as the resume
     * mode when rememberChoice is set, so the next startPlaybackFromHistory skips the dialog.
     * Start sets isStartRequested and resumePlayback sets isResumeStarted, so the dismiss callback
     * starts nothing more. The checkbox only updates rememberChoice, which the buttons read.
     */
    @Override
    public void onClicked(View view) {
        try {
            if (view.getId() == R.id.tv_res_resume_dialog) {
                if (rememberChoice) {
                    prefs.setResumeMode("resume");
                }
                resumePlayback();
            } else if (view.getId() == R.id.tv_start_resume_dialog) {
                if (rememberChoice) {
                    prefs.setResumeMode("start");
                }
                isStartRequested = true;
                // Starts from the same constant that the start mode uses in
                // startPlaybackFromHistory.
                playFromIndex(videoIndex, -9223372036854775807L);
            } else if (view.getId() == R.id.cb_resume_dialog) {
                CheckBox checkBox = (CheckBox) view;
                if (checkBox.isChecked()) {
                    rememberChoice = true;
                } else {
                    rememberChoice = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this, getString(R.string.some_error));
        }
    }

    /**
     * This depends on historyId set by the latest startPlaybackFromHistory call, so it must not
     * run before that method.
     */
    private long getHistoryPosition() {
        return historyStore.getHistory(historyId).getPosition();
    }

    /**
     * The parameter hides the field of the same name; the field is not changed here.
     */
    private void playFromIndex(int videoIndex, long position) {
        exoPlayer.a(videoIndex, position);
        exoPlayer.a(true);
        rootLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the current item's history after the superclass has handled Back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveHistory();
    }

    /**
     * Writes the current position and playPercent to the history store. The key is videoUrl for a
     * URL source, or the path of the list item at currentIndex. The URL branch clears isUrlSource,
     * so later saves and a later setupPlayer use the list branch with the one-item list that
     * setupPlayer stored.
     */
    private void saveHistory() {
        try {
            historyItems = historyStore.getAll();
            LockedFolder history = new LockedFolder();

            if (isUrlSource) {
                isUrlSource = false;
                for (LockedFolder historyObject : historyItems) {
                    if (historyObject.getPath() != null && historyObject.getPath().equals(videoUrl)) {
                        history.setPath(videoUrl);
                        history.setPosition(exoPlayer.t());
                        history.setId(historyObject.getId());
                        history.setPercent(playPercent);
                        break;
                    }
                }
                historyStore.saveHistory(videoUrl, exoPlayer.t(), playPercent);
            } else if (exoPlayer != null && videoList != null && !videoList.isEmpty()) {
                for (LockedFolder historyObject : historyItems) {
                    if (historyObject.getPath() != null && historyObject.getPath().equals(
                            videoList.get(currentIndex).getPath())) {
                        history.setPath(videoList.get(currentIndex).getPath());
                        history.setPosition(exoPlayer.t());
                        history.setId(historyObject.getId());
                        history.setPercent(playPercent);
                        break;
                    }
                }
                historyStore.saveHistory(videoList.get(currentIndex).getPath(), exoPlayer.t(),
                        playPercent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this, "Some Error Occurs");
        }
    }

    /**
     * Runs when the resume dialog closes, and acts only when neither button has started playback.
     * After a relaunch without extras it starts the item at the position from prefs and clears the
     * flag; otherwise it starts from the same constant as the start choice.
     */
    @Override
    public void onResumeDialogDismissed(String path) {
        try {
            if (!isResumeStarted && !isStartRequested) {
                if (isResumeRequested) {
                    isResumeRequested = false;
                    if (exoPlayer != null) {
                        exoPlayer.a(videoIndex, resumePosition);
                        exoPlayer.a(true);
                        rootLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (exoPlayer != null) {
                        exoPlayer.a(videoIndex, -9223372036854775807L);
                        exoPlayer.a(true);
                        rootLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPlayer.this, "Some Error Occurs");
        }
    }

    /**
     * Pauses and swaps the buttons without showing the ad; takeScreenshot uses this.
     */
    private void pausePlayback() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        if (exoPlayer != null && exoPlayer.l()) {
            Log.e("gettime", "2   " + exoPlayer.t());
            exoPlayer.a(false);
            if (progressHandler != null)
                progressHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Dialog of the current pause ad, dismissed by its close button.
     */
    AlertDialog pauseAdDialog;

    /**
     * Pauses playback, then grabs the frame closest to the current position from the item's URL.
     * It plays a shutter sound, saves the frame and shows it in a dialog sized to the layout's own
     * width and height. The preview closes itself, and play() then resumes playback.
     */
    public void takeScreenshot(long time) {

        pausePlayback();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoList.get(videoIndex).getUrl());
        // getFrameAtTime takes microseconds, hence the conversion from exoPlayer.t().
        frameBitmap = retriever.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(exoPlayer.t()), MediaMetadataRetriever.OPTION_CLOSEST);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // MediaPlayer.create prepares the sound, and the completion listener releases it, so each
        // capture frees its own player.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.ss_sound);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
        saveBitmapToStorage(frameBitmap);
        AlertDialog.Builder builder = new AlertDialog.Builder(HDMXPlayerPlayer.this);

        View view = getLayoutInflater().inflate(R.layout.screen_shot, null);
        // call views
        builder.setView(view);
        //Building the custom alert dialog
        final AlertDialog dialog = builder.create();
        //Showing the dialog
        dialog.show();

        ImageView screenshotView = (ImageView) view.findViewById(R.id.di_ss);
        LinearLayout screenshotLayout = (LinearLayout) view.findViewById(R.id.LI_SS);

        screenshotView.setImageBitmap(frameBitmap);
        Log.e("WIDTH" + screenshotLayout.getLayoutParams().width + "Hight:" + screenshotLayout.getLayoutParams().height, "KD");
        // The window takes the width and height that the layout declares for LI_SS.
        dialog.getWindow().setLayout(screenshotLayout.getLayoutParams().width, screenshotLayout.getLayoutParams().height);

        // A local handler posts the auto-close; it is not the field of the same name, so
        // showInfoText cannot cancel it.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                play();
            }
        };
        // The preview closes after 2000 ms, and play() then swaps the play and pause buttons
        // back.
        handler.postDelayed(runnable, 2000);
    }

    /**
     * Saves the bitmap as a full-quality JPEG named after the current time, in a folder named
     * after the app under the external storage root, then asks the media scanner to index it. Two
     * captures in the same second share a name, and the second overwrites the first. A write
     * failure is only logged.
     */
    private void saveBitmapToStorage(Bitmap finalBitmap) {
        Log.v("TAG", "saveImageInCache is called");
        File mediaStorageDir = Environment.getExternalStorageDirectory();
        File myDir = new File(mediaStorageDir.getAbsolutePath() + "/" + getResources().getString(R.string.app_name));
        myDir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fname = timeStamp + ".jpg";
        File file = new File(myDir, fname);
        file.renameTo(file);
        String outFileUri = ("file://"
                + mediaStorageDir.getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/" + fname);
        String outFilePath = mediaStorageDir.getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/" + fname;

        Log.d("cache uri=", outFileUri);

        // try-with-resources closes the stream even when compress fails.
        try (OutputStream out = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            Log.e("tag", "saveImage: not comparesh");
            e.printStackTrace();
        }
        MediaScannerConnection.scanFile(HDMXPlayerPlayer.this, new String[]{outFilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
        });
    }  LinearLayout bannerContainer;
    /**
     * Moves adView into a new dialog's banner container and shows the dialog, which neither Back
     * nor an outside touch can cancel; only the close button dismisses it.
     */
    public void showPauseAd() {
        View interstitialAdView = View.inflate(this, R.layout.pause_ads_dialog, null);
// Create Alert using Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(interstitialAdView);
        // Initialize close button to close the ad dialog
        ImageView closeButton = interstitialAdView.findViewById(R.id.close_ads);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
// Dismiss dialog
                pauseAdDialog.dismiss();
                isAdShownFlag = false;
                if(bannerContainer != null) {
                    // Detaching adView lets the next pause add it to a new container, since a view
                    // can have only one parent.
                    bannerContainer.removeView(adView);
                }
            }
        });
// Find the banner container
        bannerContainer = interstitialAdView.findViewById(R.id.banner_container);
// Add the ad to the view
        bannerContainer.removeAllViews();
        bannerContainer.addView(adView);
// Create dialog from builder
        pauseAdDialog = builder.create();
        // The background is made transparent so that only the layout's own content shows.
        pauseAdDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pauseAdDialog.setCancelable(false);
        pauseAdDialog.setCanceledOnTouchOutside(false);
// Show the dialog
        pauseAdDialog.show();
    }
}
