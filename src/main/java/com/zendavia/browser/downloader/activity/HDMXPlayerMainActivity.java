/*
 * Runs the main screen of a video player. Once storage read permission is granted, it scans the
 * device for videos and groups them by folder name into parallel lists of names, parent paths and
 * count labels. It shows those folders next to a last-played card and a search result list. Row
 * callbacks and a bottom sheet drive the folder actions: hiding renames each video with a leading
 * dot and records it in LockPrefs, while delete and rename work on files directly, or through a
 * document tree grant for paths on the SD card. When no matching grant exists, the operation is
 * parked in fields and a pending flag, and the folder picker opens; onActivityResult then resumes
 * it through handlePendingOperation. At start the screen also repeats a server post until the
 * server confirms it, loads a banner ad, and on every resume compares the Play Store version.
 */
package com.zendavia.browser.downloader.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavia.browser.downloader.R;
import com.zendavia.browser.downloader.classes.AppClass;
import com.zendavia.browser.downloader.classes.HDMXPlayerFloatingService;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.ActionListener;
import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.BottomSheetFragment;
import unnamed.ClickCallback;
import unnamed.DialogAnimation;
import unnamed.FileNameHelper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import com.bumptech.glide.Glide;
import unnamed.ImageVisibility;
import unnamed.LockPrefs;
import unnamed.LockedFolder;
import unnamed.LockedFolderStore;
import unnamed.NetworkUtils;
import unnamed.ParseException;
import unnamed.RateDialogBuilder;
import com.android.volley.Request;
import com.android.volley.Response;
import unnamed.SearchResultAdapter;
import unnamed.SettingsFragment;
import com.android.volley.toolbox.StringRequest;
import unnamed.VideoFile;
import unnamed.VideoListAdapter;
import unnamed.VideoScanner;
import com.android.volley.VolleyError;
import unnamed.XmlParser;

public class HDMXPlayerMainActivity extends BaseActivity implements BottomSheetFragment.OnItemActionListener, ActionListener, PopupMenu.OnMenuItemClickListener, android.widget.PopupMenu.OnMenuItemClickListener {
    /**
     * Set only by enterActionMode and cleared only by exitActionMode, so it is true exactly while
     * the selection toolbar is showing.
     */
    public boolean actionMode = false;
    private SearchResultAdapter searchAdapter;
    private LockPrefs lockPrefs;
    private RelativeLayout normalToolbarLayout, actionModeLayout, lastPlayedLayout, containerLayout, searchLayout;
    private ImageView toolbarMoreIcon, actionMoreIcon, closeActionIcon, deleteActionIcon, searchCloseIcon, searchBackIcon, openSearchIcon, privateFolderIcon, hideMultipleIcon;
    private TextView selectedCountText, lastPlayedTitle, durationText, noVideoText;
    /**
     * allVideos is refilled by each loadVideos call. When a selection is hidden, lockedVideos
     * receives the videos on the SD card and unlockedVideos the rest. lockedVideos also carries
     * the list across a folder pick, because the lock resumes from it. searchResults is rebuilt on
     * every search.
     */
    private ArrayList<VideoFile> allVideos, selectedVideos, unlockedVideos, folderVideos, lockedVideos, searchResults;
    private RecyclerView videoList;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * folderNames, folderPaths and folderCountLabels are parallel: loadVideos fills them so that
     * index i names one folder, its parent directory and its video count. Every row index from the
     * adapter or the bottom sheet is used in all three. selectedPaths holds the full folder paths
     * checked in selection mode. pendingDeletePaths holds SD card paths that wait for a tree
     * grant.
     */
    private ArrayList<String> folderNames, folderPaths, selectedPaths, folderCountLabels, pendingDeletePaths;
    private FragmentManager fragmentManager;
    private EditText searchInput;
    private VideoListAdapter videoAdapter;
    private ArrayList<LockedFolder> lockedFolders;
    private DividerItemDecoration  divider;
    private LockedFolderStore lockedFolderStore;
    private ImageView thumbnailView;
    private RecyclerView searchResultList;
    private ProgressBar loadingBar;
    private FileNameHelper storageHelper;
    private SwipeRefreshLayout refreshLayout;
    /**
     * lockDialog is shared by showLockConfirm and showLockDialog, and each cancel button dismisses
     * the one created last. resultDialog holds the SD card hint, so its own buttons can dismiss
     * it.
     */
    private AlertDialog lockDialog, resultDialog;
    /**
     * Target of the latest rename, set by buildRenamedFile or renameFileOnDisk and read right
     * after a successful rename to rescan the media.
     */
    private File renamedFile;
    /**
     * renameSourcePath and pendingNewName keep an SD card rename until a grant exists. lockedPath
     * holds the dotted path of the file hidden last; it is written by hideFile or lockSingleVideo
     * and read at once to build the LockedFolder record. ownStoragePrefix is the volume segment of
     * the SD card root and stays null when there is no card.
     */
    private String parentPath, renameSourcePath, pendingNewName, lockedPath, pendingPath, ownStoragePrefix;
    /**
     * lockPickPending, sdcardPickPending and renamePending tell handlePendingOperation which
     * operation waits for the folder pick. hasLastPlayed lets closeSearch restore the last-played
     * card. searchActive stops onResume from refreshing that card while results are shown.
     */
    private boolean permissionGranted, initialized, searchActive, sdcardPickPending, lockPickPending, renamePending, hasLastPlayed;
    /**
     * Mirrors the number of checked rows: onItemChecked moves it up or down with each check, and
     * exitActionMode resets it to zero.
     */
    private int selectedCount;
    private AppClass app;
    private AppUtils appUtils;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_main);

        // The flag is kept in the "MyGallery" file. It stays 0 until requestPlusOne gets a success
        // answer, so the post is repeated on every create until then.
        preferences = getSharedPreferences("MyGallery", MODE_PRIVATE);
        int isaddadd = preferences.getInt("isadd_indownload", 0);
        Log.e("checkfordownload","onCreate: download "+isaddadd);
        if (isaddadd==0)
        {
            Log.e("checkfordownload","onCreate: download");
            requestPlusOne();
        }

        try {
            // The banner and all later setup share one try block, so a failure at any step skips
            // the rest and only shows a toast.
            adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = (LinearLayout) findViewById(R.id.adView);

            adContainer.addView(adView);
            adView.loadAd();

            initContainerLayout();
            // With read permission already granted, setup runs now. Otherwise the request goes
            // out, and onRequestPermissionsResult calls initAfterPermission once read is granted.
            // The app field is assigned only in this branch.
            if (hasStoragePermission()) {
                app = (AppClass) getApplicationContext();
                createHiddenFolder();
                permissionGranted = true;
                initAfterPermission();
            } else {
                permissionGranted = false;
                requestStoragePermission();
            }
        } catch (Exception e) {
            AppUtils.showToast(this, "Some Error Occurs");
            e.printStackTrace();
        }
    }

    // Posts the package name once; the flag is stored when the server answers "success".
    void requestPlusOne() {
        // The target URL comes from a string resource, and getParams below sends the package name
        // as the form field "PackageName".
        String url = getResources().getString(R.string.url_plus_one);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("checkforintercourse  ", response);
                try {
                    // The XML reply is converted by XmlParser, and only the content of its
                    // "string" element is checked, ignoring case. Any other answer, a parse
                    // failure or a network error leaves the flag at 0, so the next create posts
                    // again.
                    if (XmlParser.toJson(response).getObject("string").getString("content").equalsIgnoreCase("success")) {
                        Log.e("checkforintercourse", "onResponse: 1");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("isadd_indownload", 1);
                        editor.apply();
                    }
                } catch (ParseException e) {
                    Log.e("checkforintercourse", e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("checkforintercourse", String.valueOf(error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("PackageName", getPackageName());
                return params;
            }
        };
        // Volley runs the request on the application-wide queue and answers later on its
        // listeners, so onCreate continues without waiting.
        AppClass.getInstance().addToRequestQueue(request);
    }

    private void initContainerLayout() {
        containerLayout = (RelativeLayout) findViewById(R.id.rl_container_main);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new version check starts on every resume, so while the store version differs, the
        // update dialog can appear each time the screen returns to the foreground.
        new VersionChecker().execute();
        try {
            // initAfterPermission sets initialized to false, so the resume that follows setup only
            // flips it. Each later resume, when search is closed, refreshes the last-played card,
            // for example after returning from the player.
            if (!initialized) {
                initialized = true;
            } else if (!searchActive && permissionGranted) {
                updateLastPlayed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView is null when creating it in onCreate failed. destroy releases the loaded banner.
        if (adView != null) {
            adView.destroy();
        }



    }

    private void showError() {
        AppUtils.showToast(this, "Some error occur");
    }



    /**
     * Keeps the second path segment of the first SD card root. For example, "/storage/CARD" splits
     * into "", "storage" and "CARD", and "CARD" is kept. Without a card the field stays null, and
     * because equalsIgnoreCase(null) is false, every path then takes the direct file route.
     */
    public void initOwnStoragePrefix() {
        try {
            if (AppUtils.hasExternalSdCard(this)) {
                ownStoragePrefix = getStorageVolumes(this)[0].split(Pattern.quote("/"))[2];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Holds the result between calls, so after an IOException getStorageRootFromPath returns the
     * value from its previous call.
     */
    private String storageRoot;

    /**
     * Returns the second segment of the canonical parent directory. A video
     * "/storage/emulated/0/Movies/a.mp4" gives "emulated". A folder path "/storage/CARD/Movies"
     * has the parent "/storage/CARD" and gives "CARD", which is then compared with
     * ownStoragePrefix.
     */
    public String getStorageRootFromPath(String path) {
        try {
            storageRoot = new File(path).getCanonicalFile().getParent().split(Pattern.quote("/"))[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return storageRoot;
    }


    /**
     * Cuts each app-specific external directory at "/Android" to get its volume root, so
     * "/storage/CARD/Android/data/pkg/files" becomes "/storage/CARD". Because && binds tighter
     * than ||, a root is kept when it is removable on Lollipop or later, or when the
     * SECONDARY_STORAGE variable contains it on any version.
     */
    public static String[] getStorageVolumes(Context context) {
        String SECONDARY_STORAGE = System.getenv("SECONDARY_STORAGE");
        List<String> availableDirectoriesMarshmallow = new ArrayList<>();
        File[] volumes = context.getExternalFilesDirs(null);
        for (File f : volumes) {
            String rootPath = f.getPath().split("/Android")[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageRemovable(f)
                    || SECONDARY_STORAGE != null && SECONDARY_STORAGE.contains(rootPath)) {
                availableDirectoriesMarshmallow.add(rootPath);
            }
        }
        return availableDirectoriesMarshmallow.toArray(new String[0]);
    }

    /**
     * Removes every stored record whose path is not the path of a scanned video, so this must run
     * after loadVideos has filled allVideos. One LockedFolder is reused for each delete with only
     * its id set, so the store's delete has only the id to go on.
     */
    private void syncLockedFolders() {
        ArrayList<LockedFolder> storedFolders = lockedFolderStore.getAll();
        ArrayList<String> storedPaths = new ArrayList<>();
        ArrayList<String> currentFilePaths = new ArrayList<>();
        for (VideoFile videoFile : allVideos) {
            currentFilePaths.add(videoFile.getPath());
        }
        for (LockedFolder lockedFolder : storedFolders) {
            storedPaths.add(lockedFolder.getPath());
        }
        LockedFolder newLockedFolder = new LockedFolder();
        for (int i = 0; i < storedPaths.size(); i++) {
            if (!currentFilePaths.contains(storedPaths.get(i))) {
                int folderId = getLockedFolderId(storedFolders, storedPaths.get(i));
                newLockedFolder.setId(folderId);
                lockedFolderStore.delete(newLockedFolder);
            }
        }
    }

    /**
     * Linear search that returns the id of the first record with an equal path, or 0 when none has
     * it.
     */
    int getLockedFolderId(ArrayList<LockedFolder> lockedFolders, String path) {
        for (LockedFolder lockedFolder : lockedFolders) {
            if (lockedFolder.getPath().equals(path)) {
                return lockedFolder.getId();
            }
        }
        return 0;
    }


    /**
     * Opened in onCreate on the "MyGallery" file and read by requestPlusOne when the answer
     * arrives.
     */
    SharedPreferences preferences;

    /**
     * With no saved path, nothing changes. Otherwise the loop hides the card for each video that
     * doesn't match, and shows it and returns at the first path that contains the saved one. So
     * the card ends visible only when there is a match. With an empty video list, hasLastPlayed
     * stays true and the card is left as it was.
     */
    private void updateLastPlayed() {
        if (!lockPrefs.getLastVideoPath().equalsIgnoreCase("")) {
            hasLastPlayed = true;
            String lastPlayedPath = lockPrefs.getLastVideoPath();
            for (VideoFile videoFile : allVideos) {
                if (videoFile.getPath() != null && videoFile.getPath().contains(lastPlayedPath)) {
                    lastPlayedLayout.setVisibility(View.VISIBLE);
                    String fileName = new File(lockPrefs.getLastVideoPath()).getName();
                    // Keeps the text before the first dot, so "my.clip.mp4" shows as "my".
                    lastPlayedTitle.setText(fileName.substring(0, fileName.indexOf(".")));
                    Glide.with(this).load(lockPrefs.getLastVideoPath()).into(thumbnailView);
                    durationText.setText(String.format("%s/%s", lockPrefs.getPositionText(), lockPrefs.getDurationText()));
                    return;
                }
                hasLastPlayed = false;
                lastPlayedLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares each running service's class name with HDMXPlayerFloatingService; the first match
     * returns true.
     */
    private boolean isFloatingServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (HDMXPlayerFloatingService.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * loadVideos adds one count label per folder, so an empty list means there is nothing to
     * select, and only a toast appears. Otherwise both toolbars swap and every row is rebound.
     */
    private void enterActionMode() {
        try {
            if (folderCountLabels.isEmpty()) {
                AppUtils.showToast(this, "No Folder Available");
            } else {
                actionMode = true;
                actionModeLayout.setVisibility(View.VISIBLE);
                normalToolbarLayout.setVisibility(View.GONE);
                videoAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void setupMoreButton() {
        toolbarMoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });


    }


    /**
     * Wraps the activity in the PopupMenu style, and sends the item clicks of both menus to
     * onMenuItemClick.
     */
    private void showPopupMenu(View v) {
        Context context = new ContextThemeWrapper(HDMXPlayerMainActivity.this, R.style.PopupMenu);
        android.widget.PopupMenu popup = new android.widget.PopupMenu(context, v);



        // Forces the popup helper to show menu icons.
        try {
            for (Field field : popup.getClass().getDeclaredFields())
            {
                // setForceShowIcon is looked up by name on the helper's runtime class. Any
                // reflection failure is only logged, and the menu still opens, without the forced
                // icons.
                if ("mPopup".equals(field.getName()))
                {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupMenuHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method method = classPopupMenuHelper.getMethod("setForceShowIcon",boolean.class);
                    method.invoke(menuPopupHelper,true);
                    break;
                }
            }
        }catch (Exception e )
        {e.printStackTrace();}

        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();

        // One popup serves both toolbars: the normal toolbar's more icon gets the main menu, and
        // the selection toolbar's more icon gets the action menu.
        if (v.getId() == R.id.img_toolbar_main) {
            inflater.inflate(R.menu.hdmxplayermenu_main, popup.getMenu());
        } else {
            inflater.inflate(R.menu.hdmxplayermenu_action, popup.getMenu());
        }
        popup.show();



    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_main);
        setSupportActionBar(toolbar);
    }


    Dialog rateDialog;

    private AdView adView;
    @Override
    public void onBackPressed() {
        try {

            // openSettings adds its fragment to the back stack, so a back press while settings are
            // open only pops the fragment.
            if (fragmentManager!= null && fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            } else {
                // Builds a rate_us dialog and wires its two buttons. The prompt that decides the
                // exit is the RateDialogBuilder below.
                rateDialog = new Dialog(HDMXPlayerMainActivity.this);
                rateDialog.setCancelable(false);
                rateDialog.setContentView(R.layout.rate_us);
                SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);


                TextView rate = (TextView) rateDialog.findViewById(R.id.rate);
                TextView cancel = (TextView) rateDialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rateDialog.dismiss();
                        finish();

                    }
                });
                rate.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void onClick(View v) {
                        // Storing "rate" in "MyPref" makes every later back press finish at once.
                        // commit writes synchronously, before the store opens.
                        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                        prefsEditor.putString("rate", "hi");
                        prefsEditor.commit();
                        String packageName = getPackageName();
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

                        // The store opens as its own document task, kept out of history.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                });
                // Rate goes to the store listing. Exit goes to the home screen and finishes. The
                // prompt only appears while "rate" is unset.
                RateDialogBuilder.Builder builder = new RateDialogBuilder.Builder(HDMXPlayerMainActivity.this);
                builder.setTitle("Rate us if you like the app")
                        .setBackgroundColor(Color.parseColor("#ff3d00"))
                        .setMessage("Do you really want to Exit ?")
                        .setNegativeButtonText("Exit")
                        .setNegativeButtonColor(Color.parseColor("#ff3d00"))
                        .setPositiveButtonText("Rate")
                        .setPositiveButtonColor(Color.parseColor("#99ff3d00"))
                        .setAnimation(DialogAnimation.POP)
                        .setCancelable(true)
                        .setIcon(R.drawable.rate, ImageVisibility.Visible)
                        .onPositiveClicked(new ClickCallback() {
                            @SuppressLint("WrongConstant")
                            @Override
                            public void onClick() {
                                SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
                                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                                prefsEditor.putString("rate", "hi");
                                prefsEditor.commit();

                                String packageName = getPackageName();
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                }

                            }
                        })
                        .onNegativeClicked(new ClickCallback() {
                            @Override
                            public void onClick() {

                                // Sends the user to the launcher before finishing, instead of to a
                                // previous task.
                                rateDialog.dismiss();
                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startActivity(startMain);

                                finish();
                            }
                        });
                // Only the two rate handlers write this key, so once Rate was tapped, the prompt
                // never appears again and back simply finishes.
                String FirstTime = sharedPreferences.getString("rate", null);
                if (FirstTime == null)
                {
                    builder.build();
                } else
                {
                    finish();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * 100 is also written as a literal in onRequestPermissionsResult, so the two must change
     * together.
     */
    private int permissionRequestCode = 100;
    /**
     * Counts results that arrive with another request code, so that only the first of them shows
     * the snackbar.
     */
    private int rationaleCount = 0;

    /**
     * Asks for write and read together, but only while write is missing. The order of this array
     * fixes which grantResults index each permission gets later.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }

    /**
     * Only read access gates setup; write is requested but not checked here.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Resets everything selection mode holds: the counter and its text, the toolbars, the shared
     * path list, and the rows through a rebind.
     */
    public void exitActionMode() {
        selectedCount = 0;
        actionMode = false;
        selectedCountText.setText(R.string.zero_item);
        normalToolbarLayout.setVisibility(View.VISIBLE);
        actionModeLayout.setVisibility(View.GONE);
        selectedPaths.clear();
        videoAdapter.notifyDataSetChanged();
    }

    /**
     * Posted to the refresh layout's queue, so it runs after the current work. The spinner is set
     * and cleared inside the same run, while the reload itself runs synchronously on the main
     * thread.
     */
    public void refreshWithSpinner() {
        refreshLayout.post(new Runnable() {
            public void run() {
                refreshLayout.setRefreshing(true);
                reloadVideoList();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void setupSwipeRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture's spinner is stopped first, and the reload then runs
                // synchronously.
                refreshLayout.setRefreshing(false);
                reloadVideoList();
            }
        });
    }

    /**
     * Rescans, builds a new adapter and updates the card. The extra rebind only runs when folders
     * exist, because setupVideoList creates no adapter for an empty list.
     */
    private void reloadVideoList() {
        videoList.removeItemDecoration(divider);
        loadVideos();
        setupVideoList();
        updateLastPlayed();
        try {
            if (folderNames != null && !folderNames.isEmpty()) {
                videoAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Order matters: the store must exist before syncLockedFolders, the views and lists before
     * loadVideos, and allVideos must be filled before the list, the card and the sync use it.
     * Setting initialized to false makes the next onResume only mark setup as done.
     */
    private void initAfterPermission() {
        showLoading();
        lockedFolderStore = new LockedFolderStore(this);
        initialized = false;
        setupToolbar();
        bindViews();
        initCollections();
        setupMoreButton();
        setupClickListeners();
        loadVideos();
        setupVideoList();
        updateLastPlayed();
        syncLockedFolders();
        setupSwipeRefresh();
        initOwnStoragePrefix();
        setupSearchListeners();
    }

    /**
     * The spinner is bound here, not in bindViews, so this must run before loadVideos and
     * setupVideoList touch it.
     */
    private void showLoading() {
        loadingBar = (ProgressBar) findViewById(R.id.pb_main);
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // A result for another request code only counts, and the snackbar appears on the first
            // such result.
            if (requestCode != permissionRequestCode) {
                rationaleCount += 1;
                if (rationaleCount == 1) {
                    showPermissionSnackbar();
                }
            } else {
                for (String permission : permissions) {
                    // The rationale check holds for a permission that was denied but may still be
                    // asked for, so the snackbar offers to ask again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        showPermissionSnackbar();
                    }
                }
                // grantResults follows the request array: index 0 is write, which creates the
                // hidden folder, and index 1 is read, which runs the full setup. A result with
                // empty arrays throws here and ends in the toast.
                if (requestCode == 100 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createHiddenFolder();
                }
                if (requestCode == 100 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    initAfterPermission();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Creates ".MyVideoPlayer" at the root of external storage, if it is missing.
     */
    private void createHiddenFolder() {
        String filepath = String.valueOf(Environment.getExternalStorageDirectory());
        File file = new File(filepath + "/.MyVideoPlayer");
        if (!file.exists()) {
            file.mkdir();
        }
    }

    private void showPermissionSnackbar() {
        try {
            // The snackbar stays until dismissed, and its OK action asks again. It is anchored to
            // containerLayout, which onCreate binds before any permission path.
            Snackbar.make(containerLayout, R.string.req_perm,
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestStoragePermission();
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupClickListeners() {
        try {
            lastPlayedLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A running floating player is stopped before the full player opens.
                    if (isFloatingServiceRunning(HDMXPlayerMainActivity.this)) {
                        stopService(new Intent(HDMXPlayerMainActivity.this, HDMXPlayerFloatingService.class));
                    }
                    AppClass.launchActivity(HDMXPlayerMainActivity.this, new Intent(HDMXPlayerMainActivity.this, HDMXPlayerPlayer.class));
                }
            });
            deleteActionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "action" type makes deleteItems delete every selected folder.
                    confirmDelete("action", 0);
                }
            });
            closeActionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitActionMode();
                }
            });
            actionMoreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });
            privateFolderIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HDMXPlayerMainActivity.this, HDMXPlayerPrivateList.class);
                    AppClass.launchActivity(HDMXPlayerMainActivity.this, intent);
                }
            });
            hideMultipleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the checked folders needs a confirmation first.
                    showLockConfirm();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * OK hides the selection and then leaves selection mode. Cancel dismisses the dialog made here
     * and also leaves the mode.
     */
    private void showLockConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lock_conform);
        builder.setMessage(R.string.lock_conform_desc);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                lockSelectedVideos();
                exitActionMode();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                lockDialog.dismiss();
                exitActionMode();
            }
        });
        lockDialog = builder.create();
        lockDialog.show();
    }

    private void lockSelectedVideos() {
        try {
            selectedVideos.clear();
            int processed = 0;
            // Replaces each selected path with its last segment.
            for (int i = 0; i < selectedPaths.size(); i++) {
                processed++;
                // Each pass appends the path's last segment and removes the entry at i, stepping
                // back while fewer entries than the list's size were processed. For
                // ["/s/A","/s/B"]: the first pass gives ["/s/B","A"], the second gives ["A","B"],
                // and a last pass on "B", which has no slash, appends and removes "B" itself. The
                // result is ["A","B"].
                selectedPaths.add(selectedPaths.get(i).substring(selectedPaths.get(i).lastIndexOf("/") + 1));
                selectedPaths.remove(i);
                if (processed < selectedPaths.size()) {
                    i--;
                }
            }
            for (int i = 0; i < allVideos.size(); i++) {
                // Matching is by folder name alone, so every folder with a selected name
                // contributes its videos.
                if (selectedPaths.contains(allVideos.get(i).getFolderName())) {
                    selectedVideos.add(allVideos.get(i));
                    String directoryPath = String.valueOf(new File(allVideos.get(i).getPath()).getParentFile());
                }
            }
            // Both lists are cleared and refilled. Here lockedVideos takes the videos on the SD
            // card, and unlockedVideos the ones on other storage.
            if (!(unlockedVideos == null || lockedVideos == null)) {
                lockedVideos.clear();
                unlockedVideos.clear();
            }
            for (int i = 0; i < selectedVideos.size(); i++) {
                if (getStorageRootFromPath(selectedVideos.get(i).getPath()).equalsIgnoreCase(ownStoragePrefix)) {
                    lockedVideos.add(selectedVideos.get(i));
                } else {
                    unlockedVideos.add(selectedVideos.get(i));
                }
            }
            // SD card videos go first. Without a grant they wait for the picker and set
            // lockPickPending, while the other videos are still hidden right away below.
            if (!(lockedVideos == null || lockedVideos.isEmpty())) {
                lockVideosSaf(lockedVideos);
            }
            if (!(unlockedVideos == null || unlockedVideos.isEmpty())) {
                lockVideosInternal(unlockedVideos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * The type and index pass unchanged to deleteItems; Cancel only leaves selection mode.
     */
    private void confirmDelete(String type, int index) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.delete_dialog);
            builder.setMessage(R.string.delete_message);
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteItems(type, index);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    exitActionMode();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteItems(String type, int index) {
        try {
            // Clearing this first lets deleteViaSaf show the SD card hint once per delete, for the
            // first card path only.
            pendingDeletePaths.clear();
            if (type.equalsIgnoreCase("action")) {
                if (selectedPaths.isEmpty()) {
                    Toast.makeText(this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
                } else {
                    for (int i = 0; i < selectedPaths.size(); i++) {
                        deleteVideoFile(selectedPaths.get(i));
                    }
                }
            } else if (type.equalsIgnoreCase("Bottom")) {
                // The sheet's folder is this delete's selection, so the SD card toast counts it.
                selectedPaths.clear();
                selectedPaths.add(folderPaths.get(index));
                deleteVideoFile(folderPaths.get(index));
            }
            // Clears selectedPaths. When card deletes wait for a grant, handlePendingOperation
            // refills the list from pendingDeletePaths.
            exitActionMode();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void deleteVideoFile(String path) {
        try {
            // Paths on the SD card need the document tree. Other paths are deleted directly, and
            // the list is then reloaded.
            if (getStorageRootFromPath(path).equalsIgnoreCase(ownStoragePrefix)) {
                deleteViaSaf(path);
                return;
            }
            File file = new File(path);
            try {
                deleteFileRecursive(file);
                refreshWithSpinner();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * With no grant, each path waits in pendingDeletePaths so handlePendingOperation can resume
     * the whole delete after one folder pick, and the hint is shown for the first of them; with the
     * kept grant the folder is deleted and the list reloaded; with a grant for another tree,
     * nothing is deleted.
     */
    private void deleteViaSaf(String path) {
        try {
            pendingPath = path;
            List<UriPermission> permissionList = getContentResolver().getPersistedUriPermissions();
            // hasMatchingPermission reads index 0, so the empty case must be handled before
            // calling it.
            if (permissionList.size() <= 0) {
                sdcardPickPending = true;
                if (pendingDeletePaths.isEmpty()) {
                    showSdcardHint();
                }
                pendingDeletePaths.add(path);
            } else if (hasMatchingPermission(permissionList)) {
                deleteDocumentFile(this, permissionList.get(0).getUri(), pendingPath);
                refreshWithSpinner();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void openDocumentTree() {
        try {
            // Request code 99 links the picker's result to onActivityResult.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 99);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void showSdcardHint() {
        View view = getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView yesText = (TextView) view.findViewById(R.id.tv_sdcard_hint_yes);
        TextView cancelTxt = (TextView) view.findViewById(R.id.tv_sdcard_hint_cancel);
        builder.setView(view);
        // The picker opens first and the hint is then dismissed; resultDialog is assigned before
        // show, so both buttons can reach it.
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocumentTree();
                resultDialog.dismiss();
            }
        });
        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                // Cancelling the hint leaves selection mode and reports the operation as failed.
                exitActionMode();
                Toast.makeText(HDMXPlayerMainActivity.this, "Failed", Toast.LENGTH_SHORT).show();
            }
        });
        resultDialog = builder.create();
        resultDialog.show();
    }

    /**
     * Walks from the tree root through the path segments, starting at index 3. For
     * "/storage/CARD/Movies/Trip" the walk visits "Movies" and then "Trip", so it reaches the
     * target only when the granted tree is the volume root. A missing segment leaves null, and
     * nothing is deleted.
     */
    public void deleteDocumentFile(Context context, Uri uri, String path) {
        try {
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
            String[] parts = new File(path).getPath().split("\\/");
            for (int i = 3; i < parts.length; i++) {
                if (documentFile != null) {
                    documentFile = documentFile.findFile(parts[i]);
                }
            }
            if (documentFile != null) {
                if (documentFile.delete()) {
                    // The toast counts the whole selection in selectedPaths, not just the one item
                    // deleted in this call.
                    Toast.makeText(this, selectedPaths.size() + " Video Is Deleted", Toast.LENGTH_SHORT).show();
                }
                videoAdapter.setSelectedPaths(selectedPaths);
                videoAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a directory, the method recurses into each child; only files are passed to delete. Each
     * deleted file is rescanned for the media index, and the rows are rebound.
     */
    private void deleteFileRecursive(File fileOrDirectory) throws IOException {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteFileRecursive(child);
                }
            } else if (fileOrDirectory.delete()) {
                appUtils.scanMediaFile(fileOrDirectory.getAbsolutePath(), this);
                videoAdapter.setSelectedPaths(selectedPaths);
                videoAdapter.notifyDataSetChanged();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only request 99 with a result is handled; a cancelled pick returns without any change.
        if (resultCode == RESULT_OK && requestCode == 99 && resultData != null) {
            Uri treeUri = resultData.getData();
            if (treeUri != null) {
                // Only an SD card tree is accepted. Any other choice shows a snackbar and reopens
                // the picker, and this repeats until a card tree is picked or the picker is
                // cancelled.
                if (storageHelper.isSdCardUri(treeUri)) {
                    // The URI is saved before resuming, because the rename branch reads the saved
                    // URI back from LockPrefs.
                    savePersistedUri(resultData);
                    handlePendingOperation(treeUri);
                } else {
                    AppUtils.showSnackbar(this, videoList, "Please select SDCARD");
                    openDocumentTree();
                }
            }
        }
    }

    /**
     * Resumes whichever SD card operation was waiting for the folder pick. Lock takes precedence
     * over delete, and delete over rename, and only the flag of the operation that runs is
     * cleared. Lock resumes with lockedVideos, delete with pendingDeletePaths, and rename with
     * renameSourcePath and pendingNewName, each filled before the picker was shown.
     */
    private void handlePendingOperation(Uri treeUri) {
        if (lockPickPending) {
            lockPickPending = false;
            lockVideosWithUri(lockedVideos, treeUri);
        } else if (sdcardPickPending) {
            sdcardPickPending = false;
            // The folders that waited are the selection of this delete again, so the toast counts
            // them; the list is then reloaded without them.
            selectedPaths.addAll(pendingDeletePaths);
            for (String path : pendingDeletePaths) {
                deleteDocumentFile(this, treeUri, path);
            }
            exitActionMode();
            refreshWithSpinner();
        } else if (renamePending) {
            renamePending = false;
            renameDocumentFolder(Uri.parse(lockPrefs.getSdcardUri()), renameSourcePath, pendingNewName);
        }
    }


    /**
     * Checking adds the row's folder path and unchecking removes the first equal entry, and the
     * count follows both. For example, three checks and one uncheck show "2  items selected".
     */
    public void onItemChecked(View view, int index) {
        try {
            if (((CheckBox) view).isChecked()) {
                selectedPaths.add(folderPaths.get(index));
                selectedCount++;
                updateSelectedCount(selectedCount);
                return;
            }
            selectedPaths.remove(folderPaths.get(index));
            selectedCount--;
            updateSelectedCount(selectedCount);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    public void updateSelectedCount(int selectedCount) {
        if (selectedCount == 0) {
            try {
                selectedCountText.setText(R.string.zero_item);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(this, "Some Error Occurs");
                return;
            }
        }
        // MessageFormat formats the number for the locale, so 1000 can appear as "1,000".
        selectedCountText.setText(MessageFormat.format("{0}  items selected", selectedCount));
    }

    /**
     * Every call makes fresh instances, so a repeated initAfterPermission starts with empty lists
     * and a new selection.
     */
    private void initCollections() {
        appUtils = new AppUtils();
        allVideos = new ArrayList<>();
        folderNames = new ArrayList<>();
        folderPaths = new ArrayList<>();
        lockPrefs = new LockPrefs(this);
        selectedPaths = new ArrayList<>();
        pendingDeletePaths = new ArrayList<>();
        folderVideos = new ArrayList<>();
        selectedVideos = new ArrayList<>();
        lockedFolders = new ArrayList<>();
        unlockedVideos = new ArrayList<>();
        lockedVideos = new ArrayList<>();
        divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        storageHelper = new FileNameHelper();
        folderCountLabels = new ArrayList<>();
        fragmentManager = getSupportFragmentManager();
    }

    /**
     * Must run before the listener setup and the first load, since those use these fields without
     * null checks.
     */
    private void bindViews() {
        videoList = (RecyclerView) findViewById(R.id.rv_main);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_main);
        toolbarMoreIcon = (ImageView) findViewById(R.id.img_toolbar_main);
        lastPlayedLayout = (RelativeLayout) findViewById(R.id.rl_player);
        lastPlayedTitle = (TextView) findViewById(R.id.tv_videoTitle_main);
        durationText = (TextView) findViewById(R.id.tv_duration_main);
        thumbnailView = (ImageView) findViewById(R.id.img_videoThumb_main);
        noVideoText = (TextView) findViewById(R.id.tv_main_noVideo);
        actionModeLayout = (RelativeLayout) findViewById(R.id.rl_tbMain_actionMode);
        normalToolbarLayout = (RelativeLayout) findViewById(R.id.rl_tbMain);
        actionMoreIcon = (ImageView) findViewById(R.id.img_tbMain_actionMore);
        closeActionIcon = (ImageView) findViewById(R.id.img_tbMainAction_Close);
        deleteActionIcon = (ImageView) findViewById(R.id.img_tbMain_actionDelete);
        selectedCountText = (TextView) findViewById(R.id.tv_tbMainSelected);
        openSearchIcon = (ImageView) findViewById(R.id.img_tbMain_OpenSearch);
        searchBackIcon = (ImageView) findViewById(R.id.img_tbMainSearch_back);
        searchCloseIcon = (ImageView) findViewById(R.id.img_tbMainSearch_close);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_tbMainSearch);
        searchInput = (EditText) findViewById(R.id.et_tbMainSearch);
        searchResultList = (RecyclerView) findViewById(R.id.rv_search_main);
        privateFolderIcon = (ImageView) findViewById(R.id.img_tbMainPrivateFolder);
        hideMultipleIcon = (ImageView) findViewById(R.id.img_tbMain_hideMultiple);
    }

    public void setupSearchListeners() {
        try {
            openSearchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSearch();
                }
            });
            searchCloseIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the watcher with an empty query, which lists every
                    // video.
                    searchInput.setText("");
                }
            });
            searchBackIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSearch();
                }
            });
            setupSearchTextWatcher();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void setupSearchTextWatcher() {
        try {
            searchInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Only edits made while the field has focus search, so text set while it is
                    // unfocused leaves the results alone.
                    if (getCurrentFocus() == searchInput) {
                        searchVideos(s.toString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Matches a case-insensitive substring of each title, so "TRIP" finds "Summer trip.mp4", and
     * an empty query matches all. Each call builds a new list, adapter and layout manager, shows
     * the result list, and hides the folder list and the card.
     */
    private void searchVideos(String query) {
        searchResults = new ArrayList<>();
        try {
            for (VideoFile videoFile : allVideos) {
                if (videoFile.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    searchResults.add(videoFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
        layoutManager = new LinearLayoutManager(this);
        searchAdapter = new SearchResultAdapter(searchResults, this);
        searchResultList.setVisibility(View.VISIBLE);
        lastPlayedLayout.setVisibility(View.GONE);
        videoList.setVisibility(View.GONE);
        searchResultList.setAdapter(searchAdapter);
        searchResultList.setLayoutManager(layoutManager);
        searchAdapter.setListener(this);
    }

    /**
     * The text is cleared before the visibility is reset. If the field still has focus, the search
     * this triggers shows the result list, and the lines that follow hide it again. The card
     * reappears only if it was shown before, and it is refreshed only after setup has finished.
     */
    private void closeSearch() {
        searchActive = false;
        refreshLayout.setEnabled(true);
        searchInput.setText("");
        searchResults.clear();
        videoList.setVisibility(View.VISIBLE);
        normalToolbarLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        searchResultList.setVisibility(View.GONE);
        AppUtils.hideKeyboard(this);
        if (hasLastPlayed) {
            lastPlayedLayout.setVisibility(View.VISIBLE);
        }
        if (initialized) {
            updateLastPlayed();
        }
    }
    private void openSearch() {
        try {
            searchActive = true;
            // Pull-to-refresh is off while searching and comes back in closeSearch.
            refreshLayout.setEnabled(false);
            searchInput.requestFocus();
            normalToolbarLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            lastPlayedLayout.setVisibility(View.GONE);
            AppUtils.showKeyboard(this, searchInput);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }
    private void setupVideoList() {
        try {
            // With no folders, the spinner hides, the empty text shows, and no adapter is created,
            // so the previous adapter stays in place.
            if (folderNames == null || folderNames.isEmpty()) {
                loadingBar.setVisibility(View.GONE);
                noVideoText.setVisibility(View.VISIBLE);
                return;
            }
            noVideoText.setVisibility(View.GONE);
            videoAdapter = new VideoListAdapter(folderNames, folderCountLabels, this);
            layoutManager = new LinearLayoutManager(this);
            videoList.setLayoutManager(layoutManager);
            videoList.setAdapter(videoAdapter);
            videoAdapter.setListener(this);
            // The adapter gets the same selection list that onItemChecked and exitActionMode
            // change.
            videoAdapter.setSelectedPaths(selectedPaths);
            loadingBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(View view, int index) {
        try {
            // The view id picks the action. The index points into folderNames for the more icon
            // and the row card, and into searchResults for a search row.
            if (view.getId() == R.id.img_row_more) {
                BottomSheetFragment bottomSheetFragment = new BottomSheetFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("pos", index);
                bundle.putString("name_file", folderNames.get(index));
                bottomSheetFragment.setArguments(bundle);
                bottomSheetFragment.show(getSupportFragmentManager(), "exampleBottomSheet");
            } else if (view.getId() == R.id.cv_roe_main) {
                // Selection mode ends before the folder's own list opens.
                exitActionMode();
                try {
                    String folderName = folderNames.get(index);
                    Intent intent = new Intent(this, HDMXPlayerVideoList.class);
                    intent.putExtra("FROM", "main_page");
                    intent.putExtra("mName", folderName);
                    AppClass.launchActivity(this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (view.getId() == R.id.cv_row_videoList) {
                Intent intent = new Intent(this, HDMXPlayerPlayer.class);
                intent.putExtra("FROM", "main_search");
                intent.putExtra("video_url_search", searchResults.get(index).getPath());
                AppClass.launchActivity(this, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    @Override
    public void onItemLongClick(View view, final int index) {
        // A long press on any row enters selection mode, whatever row it is.
        enterActionMode();
    }

    public void loadVideos() {
        try {
            // The folder lists are cleared with the videos, so they always describe the latest
            // scan.
            allVideos.clear();
            folderNames.clear();
            folderPaths.clear();
            folderCountLabels.clear();
            loadingBar.setVisibility(View.VISIBLE);
            new VideoScanner().scan(this, allVideos);
            for (int i = 0; i < allVideos.size(); i++) {
                // Entries whose file no longer exists are removed; i-- re-checks the element that
                // shifted into the freed slot.
                if (!new File(allVideos.get(i).getPath()).exists()) {
                    allVideos.remove(i);
                    i--;
                }
            }
            for (int i = 0; i < allVideos.size(); i++) {
                int j = 0;
                while (j < folderNames.size()) {
                    if (folderNames.get(j).equalsIgnoreCase(allVideos.get(i).getFolderName())) {
                        break;
                    }
                    j++;
                }
                // Only a name not yet seen, ignoring case, adds a folder. For videos with folder
                // names "Movies", "movies" and "Camera", the names become ["Movies","Camera"],
                // each path comes from the first video of that name, and the labels become
                // ["2","1"].
                if (j == folderNames.size()) {
                    folderNames.add(allVideos.get(i).getFolderName());
                    folderPaths.add(String.valueOf(new File(allVideos.get(i).getPath()).getParentFile()));
                }
            }
            for (String name : folderNames) {
                computeFolderCount(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * The label ends as the number of videos with that name, ignoring case, so three matches give
     * "3". Without any match it stays "", but each name comes from a scanned video, so at least
     * "1" appears.
     */
    private void computeFolderCount(String folderName) {
        try {
            String countLabel = "";
            int videoCount = 1;
            for (int k = 0; k < allVideos.size(); k++) {
                if (folderName.equalsIgnoreCase(allVideos.get(k).getFolderName())) {
                    countLabel = String.valueOf(videoCount);
                    videoCount++;
                }
            }
            folderCountLabels.add(countLabel);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    @Override
    public void onItemAction(String action, int position) {
        try {
            // The bottom sheet sends these action strings together with the row position. Any
            // other string does nothing.
            if (action.equalsIgnoreCase("for_hide")) {
                showLockDialog(position);
            } else if (action.equalsIgnoreCase("properties_main")) {
                noOp(position);
            } else if (action.equalsIgnoreCase("rename_main")) {
                String folderName = getFolderName(position);
                showRenameDialog(position, folderName);
            } else if (action.equalsIgnoreCase("delete_main")) {
                deleteFolderAt(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void deleteFolderAt(int position) {
        confirmDelete("Bottom", position);
    }

    private String getFolderName(int position) {
        return folderNames.get(position);
    }

    private void showRenameDialog(int position, String title) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setText(title);
            dialogBuilder.setView(input);
            dialogBuilder.setTitle("Rename to");
            dialogBuilder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    renameFolderAt(input.getText().toString(), position);
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(HDMXPlayerMainActivity.this, "Cancel", Toast.LENGTH_SHORT).show();
                }
            });
            dialogBuilder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void renameFolderAt(String newTitle, int position) {
        try {
            String oldPath = folderPaths.get(position);
            String currentName = new File(folderPaths.get(position)).getName();
            // Blank names, and names equal to the folder's directory name ignoring case, are
            // ignored, so "movies" for "Movies" does nothing.
            if (newTitle.trim().length() == 0 || newTitle.equalsIgnoreCase(currentName)) {
                return;
            }
            renameFolderPath(oldPath, newTitle);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void renameFolderPath(String oldPath, String newName) {
        try {
            // A folder on the SD card is renamed through the document tree; any other folder is
            // renamed with File.renameTo.
            if (getStorageRootFromPath(oldPath).equalsIgnoreCase(ownStoragePrefix)) {
                startRename(oldPath, newName);
            } else {
                renameFile(oldPath, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void startRename(String path, String newName) {
        try {
            // Both values are stored before the grant check, so handlePendingOperation can resume
            // the rename after a folder pick.
            renameSourcePath = path;
            pendingNewName = newName;
            if (hasSdcardPermission()) {
                renameDocumentFolder(Uri.parse(lockPrefs.getSdcardUri()), path, newName);
                return;
            }
            renamePending = true;
            showSdcardHintForRename();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }
    private void renameDocumentFolder(Uri treeUri, String fullPath, String newName) {
        try {
            DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
            String[] parts = new File(fullPath).getPath().split("\\/");
            // Same walk as deleteDocumentFile, from segment 3 on. A missing segment leaves null,
            // and the rename is skipped without a message.
            for (int i = 3; i < parts.length; i++) {
                if (documentFile != null) {
                    documentFile = documentFile.findFile(parts[i]);
                }
            }
            if (documentFile != null) {
                renameDocument(documentFile, fullPath, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void renameDocument(DocumentFile documentFile, String fullPath, String newName) {
        try {
            // DocumentFile.renameTo takes only a display name. buildRenamedFile runs first, so
            // renamedFile already holds the new path when scanMediaFile reads it. For example,
            // "/storage/CARD/Movies" renamed to "Clips" becomes "/storage/CARD/Clips", and "Clips"
            // is passed.
            if (documentFile.renameTo(buildRenamedFile(documentFile, fullPath, newName).getName())) {
                appUtils.scanMediaFile(renamedFile.getAbsolutePath(), this);
                loadingBar.setVisibility(View.VISIBLE);
                refreshAfterRename();
            } else {
                AppUtils.showSnackbar(this, videoList, "some Error occurs");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    public void refreshAfterRename() {
        try {
            // The reload starts 1000 ms later, on the calling thread's looper; the spinner is
            // hidden and the snackbar shown in that same run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshWithSpinner();
                    loadingBar.setVisibility(View.GONE);
                    AppUtils.showSnackbar(HDMXPlayerMainActivity.this, videoList, "Folder is Renamed");
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private File buildRenamedFile(DocumentFile documentFile, String fullPath, String newName) {
        File oldFile = new File(fullPath);
        // The new name stays in the old parent directory, and the path is kept in renamedFile for
        // the media rescan.
        renamedFile = new File(oldFile.getParent(), newName);
        return renamedFile;
    }

    private void showSdcardHintForRename() {
        showSdcardHint();
    }

    private boolean hasSdcardPermission() {
        List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
        // True only when at least one grant is persisted and the first of them equals the URI
        // saved in LockPrefs.
        return permissions.size() > 0 && hasMatchingPermission(permissions);
    }

    private void renameFile(String sourcePath, String newName) {
        // After a successful rename, the new path is rescanned and a delayed reload follows; a
        // failed rename only shows a snackbar.
        if (renameFileOnDisk(sourcePath, newName)) {
            appUtils.scanMediaFile(renamedFile.getAbsolutePath(), this);
            loadingBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
        } else {
            AppUtils.showSnackbar(this, videoList, "Some error occurs");
        }
    }

    private boolean renameFileOnDisk(String sourcePath, String newName) {
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            // renamedFile is set only when the source exists, and the rename then moves it within
            // the same parent, e.g. "/storage/emulated/0/Movies" to "/storage/emulated/0/Clips".
            renamedFile = new File(sourceFile.getParent(), newName);
        }
        return sourceFile.renameTo(renamedFile);
    }

    private void loadLockedFolderVideos(int position) {
        try {
            folderVideos.clear();
            String targetFolder = folderNames.get(position);
            // parentPath ends as the parent of the last matching video, and lockVideos uses it to
            // choose the route. With an empty name or no videos, an empty list is passed on, with
            // parentPath left from an earlier call.
            if (!(allVideos == null || allVideos.isEmpty() || targetFolder.isEmpty())) {
                for (int j = 0; j < allVideos.size(); j++) {
                    if (targetFolder.equalsIgnoreCase(allVideos.get(j).getFolderName())) {
                        folderVideos.add(allVideos.get(j));
                        parentPath = String.valueOf(new File(allVideos.get(j).getPath()).getParentFile());
                    }
                }
                for (int k = 0; k < folderVideos.size(); k++) {
                    if (!new File(folderVideos.get(k).getPath()).exists()) {
                        folderVideos.remove(k);
                        k--;
                    }
                }
            }
            lockVideos(folderVideos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLockDialog(int position) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.lock_conform);
            dialogBuilder.setMessage(R.string.lock_conform_desc);
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK collects the row's videos and hides them; cancel dismisses the dialog
                    // made here.
                    loadLockedFolderVideos(position);
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    lockDialog.dismiss();
                }
            });
            lockDialog = dialogBuilder.create();
            lockDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void lockVideos(ArrayList<VideoFile> files) {
        try {
            // For the SD card, the files are copied into lockedVideos first, because a resumed
            // lock after the folder pick reads that field.
            if (getStorageRootFromPath(parentPath).equalsIgnoreCase(ownStoragePrefix)) {
                if (!(files == null || lockedVideos == null)) {
                    lockedVideos.clear();
                    lockedVideos.addAll(files);
                }
                lockVideosSaf(files);
                return;
            }
            lockVideosInternal(files);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void lockVideosInternal(ArrayList<VideoFile> lockedVideos) {
        // Each hidden video rescans its old path, adds a record, saves the list, shows a snackbar
        // and reloads. A non-numeric id stops the loop with a toast, and videos hidden before it
        // stay hidden.
        for (int i = 0; i < lockedVideos.size(); i++) {
            try {
                if (hideFile(new File(lockedVideos.get(i).getPath()))) {
                    appUtils.scanMediaFile(lockedVideos.get(i).getPath(), this);
                    LockedFolder lockedFolder = new LockedFolder();
                    lockedFolder.setId(Integer.parseInt(lockedVideos.get(i).getId()));
                    lockedFolder.setPath(lockedPath);
                    lockedFolder.setName(new File(lockedPath).getName());
                    // The in-memory list is replaced by the stored one, so the saved list gets the
                    // new record on top of whatever was already stored.
                    lockedFolders.clear();
                    lockedFolders = lockPrefs.getLockedFolders();
                    lockedFolders.add(lockedFolder);
                    lockPrefs.saveLockedFolders(lockedFolders);
                    AppUtils.showSnackbar(this, videoList, "Folder is locked");
                    refreshWithSpinner();
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                AppUtils.showToast(this, "Some Error Occurs");
                return;
            }
        }
    }


    private void lockVideosSaf(ArrayList<VideoFile> videos) {
        try {
            List<UriPermission> uriPermissionList = getContentResolver().getPersistedUriPermissions();
            // With no grant, the lock waits for the picker. With the saved grant, it runs now.
            // With a grant for another tree, nothing happens.
            if (uriPermissionList.size() <= 0) {
                lockPickPending = true;
                showSdcardHint();
            } else if (hasMatchingPermission(uriPermissionList)) {
                lockVideosWithUri(videos, uriPermissionList.get(0).getUri());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void lockVideosWithUri(ArrayList<VideoFile> videos, Uri tree) {
        for (int i = 0; i < videos.size(); i++) {
            try {
                // Each video starts a fresh walk from the tree root, since the walk replaces
                // documentFile as it goes down.
                DocumentFile documentFile = DocumentFile.fromTreeUri(this, tree);
                File videoFile = new File(videos.get(i).getPath());
                int id = Integer.parseInt(videos.get(i).getId());
                String[] parts = videoFile.getPath().split("\\/");
                for (int j = 3; j < parts.length; j++) {
                    if (documentFile != null) {
                        documentFile = documentFile.findFile(parts[j]);
                    }
                }
                if (documentFile != null) {
                    lockSingleVideo(new File(videos.get(i).getPath()), documentFile, videos.get(i).getPath(), id);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                AppUtils.showToast(this, "Some Error Occurs");
                return;
            }
        }
    }

    private void lockSingleVideo(File file, DocumentFile documentFile, String path, int id) {
        try {
            String parentPath = file.getParent();
            String oldFileName = file.getName();
            // Prefixes the file name with a dot in the same folder, so
            // "/storage/CARD/Movies/a.mp4" becomes "/storage/CARD/Movies/.a.mp4". renameTo
            // receives ".a.mp4", and the record keeps the dotted path.
            lockedPath = new File(parentPath, "." + oldFileName).getPath();
            if (documentFile.renameTo(lockedPath.substring(lockedPath.lastIndexOf("/") + 1))) {
                appUtils.scanMediaFile(path, this);
                LockedFolder lockedFolder = new LockedFolder();
                lockedFolder.setId(id);
                lockedFolder.setPath(lockedPath);
                lockedFolder.setName(new File(lockedPath).getName());
                lockedFolders.clear();
                lockedFolders = lockPrefs.getLockedFolders();
                lockedFolders.add(lockedFolder);
                lockPrefs.saveLockedFolders(lockedFolders);
                AppUtils.showSnackbar(this, videoList, "Folder is locked");
                refreshWithSpinner();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    public boolean hideFile(File src) {
        File dest = null;
        boolean success = false;
        try {
            if (src.exists()) {
                String parentPath = src.getParent();
                String oldFileName = src.getName();
                // For "/sdcard/Movies/a.mp4", dest becomes "/sdcard/Movies/.a.mp4", and lockedPath
                // gets the same value for the caller's record.
                dest = new File(parentPath, "." + oldFileName);
                lockedPath = dest.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        } finally {
            // The rename sits in finally, so it is attempted even after an exception in the try;
            // success stays false only when renameTo fails.
            success = src.renameTo(dest);
        }
        return success;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every listed id returns true, even those that do nothing, such as the properties and
        // share items of the action menu; any other id returns false.
        switch (item.getItemId()) {
            case R.id.action_list_action_properties:
                break;
            case R.id.action_list_action_share:
                break;
            case R.id.action_main_:
                enterActionMode();
                break;
            case R.id.action_main_settings:
                try {
                    openSettings();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(this, "Some Error Occurs");
                    break;
                }
            case R.id.more_apps:
                // Opens the store's developer page with AppConstants.DEVELOPER_ID.
                Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + AppConstants.DEVELOPER_ID));
                startActivity(moreAppsIntent);
                break;
            case R.id.privacy_policy:
                // Without a network connection, only a toast appears and the policy screen isn't
                // opened.
                if (!NetworkUtils.isNetworkAvailable(HDMXPlayerMainActivity.this)) {
                    Toast.makeText(HDMXPlayerMainActivity.this, "No Internet Connection..", Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                AppClass.launchActivity(HDMXPlayerMainActivity.this, intent);

                break;
            case R.id.rate:
                try {
                    // The market scheme is tried first, and the web store page is used when no app
                    // handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.share:
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = "Best Android HD Video Player\nHD Video Player is one of the most flexible and customizable video player available on Play Store\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Share Via:"));
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            default:
                return false;
        }
        return true;
    }

    private void openSettings() {
        try {
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Added with a back stack entry, so onBackPressed pops the fragment instead of
            // leaving.
            transaction.add(R.id.rl_container_main, fragment);
            transaction.addToBackStack("");
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void savePersistedUri(Intent response) {
        try {
            Uri uri = response.getData();
            // The URI string is saved first; taking the persistable read and write grant makes it
            // show up in getPersistedUriPermissions on later launches.
            lockPrefs.saveSdcardUri(uri.toString());
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    public boolean hasMatchingPermission(List<UriPermission> list) {
        // Compares only the first persisted grant, and the list must not be empty. Callers check
        // its size before calling.
        return list.get(0).getUri().toString().equals(lockPrefs.getSdcardUri());
    }

    private void noOp(int pos) {
    }

    // Reads the current store version from the app's Play Store page.
    @SuppressLint("StaticFieldLeak")
    class VersionChecker extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a background thread. onPostExecute then hands the result to showUpdateDialog
            // on the main thread.
            return fetchStoreVersion(voids);
        }

        @Override
        protected void onPostExecute(String newVersion) {
            showUpdateDialog(newVersion);
        }

        protected String fetchStoreVersion(Void... params) {
            String newVersion = null;
            try {
                // Fetches the English store page with a 30000 ms timeout, a desktop browser user
                // agent and a referrer.
                Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en").timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get();
                if (doc != null) {
                    // newVersion ends as the own text of the last sibling of the last element
                    // whose own text contains "Current Version". It stays null when no such
                    // element exists or the fetch throws.
                    for (Element element : doc.getElementsContainingOwnText("Current Version")) {
                        if (element.siblingElements() != null) {
                            for (Element subElement : element.siblingElements()) {
                                newVersion = subElement.ownText();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return newVersion;
        }

        protected void showUpdateDialog(String storeVersion) {
            super.onPostExecute(storeVersion);
            try {
                assert storeVersion != null;
                // The fetched text is used as a regular expression that must match all of "1.7".
                // An equal text matches, while "1.8" doesn't, so the dialog appears; it can't be
                // cancelled and leads to the store listing.
                if (!"1.7".matches(storeVersion)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(HDMXPlayerMainActivity.this);
                    alert.setTitle("Update Is Available");
                    alert.setCancelable(false);
                    alert.setMessage("New Update Is Available On PlayStore \nUpdate App And Enjoy!");
                    alert.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());

                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                            goToMarket.addFlags(
                                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }


                        }
                    });

                    alert.show();

                }
                // Logs the fixed local version next to whatever the page gave, null included.
                Log.e("update", "Current version 1.7playstore version " + storeVersion);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

    }

    AlertDialog updateDialog = null;

}
