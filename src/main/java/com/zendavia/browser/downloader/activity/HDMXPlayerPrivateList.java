/*
 * Shows the videos a user has locked as a selectable list or three-column grid, and lets the user
 * play, unlock or delete them. Rows come from the saved locked entries in LockPrefs, merged with
 * matching LockedFolderStore entries. Separator rows are then inserted for the current layout.
 * Unlocking renames a file to drop the first character of its name, and deleting removes the file.
 * Both go straight through java.io.File when they can, and through a persisted SD-card
 * document-tree grant otherwise. When no grant exists, a static pending flag plus a kept copy of
 * the items carry the action across the folder picker until onActivityResult resumes it.
 */
package com.zendavia.browser.downloader.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavia.browser.downloader.R;
import com.zendavia.browser.downloader.classes.AppClass;
import com.zendavia.browser.downloader.classes.HDMXPlayerFloatingService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import android.support.v7.app.AlertDialog;
import unnamed.ActionListener;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.FileNameHelper;
import unnamed.LockPrefs;
import unnamed.LockedFolder;
import unnamed.LockedFolderStore;
import unnamed.VideoBottomSheet;
import unnamed.VideoFile;
import unnamed.VideoListAdapter;

/**
 * The activity is its own listener for row clicks, checkbox changes, bottom-sheet actions and
 * popup-menu items, so all of these arrive in the methods below.
 */
public class HDMXPlayerPrivateList extends BaseActivity implements VideoBottomSheet.OnVideoItemActionListener, ActionListener, PopupMenu.OnMenuItemClickListener {
    /**
     * True while the selection bar is shown. It is read through the public field, and
     * enterActionMode and exitActionMode flip it before redrawing the adapter.
     */
    public boolean isActionMode = false;
    private ImageView moreButton;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ImageView moreActionButton;
    /**
     * Last result of resolveStorageRoot. When canonicalising a path throws IOException, that
     * method returns this previous value.
     */
    private String storageRoot;
    /**
     * Names of every LockedFolderStore entry, used by loadVideoItems to test which saved private
     * paths have a store match.
     */
    private ArrayList<String> videoNames;
    private RelativeLayout actionModeBar;
    private ImageView viewToggleButton;
    private VideoListAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private RelativeLayout toolbarLayout;
    private ImageView actionCloseButton;
    private ImageView backButton;
    private TextView selectedLabel;
    /**
     * Mirrors the number of checked rows. onItemChecked raises and lowers it, and exitActionMode
     * resets it to zero.
     */
    private int selectedCount = 0;
    private ImageView actionDeleteButton;
    /**
     * Set when a delete needs SD-card access that has not been granted yet. handlePermissionResult
     * clears it and reruns the delete.
     */
    public static boolean pendingBatchDelete;
    /**
     * Rows the user has ticked, or the single row a bottom-sheet action targets. exitActionMode
     * empties it, so anything that must outlive a dialog copies it first.
     */
    public ArrayList<LockedFolder> selectedItems;
    /**
     * Layout saved in LockPrefs: 0 builds the list, 1 builds the grid, and any other value leaves
     * the RecyclerView without an adapter.
     */
    private int viewMode;
    /**
     * True only for an unlock started from a row's bottom sheet. It makes unlockItemAt add the
     * tapped row rather than split the selection by volume.
     */
    public static boolean pendingUnlock;
    private TextView titleText;
    private LockPrefs dataManager;
    /**
     * The rows the adapter shows, in order, including type-2 and type-3 separator entries.
     * Positions passed to click callbacks index into this list.
     */
    private ArrayList<LockedFolder> videoItems;
    public static boolean privateMode;
    public static boolean videoDeleted;
    /**
     * Filled by partitionByStorage with selected items whose storage root differs from
     * currentStorage. These go through a plain file rename.
     */
    private ArrayList<LockedFolder> otherStorageItems;
    private AppUtils fileUtils;
    public static boolean initialized;
    /**
     * Filled by partitionByStorage with selected items on the current storage root. These go
     * through the document-tree grant.
     */
    private ArrayList<LockedFolder> currentStorageItems;
    /**
     * Third path segment of the first storage volume, set only when an external SD card is
     * present. If it stays null, equalsIgnoreCase(null) is false, so every item takes the rename
     * route.
     */
    private String currentStorage;
    /**
     * Set when an unlock needs the SD-card grant. onActivityResult, via handlePermissionResult,
     * then unlocks unlockedItems with the picked tree.
     */
    public static boolean pendingTreeUnlock;
    private FileNameHelper uriChecker;
    private LockedFolderStore videoStore;
    /**
     * Saved locked entries from LockPrefs with separators removed. Unlocks and deletes prune it by
     * path and write it back through saveLockedFolders.
     */
    private ArrayList<LockedFolder> privateItems;
    private ArrayList<VideoFile> unlockedFolders;
    private AlertDialog unlockDialog;
    private ImageView hideMultipleButton;
    /**
     * Items waiting on the folder picker for an unlock, or, after a rename unlock, the items whose
     * rename succeeded.
     */
    private ArrayList<LockedFolder> unlockedItems;
    /**
     * Copy of the selection taken when a delete first needs the SD-card grant. It survives
     * exitActionMode clearing selectedItems.
     */
    private ArrayList<LockedFolder> pendingDeleteItems;
    private ArrayList<LockedFolder> displayItems;
    /**
     * Path of the file currently being deleted through the document tree. deleteWithPermission
     * sets it before checking grants.
     */
    private String pendingPath;
    /**
     * Target of the last rename, set before the rename is tried. Callers read its absolute path
     * for the media scan only after a success.
     */
    private File renamedFile;
    private AlertDialog sdcardDialog;
    /**
     * Incremented once for each type-3 separator that addListSeparators or addGridSeparators
     * inserts.
     */
    public static int headerCount;
    private ArrayList<VideoFile> folderList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_private_list);
        // The order matters: views must be bound before setupToolbar sets titleText. initFields
        // creates dataManager and the lists before loadPrivateItems and loadVideoItems fill them.
        // Rows must exist before setupRecyclerView picks a layout. Any exception only shows a
        // toast, leaving the screen partly set up.
        try {
            bindViews();
            initFields();
            initStoragePath();
            setupToolbar();
            loadPrivateItems();
            setupMoreButton();
            loadVideoItems();
            setupRecyclerView();
            setupClickListeners();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerPrivateList.this, "Some Error Occurs");
        }
    }


    public void initStoragePath() {
        try {
            // For an SD path such as "/storage/ABCD-1234", splitting on "/" gives "", "storage",
            // "ABCD-1234", so index 2 is the volume name that later comparisons use.
            if (AppUtils.hasExternalSdCard(this)) {
                currentStorage = HDMXPlayerMainActivity.getStorageVolumes(this)[0].split(Pattern.quote("/"))[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    private void addAllToBrowse(ArrayList<LockedFolder> items) {
        try {
            // displayItems is filled only here, from the rows just built by loadVideoItems.
            this.displayItems.addAll(items);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    /**
     * The player drops the separator entries (types 2 and 3) from the list it is sent, so the
     * tapped video's place there is the count of videos above it.
     */
    public int playerIndexOf(int position) {
        // Counts the non-separator rows before position. For rows v0, S2, v1, v2, S3, v3, tapping
        // v3 at position 5 counts v0, v1 and v2 and returns 3. The size bound stops the loop at
        // the list end.
        int index = 0;
        for (int i = 0; i < position && i < this.videoItems.size(); i++) {
            if (this.videoItems.get(i).getType() != 2 && this.videoItems.get(i).getType() != 3) {
                index++;
            }
        }
        return index;
    }


    private void addListSeparators() {
        // Any separators from an earlier layout are stripped first, so switching layouts does not
        // stack them.
        removeSeparators();

        // Needs at least two rows. The loop walks the list while it grows, so inserted separators
        // are themselves counted by repeat.
        if (this.videoItems != null && this.videoItems.size() > 1) {
            int repeat = 0;
            for (int i = 0; i < this.videoItems.size(); i++) {
                // For seven videos v0..v6: at i=1 a type-2 entry goes to index 1. At i=4 repeat
                // reaches 5, and a type-3 entry goes to index 4. The result is v0, S2, v1, v2, S3,
                // v3, v4, v5, v6.
                if (i == 1) {
                    LockedFolder separator = new LockedFolder();
                    separator.setType(2);
                    this.videoItems.add(1, separator);
                }
                repeat++;
                if (repeat == 5) {
                    headerCount++;
                    LockedFolder separator = new LockedFolder();
                    separator.setType(3);
                    this.videoItems.add(i, separator);
                    repeat = 0;
                }
            }
        }
    }


    public String resolveStorageRoot(String path) {
        try {
            // Takes index 2 of the canonical parent path split on "/". For example,
            // "/storage/emulated/0/Movies/a.mp4" has parent "/storage/emulated/0/Movies", which
            // yields "emulated". Symbolic links are resolved first because getCanonicalFile is
            // used.
            this.storageRoot = new File(path).getCanonicalFile().getParent().split(Pattern.quote("/"))[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this.storageRoot;
    }

    private void removeSeparators() {
        try {
            // Runs only with two or more rows. The i-- after each removal re-checks the index that
            // the next element has shifted into, so adjacent separators are all removed.
            if (this.videoItems != null && this.videoItems.size() > 1) {
                for (int i = 0; i < this.videoItems.size(); i++) {
                    if (this.videoItems.get(i).getType() == 2) {
                        this.videoItems.remove(i--);
                    } else {
                        if (this.videoItems.get(i).getType() == 3) {
                            this.videoItems.remove(i--);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "some error remove", Toast.LENGTH_SHORT).show();
        }
    }

    private void removeSeparatorsFromPrivate() {
        try {
            // Unlike removeSeparators, this also runs on a single entry, since the saved list may
            // hold just one.
            if (this.privateItems != null && this.privateItems.size() >= 1) {
                for (int i = 0; i < this.privateItems.size(); i++) {
                    if (this.privateItems.get(i).getType() == 2) {
                        this.privateItems.remove(i--);
                    } else {
                        if (this.privateItems.get(i).getType() == 3) {
                            this.privateItems.remove(i--);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    private void loadPrivateItems() {
        // Reads the saved list, then drops type-2 and type-3 entries so only real locked items
        // remain.
        this.privateItems = this.dataManager.getLockedFolders();
        removeSeparatorsFromPrivate();
    }

    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_videoListPrivate);
        setSupportActionBar(this.toolbar);
        // titleText is bound in bindViews, which onCreate calls first.
        this.titleText.setText(R.string.private_video);
    }

    private void bindViews() {
        this.recyclerView = (RecyclerView) findViewById(R.id.rv_PrivateVideoList);
        this.viewToggleButton = (ImageView) findViewById(R.id.img_toolbar);
        this.titleText = (TextView) findViewById(R.id.tv_toolbar);
        this.moreButton = (ImageView) findViewById(R.id.img_toolbarList_more);
        this.toolbarLayout = (RelativeLayout) findViewById(R.id.rl_toolBarVideoList);
        this.actionModeBar = (RelativeLayout) findViewById(R.id.rl_toolBarVideoList_actionMode);
        this.actionCloseButton = (ImageView) findViewById(R.id.img_toolBarVideoList_actionClose);
        this.actionDeleteButton = (ImageView) findViewById(R.id.img_tbVideoList_actionDelete);
        this.moreActionButton = (ImageView) findViewById(R.id.img_tbVideoList_actionMore);
        this.backButton = (ImageView) findViewById(R.id.img_tbList_back);
        this.selectedLabel = (TextView) findViewById(R.id.tv_tbSelected);
        // Created here rather than in initFields, and filled later by addAllToBrowse.
        this.displayItems = new ArrayList<>();
        this.hideMultipleButton = (ImageView) findViewById(R.id.img_tbVideoList_hideMultiple);
    }


    private void initFields() {
        // Both static flags are set to true each time the screen is created. Nothing in this class
        // clears them.
        privateMode = true;
        initialized = true;
        dataManager = new LockPrefs(this);
        videoNames = new ArrayList<>();
        selectedItems = new ArrayList<>();
        videoItems = new ArrayList<>();
        privateItems = new ArrayList<>();
        unlockedItems = new ArrayList<>();
        pendingDeleteItems = new ArrayList<>();
        fileUtils = new AppUtils();
        folderList = new ArrayList<>();
        unlockedFolders = new ArrayList<>();
        currentStorageItems = new ArrayList<>();
        otherStorageItems = new ArrayList<>();
        uriChecker = new FileNameHelper();
        // Read last so setupRecyclerView can pick the saved layout.
        viewMode = dataManager.getListMode();
    }

    private void setupRecyclerView() {
        // Grid mode adds grid separators and converts rows to type 4 even when there are no rows.
        // The adapter and layout manager are only created when rows exist. With no rows, adapter
        // stays null.
        if (this.viewMode == 1) {
            addGridSeparators();
            setGridRowTypes();
            if (this.videoItems != null && !this.videoItems.isEmpty()) {
                this.adapter = new VideoListAdapter(this.videoItems, this, false);
                GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {
                        // Separator types 2 and 3 span all three columns as a full-width header,
                        // and each video takes one column.
                        int itemViewType = HDMXPlayerPrivateList.this.adapter.getItemViewType(i);
                        return (itemViewType == 2 || itemViewType == 3) ? 3 : 1;
                    }
                });
                layoutManager.setOrientation(GridLayoutManager.VERTICAL);
                // The view cache is sized to the whole list, so no row view is recycled while the
                // list is shown.
                this.recyclerView.setItemViewCacheSize(this.videoItems.size());
                this.recyclerView.setLayoutManager(layoutManager);
                this.recyclerView.setAdapter(this.adapter);
                this.adapter.setListener(this);
            }
        } else if (this.viewMode == 0 && this.videoItems != null && !this.videoItems.isEmpty()) {
            addListSeparators();
            this.adapter = new VideoListAdapter(this.videoItems, this, true);
            this.linearLayoutManager = new LinearLayoutManager(this);
            this.recyclerView.setItemViewCacheSize(this.videoItems.size());
            this.recyclerView.setLayoutManager(this.linearLayoutManager);
            this.recyclerView.setAdapter(this.adapter);
            this.adapter.setListener(this);
        }
    }

    private void addGridSeparators() {
        removeSeparators();


        // Separators need two or more rows. The type-2 entry at index 3 sits under the first grid
        // row of three and is only inserted when the list reaches index 3.
        if (this.videoItems != null && this.videoItems.size() > 1) {
            int folderCount = 1, counter = 0;
            for (int i = 0; i < this.videoItems.size(); i++) {
                if (i == 3) {
                    LockedFolder separator = new LockedFolder();
                    separator.setType(2);
                    this.videoItems.add(3, separator);
                }
                counter++;

                // The first block holds 11 rows, every later block 10
                if (folderCount == 1) {
                    // With twelve videos, the type-2 entry lands at index 3. Counter hits 11 at
                    // i=10, putting a type-3 entry at index 10. The result is v0, v1, v2, S2,
                    // v3..v8, S3, v9, v10, v11.
                    if (counter == 11) {
                        headerCount++;
                        LockedFolder separator = new LockedFolder();
                        separator.setType(3);
                        this.videoItems.add(i, separator);
                        folderCount = 2;
                        counter = 0;
                    }
                } else if (counter == 10) {
                    headerCount++;
                    LockedFolder separator = new LockedFolder();
                    separator.setType(3);
                    this.videoItems.add(i, separator);
                    counter = 0;
                }
            }
        }
    }


    private void setupMoreButton() {
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HDMXPlayerPrivateList.this.showPopupMenu(view);
            }
        });
    }

    /**
     * Type 4 rows go back to type 1 when the list layout is restored. Separators are untouched.
     */
    public void setListRowTypes() {
        for (int i = 0; i < this.videoItems.size(); i++) {
            if (this.videoItems.get(i).getType() == 4) {
                this.videoItems.get(i).setType(1);
            }
        }
    }

    /**
     * The reverse of setListRowTypes: type 1 rows become type 4 for the grid.
     */
    public void setGridRowTypes() {
        for (int i = 0; i < this.videoItems.size(); i++) {
            if (this.videoItems.get(i).getType() == 1) {
                this.videoItems.get(i).setType(4);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupClickListeners() {
        try {
            this.viewToggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // Does nothing until an adapter exists, which happens only when rows
                        // existed at start-up.
                        if (HDMXPlayerPrivateList.this.adapter != null) {
                            // The adapter's current mode decides the direction. Each branch
                            // rebuilds the matching separators, converts row types and saves the
                            // new mode, so the next start-up opens in the same layout.
                            if (HDMXPlayerPrivateList.this.adapter.isGridMode()) {
                                HDMXPlayerPrivateList.this.addListSeparators();
                                HDMXPlayerPrivateList.this.setListRowTypes();
                                HDMXPlayerPrivateList.this.dataManager.setListMode(0);
                                HDMXPlayerPrivateList.this.viewToggleButton.setImageResource(R.drawable.ic_view_list);
                                HDMXPlayerPrivateList.this.linearLayoutManager = new LinearLayoutManager(HDMXPlayerPrivateList.this);
                                HDMXPlayerPrivateList.this.recyclerView.setLayoutManager(HDMXPlayerPrivateList.this.linearLayoutManager);
                                HDMXPlayerPrivateList.this.recyclerView.setItemAnimator(new DefaultItemAnimator());
                            } else {
                                HDMXPlayerPrivateList.this.addGridSeparators();
                                HDMXPlayerPrivateList.this.setGridRowTypes();
                                HDMXPlayerPrivateList.this.dataManager.setListMode(1);
                                HDMXPlayerPrivateList.this.viewToggleButton.setImageResource(R.drawable.ic_view_grid);
                                GridLayoutManager layoutManager = new GridLayoutManager(HDMXPlayerPrivateList.this, 3);
                                // Same full-width rule as the start-up grid: types 2 and 3 take
                                // all three columns.
                                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int i) {
                                        int itemViewType = HDMXPlayerPrivateList.this.adapter.getItemViewType(i);
                                        return (itemViewType == 2 || itemViewType == 3) ? 3 : 1;
                                    }
                                });
                                layoutManager.setOrientation(GridLayoutManager.VERTICAL);
                                HDMXPlayerPrivateList.this.recyclerView.setLayoutManager(layoutManager);
                                HDMXPlayerPrivateList.this.recyclerView.setItemAnimator(new DefaultItemAnimator());
                            }
                            // The rows were changed in place by the separator and type steps, so a
                            // full redraw is needed under the new layout manager.
                            HDMXPlayerPrivateList.this.adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            this.backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    HDMXPlayerPrivateList.this.onBackPressed();
                }
            });
            this.moreActionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    HDMXPlayerPrivateList.this.showPopupMenu(view);
                }
            });
            this.actionDeleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    HDMXPlayerPrivateList.this.confirmDelete(false, 0);
                }
            });
            this.actionCloseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    HDMXPlayerPrivateList.this.exitActionMode();
                }
            });
            this.hideMultipleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Clearing the flag makes unlockItemAt unlock the checked selection, split by
                    // storage volume. The position passed is then unused.
                    HDMXPlayerPrivateList.pendingUnlock = false;
                    HDMXPlayerPrivateList.this.showUnlockDialog(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    private void showUnlockDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.unLock);
        builder.setMessage(R.string.unlock_des);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // The unlock runs before exitActionMode because exitActionMode empties
                // selectedItems, which unlockItemAt reads.
                HDMXPlayerPrivateList.this.unlockItemAt(position);
                HDMXPlayerPrivateList.this.exitActionMode();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancelling also leaves selection mode, discarding any ticked rows.
                HDMXPlayerPrivateList.this.unlockDialog.dismiss();
                HDMXPlayerPrivateList.this.exitActionMode();
            }
        });
        this.unlockDialog = builder.create();
        this.unlockDialog.show();
    }

    private void showPopupMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenu), view);
            try {
                // Reflection finds PopupMenu's private mPopup helper and calls
                // setForceShowIcon(true) so menu icons are drawn. If any step fails, the menu
                // still shows, only without icons.
                for (Field f : popup.getClass().getDeclaredFields()) {
                    if ("mPopup".equals(f.getName())) {
                        f.setAccessible(true);
                        Object menuPopup = f.get(popup);
                        Class.forName(menuPopup.getClass().getName()).getMethod("setForceShowIcon", boolean.class).invoke(menuPopup, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            popup.setOnMenuItemClickListener(this);
            MenuInflater inflater = popup.getMenuInflater();
            // The toolbar and the selection bar share this method. The clicked view's id picks the
            // menu resource.
            if (view.getId() == R.id.img_toolbarList_more) {
                inflater.inflate(R.menu.hdmxplayermenu_list, popup.getMenu());
            } else if (view.getId() == R.id.img_tbVideoList_actionMore) {
                inflater.inflate(R.menu.hdmxplayermenu_action, popup.getMenu());
                // In the selection bar's menu, the first two items are hidden.
                popup.getMenu().getItem(0).setVisible(false);
                popup.getMenu().getItem(1).setVisible(false);
            }
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Properties and share consume the click without doing anything. Only select changes
            // state.
            case R.id.action_list_action_properties:
                return true;
            case R.id.action_list_action_share:
                return true;
            case R.id.action_list_select:
                enterActionMode();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadVideoItems() {
        this.videoItems.clear();
        this.videoStore = new LockedFolderStore(this);
        // getAll is called again on every pass, and each entry's name is collected. Names are
        // compared with private paths, so a store name is expected to hold a path.
        for (int i = 0; i < this.videoStore.getAll().size(); i++) {
            this.videoNames.add(this.videoStore.getAll().get(i).getName());
        }
        // With an empty store, rows carry only name, path, size and id text from the saved private
        // items.
        if (this.videoNames.isEmpty()) {
            if (!(this.privateItems == null || this.privateItems.isEmpty())) {
                for (int i = 0; i < this.privateItems.size(); i++) {
                    LockedFolder row = new LockedFolder();
                    row.setName(this.privateItems.get(i).getName());
                    row.setPath(this.privateItems.get(i).getPath());
                    row.setSize(this.privateItems.get(i).getSize());
                    row.setIdText(String.valueOf(this.privateItems.get(i).getId()));
                    row.setType(1);
                    this.videoItems.add(row);
                }
            }
        } else if (this.privateItems != null && !this.privateItems.isEmpty()) {
            for (int i = 0; i < this.privateItems.size(); i++) {
                // A private item is matched when some store name equals its path exactly. An
                // unmatched item still gets a row, with id 0 and duration 0.
                if (this.videoNames.contains(this.privateItems.get(i).getPath())) {
                    for (LockedFolder entry : this.videoStore.getAll()) {
                        // A matched row takes duration, name and id from the store entry, and
                        // path, size and id text from the private item. Only the first matching
                        // entry is used.
                        if (entry.getName() != null && entry.getName().equals(this.privateItems.get(i).getPath())) {
                            LockedFolder row = new LockedFolder();
                            row.setDuration(entry.getDuration());
                            row.setName(entry.getName());
                            row.setId(entry.getId());
                            row.setSize(this.privateItems.get(i).getSize());
                            row.setPath(this.privateItems.get(i).getPath());
                            row.setIdText(String.valueOf(this.privateItems.get(i).getId()));
                            row.setType(1);
                            this.videoItems.add(row);
                            break;
                        }
                    }
                } else {
                    LockedFolder row = new LockedFolder();
                    row.setName(this.privateItems.get(i).getName());
                    row.setId(0);
                    row.setPath(this.privateItems.get(i).getPath());
                    row.setSize(this.privateItems.get(i).getSize());
                    row.setIdText(String.valueOf(this.privateItems.get(i).getId()));
                    row.setDuration(0);
                    row.setType(1);
                    this.videoItems.add(row);
                }
            }
        }
        // Every built row is also appended to displayItems.
        addAllToBrowse(this.videoItems);
    }

    public void onItemChecked(View view, int position) {
        // selectedCount follows each checkbox change. exitActionMode resets both.
        if (((CheckBox) view).isChecked()) {
            this.selectedItems.add(this.videoItems.get(position));
            this.selectedCount++;
            updateSelectionLabel(this.selectedCount);
            return;
        }
        // remove(Object) drops the first equal element, so unchecking removes the row that was
        // added when it was checked.
        this.selectedItems.remove(this.videoItems.get(position));
        this.selectedCount--;
        updateSelectionLabel(this.selectedCount);
    }

    public void updateSelectionLabel(int count) {
        if (count == 0) {
            this.selectedLabel.setText(R.string.zero_item);
            return;
        }
        // For 3 this gives "3  items selected". MessageFormat groups large numbers by locale, so
        // 1000 may appear as "1,000".
        this.selectedLabel.setText(MessageFormat.format("{0}  items selected", count));
    }

    private void enterActionMode() {
        // With no rows, a toast is shown and selection mode is not entered, so a null adapter is
        // never touched here.
        if (videoItems.isEmpty()) {
            AppUtils.showToast(HDMXPlayerPrivateList.this, "No Folder available");
            return;
        }
        this.isActionMode = true;
        this.toolbarLayout.setVisibility(View.GONE);
        this.actionModeBar.setVisibility(View.VISIBLE);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, int position) {
        try {
            if (view.getId() == R.id.cv_row_videoList) {
                // A running floating player is stopped before this activity opens the full-screen
                // player.
                if (isServiceRunning(this)) {
                    stopService(new Intent(this, HDMXPlayerFloatingService.class));
                }
                exitActionMode();
                Intent intent = new Intent(this, HDMXPlayerPlayer.class);
                // The player gets the whole row list with separators still in it, and the index is
                // converted by playerIndexOf.
                intent.putExtra("video_list_private", this.videoItems);
                intent.putExtra("video_position_private", playerIndexOf(position));
                intent.putExtra("FROM", "private_list");
                AppClass.launchActivity(this, intent);
            } else if (view.getId() == R.id.img_row_more_videoList) {
                Bundle bundle = new Bundle();
                VideoBottomSheet videoBottomSheet = new VideoBottomSheet();
                bundle.putString("FROM", "private");
                // The sheet receives the row's name and its raw position in videoItems, separators
                // counted.
                bundle.putString("name", this.videoItems.get(position).getName());
                bundle.putInt("click_position", position);
                videoBottomSheet.setArguments(bundle);
                videoBottomSheet.show(getSupportFragmentManager(), "bottom_view_video_list");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    private boolean isServiceRunning(Context context) {
        boolean running = false;
        try {
            // Looks through every running service reported by ActivityManager for the floating
            // player's class name. A SecurityException shows a toast, and the method returns
            // false.
            for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                if (HDMXPlayerFloatingService.class.getName().equals(service.service.getClassName())) {
                    running = true;
                    break;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some Error Occurs");
        }
        return running;
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Any long-pressed row only switches on selection mode. It does not tick that row.
        enterActionMode();
    }

    private void exitActionMode() {
        // Resets every piece of selection state together, then redraws so the rows drop their
        // checkboxes.
        this.selectedItems.clear();
        this.selectedCount = 0;
        this.isActionMode = false;
        this.toolbarLayout.setVisibility(View.VISIBLE);
        this.actionModeBar.setVisibility(View.GONE);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onAction(String action, int position) {
        // "properties_private" and any other action do nothing here.
        switch (action) {
            case "unlock_private":
                // Setting the flag before the dialog makes the OK button unlock just this row.
                pendingUnlock = true;
                showUnlockDialog(position);
                return;
            case "delete_private":
                // true marks a single-row delete, so deleteSelected replaces the selection with
                // this row.
                confirmDelete(true, position);
                return;
            default:
                return;
        }
    }

    private void unlockItemAt(int position) {
        // pendingUnlock is set by the bottom-sheet "unlock_private" action and cleared by the
        // action bar's unlock. The clicked row is added to the selection and unlocked by folder.
        // Otherwise the current selection is split by storage volume.
        if (pendingUnlock) {
            pendingUnlock = false;
            if (this.selectedItems != null) {
                // The tapped row is appended to whatever is already in selectedItems, and the
                // whole list goes to unlockByFolder.
                this.selectedItems.add(this.videoItems.get(position));
                unlockByFolder(this.selectedItems);
                return;
            }
            return;
        }
        partitionByStorage(this.selectedItems);
    }

    private void partitionByStorage(ArrayList<LockedFolder> source) {
        this.currentStorageItems.clear();
        this.otherStorageItems.clear();
        // Each item's storage root is compared with currentStorage, ignoring case. Items on that
        // volume need the document-tree grant, and the rest are renamed directly.
        for (int i = 0; i < source.size(); i++) {
            if (resolveStorageRoot(source.get(i).getPath()).equalsIgnoreCase(this.currentStorage)) {
                this.currentStorageItems.add(source.get(i));
            } else {
                this.otherStorageItems.add(source.get(i));
            }
        }
        if (!(this.otherStorageItems == null || this.otherStorageItems.isEmpty())) {
            // Rename-route items are handled before grant-route items, so the grant route may
            // still stop to ask for the SD card afterwards.
            unlockFilesByRename(this.otherStorageItems);
        }
        if (this.currentStorageItems != null && !this.currentStorageItems.isEmpty()) {
            unlockWithPermissions(this.currentStorageItems);
        }
    }

    private void unlockByFolder(ArrayList<LockedFolder> selected) {
        // The route is chosen from the volume of the first item only. Every selected item
        // follows that same route.
        if (selected != null && !selected.isEmpty()) {
            // For example, if currentStorage is "ABCD-1234" and the first path is
            // "/storage/ABCD-1234/.a.mp4", the canonical parent "/storage/ABCD-1234" yields
            // "ABCD-1234". All items then use the grant.
            if (resolveStorageRoot(selected.get(0).getPath()).equalsIgnoreCase(this.currentStorage)) {
                unlockWithPermissions(selected);
            } else {
                unlockFilesByRename(selected);
            }
        }
    }

    private void unlockWithPermissions(ArrayList<LockedFolder> items) {
        try {
            List<UriPermission> uriPermissionList = getContentResolver().getPersistedUriPermissions();
            // Uses the first persisted grant. With none, pendingTreeUnlock is set and the user is
            // asked to pick the SD card. onActivityResult then continues through
            // handlePermissionResult with the items kept here, since exitActionMode clears the
            // selection before the pick returns.
            if (uriPermissionList.size() > 0) {
                unlockItemsWithTree(items, uriPermissionList.get(0).getUri());
                return;
            }
            pendingTreeUnlock = true;
            this.unlockedItems = new ArrayList<>(items);
            showSdcardHintDialog();
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    public void refreshAdapter(final ArrayList<LockedFolder> items) {
        // new Handler() binds to the calling thread's looper. The update runs one second later
        // with the same items list that was passed in.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.d("zzz", "run: " + String.valueOf(items));
                HDMXPlayerPrivateList.this.adapter.updateItems(items);
            }
        }, 1000);
    }


    private void unlockFilesByRename(ArrayList<LockedFolder> items) {
        try {
            // Starts empty so unlockedItems only reflects this round.
            this.unlockedItems.clear();
            for (int i = 0; i < items.size(); i++) {
                // A failed rename leaves that item locked with no message, and the loop moves to
                // the next one.
                if (renameToUnlocked(new File(items.get(i).getPath()))) {
                    this.unlockedItems.addAll(items);
                    // Each success rescans the new file so media listings pick it up, drops its
                    // row and saved entry by path, saves the list and shows a snackbar.
                    this.fileUtils.scanMediaFile(this.renamedFile.getAbsolutePath(), this);
                    this.videoItems.remove(items.get(i));
                    removeFromPrivateList(items.get(i).getPath());
                    this.dataManager.saveLockedFolders(this.privateItems);
                    refreshAdapter(items);
                    AppUtils.showSnackbar(this, this.recyclerView, "Video is unlock");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }


    private boolean renameToUnlocked(File file) {
        // Drops the first character of the name, so ".clip.mp4" becomes "clip.mp4" in the same
        // folder. renamedFile is set even if renameTo then fails.
        this.renamedFile = new File(file.getParent(), file.getName().substring(1));
        return file.renameTo(this.renamedFile);
    }

    private void unlockItemsWithTree(ArrayList<LockedFolder> list, Uri uri) {
        try {
            for (int i = 0; i < list.size(); i++) {
                // Each item starts again at the tree root. Its path is then walked segment by
                // segment from index 3 onward.
                DocumentFile fromTreeUri = DocumentFile.fromTreeUri(this, uri);
                File file = new File(list.get(i).getPath());
                String[] split = file.getPath().split("\\/");
                // For "/storage/ABCD-1234/Movies/.a.mp4", the segments after "", "storage" and the
                // volume name are "Movies" and ".a.mp4". This assumes the picked tree is the
                // volume root.
                for (int segment = 3; segment < split.length; segment++) {
                    if (fromTreeUri != null) {
                        fromTreeUri = fromTreeUri.findFile(split[segment]);
                    }
                }
                // If any segment is missing, findFile returns null and that item is skipped. Only
                // NumberFormatException is caught here, so other exceptions reach the caller's
                // handler.
                if (fromTreeUri != null) {
                    unlockFileWithDocument(new File(list.get(i).getPath()), fromTreeUri, list.get(i).getPath(), i, list);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    private void unlockFileWithDocument(File file, DocumentFile documentFile, String path, int index, ArrayList<LockedFolder> items) {
        try {
            // The new name is computed as in renameToUnlocked, but the rename goes through the
            // DocumentFile, which can write on the SD card.
            this.renamedFile = new File(file.getParent(), file.getName().substring(1));
            if (documentFile.renameTo(this.renamedFile.getName())) {
                this.fileUtils.scanMediaFile(this.renamedFile.getAbsolutePath(), this);
                this.videoItems.remove(items.get(index));
                removeFromPrivateList(items.get(index).getPath());
                this.dataManager.saveLockedFolders(this.privateItems);
                // After each unlocked file, a fresh adapter is built over videoItems, with true as
                // in the list-mode setup, and attached with this activity as listener.
                this.adapter = new VideoListAdapter(this.videoItems, this, true);
                this.recyclerView.setItemViewCacheSize(this.videoItems.size());
                this.recyclerView.setAdapter(this.adapter);
                this.adapter.setListener(this);
                this.adapter.notifyDataSetChanged();
                AppUtils.showSnackbar(this, this.recyclerView, "Video is unlock");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    /**
     * isSingleDelete is true for a single row from the bottom sheet at clickPosition. It is false
     * for the action bar selection, where clickPosition is unused.
     */
    private void confirmDelete(final boolean isSingleDelete, final int clickPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_dialog);
        builder.setMessage(R.string.delete_message);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                HDMXPlayerPrivateList.this.deleteSelected(isSingleDelete, clickPosition);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                HDMXPlayerPrivateList.this.exitActionMode();
            }
        });
        builder.create().show();
    }

    private void deleteSelected(boolean isSingleDelete, int clickPosition) {
        try {
            // For a single delete, the selection is replaced by the tapped row, but only while
            // privateItems holds entries. An exception here stops the delete before exitActionMode
            // runs.
            if (isSingleDelete && this.selectedItems != null && this.privateItems != null && !this.privateItems.isEmpty()) {
                this.selectedItems.clear();
                this.selectedItems.add(this.videoItems.get(clickPosition));
            }

        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
            return;
        }
        if (this.selectedItems != null && !this.selectedItems.isEmpty()) {
            // Clearing the kept copy lets deleteWithPermission offer the picker again in this
            // round.
            this.pendingDeleteItems.clear();
            for (int i = 0; i < this.selectedItems.size(); i++) {
                deleteFile(this.selectedItems.get(i).getPath(), i);
            }
            // videoDeleted is static and set by any successful file delete. The list is saved and
            // the adapter updated once after the loop, not once per file.
            if (videoDeleted) {
                videoDeleted = false;
                this.dataManager.saveLockedFolders(this.privateItems);
                this.adapter.updateItems(this.selectedItems);
                AppUtils.showSnackbar(this, this.recyclerView, "Video is deleted");
            }
        } else {
            Toast.makeText(this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
        }
        // Selection mode always ends here, including when a delete is waiting on the folder
        // picker.
        exitActionMode();
    }


    private void deleteFile(String path, int position) {
        try {
            File file = new File(path);
            // Directories are skipped. A failed plain delete falls back to the tree grant.
            if (!file.isDirectory()) {
                if (file.delete()) {
                    removeFromPrivateList(path);
                    this.fileUtils.scanMediaFile(path, this);
                    videoDeleted = true;
                } else {
                    // The plain delete failed, so the delete is retried through the persisted
                    // grant, or the picker is offered.
                    deleteWithPermission(path, position);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeFromPrivateList(String path) {
        // Every entry is tested against the path. Any exception shows a toast and stops the scan
        // at that entry.
        for (int i = 0; i < this.privateItems.size(); i++) {
            try {
                // Entries are matched by path, ignoring case.
                if (this.privateItems.get(i).getPath().equalsIgnoreCase(path)) {
                    this.privateItems.remove(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showErrorToast();
                return;
            }
        }
    }

    public void deleteViaDocument(Context context, Uri uri, String path, int position) {
        // The path is walked from the tree root as in unlockItemsWithTree: segments from index 3
        // onward, stopping at null when a name is missing.
        DocumentFile fromTreeUri = DocumentFile.fromTreeUri(context, uri);
        String[] split = new File(path).getPath().split("\\/");
        for (int segment = 3; segment < split.length; segment++) {
            if (fromTreeUri != null) {
                fromTreeUri = fromTreeUri.findFile(split[segment]);
            }
        }
        // Only a successful document delete rescans the path, prunes the saved entry and raises
        // videoDeleted. A missing or undeletable file changes nothing.
        if (fromTreeUri != null && fromTreeUri.delete()) {
            this.fileUtils.scanMediaFile(path, this);
            removeFromPrivateList(path);
            videoDeleted = true;
        }
    }


    private void deleteWithPermission(String path, int position) {
        try {
            this.pendingPath = path;
            List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
            // Without any grant, the first file of the delete keeps a copy of the selection in
            // pendingDeleteItems, since exitActionMode clears it before the pick returns, and
            // offers the picker once.
            if (permissions.size() <= 0) {
                if (this.pendingDeleteItems.isEmpty()) {
                    pendingBatchDelete = true;
                    this.pendingDeleteItems.addAll(this.selectedItems);
                    showSdcardHintDialog();
                }
                return;
            }
            // The first grant is used only when its URI equals the one saved in LockPrefs.
            // Otherwise this file is left in place without a message.
            if (hasMatchingPermission(permissions))
                deleteViaDocument(this, permissions.get(0).getUri(), this.pendingPath, position);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }


    private void showSdcardHintDialog() {
        try {
            // A custom view with yes and cancel texts is used. Yes opens the tree picker and
            // closes the dialog. Cancel closes it with a "Failed" toast.
            View dialogView = getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView yesText = (TextView) dialogView.findViewById(R.id.tv_sdcard_hint_yes);
            TextView cancelText = (TextView) dialogView.findViewById(R.id.tv_sdcard_hint_cancel);
            builder.setView(dialogView);
            yesText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    HDMXPlayerPrivateList.this.openDocumentTree();
                    HDMXPlayerPrivateList.this.sdcardDialog.dismiss();
                }
            });
            cancelText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    HDMXPlayerPrivateList.this.sdcardDialog.dismiss();
                    Toast.makeText(HDMXPlayerPrivateList.this, "Failed", Toast.LENGTH_SHORT).show();
                }
            });
            this.sdcardDialog = builder.create();
            this.sdcardDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }


    private void openDocumentTree() {
        // The bare tree-picker intent lets the user pick any folder. onActivityResult accepts only
        // an SD-card root.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 99);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 99 is the request code used by openDocumentTree. A cancelled picker returns here without
        // resuming the pending action, and the pending flag stays set.
        if (resultCode != RESULT_OK || requestCode != 99 || intent == null) return;
        try {
            Uri treeUri = intent.getData();
            if (treeUri == null) return;
            // A non-SD pick shows a snackbar and reopens the picker, so the user keeps being asked
            // until they pick the SD card or cancel.
            if (this.uriChecker.isSdCardUri(treeUri)) {
                // The grant is persisted before the pending action resumes, so
                // deleteWithPermission finds a grant when the delete reruns.
                persistUriPermission(intent);
                handlePermissionResult(treeUri);
            } else {
                AppUtils.showSnackbar(this, this.recyclerView, "Please select SDCARD");
                openDocumentTree();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    public void showErrorToast() {
        AppUtils.showToast(HDMXPlayerPrivateList.this, "Some error occurs ");
    }

    private void handlePermissionResult(Uri uri) {
        // A pending delete is resumed before a pending unlock. If both flags are set, the unlock
        // waits for a later pick.
        if (pendingBatchDelete) {
            pendingBatchDelete = false;
            // The kept items are the selection of this delete again, so each is deleted once
            // through the new grant, their rows leave, the list is saved and the snackbar shown.
            this.selectedItems.addAll(this.pendingDeleteItems);
            deleteSelected(false, 0);
        } else if (pendingTreeUnlock) {
            pendingTreeUnlock = false;
            // unlockedItems holds the copy made in unlockWithPermissions, and the freshly picked
            // tree URI is used directly.
            unlockItemsWithTree(this.unlockedItems, uri);
        }
    }


    private void persistUriPermission(Intent intent) {
        try {
            Uri uri = intent.getData();
            // A null URI throws here, which the catch turns into a toast before any grant is
            // taken.
            this.dataManager.saveSdcardUri(uri.toString());
            // The read and write grant is persisted, so it survives restarts. The URI string is
            // saved first, and hasMatchingPermission compares against it later.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorToast();
        }
    }

    public boolean hasMatchingPermission(List<UriPermission> permissions) {
        // Expects a non-empty list, since get(0) would throw on an empty one. deleteWithPermission
        // checks the size before calling.
        return permissions.get(0).getUri().toString().equals(this.dataManager.getSdcardUri());
    }


}
