/*
 * Shows the videos of one folder as a list or a three-column grid and lets the user play, select,
 * delete, rename, share, view properties of or lock them. onCreate reads the folder name from the
 * intent and scans videos into allFiles. It keeps that folder's existing files in folderFiles,
 * merges them with saved history into videoItems, then adds separator rows and builds the adapter.
 * Selection lives in selectedItems, selectedCount and actionMode. Files on the SD card volume
 * change through a picker-granted DocumentFile tree, others through java.io.File; the awaiting
 * flags say which operation resumes after the picker.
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
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.ActionListener;
import android.support.v7.app.AlertDialog;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.FileNameHelper;
import unnamed.LockPrefs;
import unnamed.LockedFolder;
import unnamed.LockedFolderStore;
import unnamed.VideoBottomSheet;
import unnamed.VideoFile;
import unnamed.VideoListAdapter;
import unnamed.VideoScanner;

/**
 * Serves as the listener for the adapter (registered with setListener), for the bottom sheet's
 * per-video actions and for both popup menus, so every user action ends up in a method of this
 * class.
 */
public class HDMXPlayerVideoList extends BaseActivity implements
        VideoBottomSheet.OnVideoItemActionListener, ActionListener, PopupMenu.OnMenuItemClickListener{


    private RecyclerView recyclerView;
    private ImageView viewToggleButton;
    /**
     * Compared case-insensitively with each scanned file's folder name; set only when the intent's
     * FROM extra is main_page, otherwise it stays null and no videos are loaded.
     */
    private String folderName;
    /**
     * Names read from LockedFolderStore; loadVideos appends to it and uses it only for contains
     * lookups against file paths.
     */
    private ArrayList<String> historyNames;
    private LockedFolderStore historyStore;
    private ImageView moreButton;
    private RelativeLayout toolbarLayout;
    private RelativeLayout actionModeBar;
    private ImageView closeActionButton;
    private ImageView deleteButton;
    private ImageView moreActionButton;
    /**
     * Kept in step with checkbox toggles by onItemChecked and reset to 0 by exitSelectionMode; it
     * feeds the selected-count label.
     */
    private int selectedCount = 0;
    /**
     * True while the selection bar replaces the toolbar; enterSelectionMode sets it and
     * exitSelectionMode clears it.
     */
    public boolean actionMode = false;
    /**
     * The rows the adapter shows and the list sent to the player: videos are type 1 in list mode
     * or type 4 in grid mode, with separator rows of type 2 and 3 mixed in by the header methods.
     */
    private ArrayList<LockedFolder> videoItems;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageView backButton;
    private TextView selectedCountText;
    private ImageView hideMultipleButton;
    private boolean hideRequested;
    /**
     * Rows the user has checked; exitSelectionMode clears it, so batch operations that wait for
     * the tree picker keep their own copies.
     */
    public ArrayList<LockedFolder> selectedItems;
    /**
     * Both static flags are set to true in initFields; nothing in this class reads them.
     */
    public static boolean storageReady;
    public static boolean initialized;
    private ProgressBar progressBar;
    /**
     * Replaced by the list read from LockPrefs before each new locked entry is appended and saved
     * back.
     */
    private ArrayList<LockedFolder> pendingLockItems;
    private FileNameHelper nameHelper;
    /**
     * Third segment of the first storage volume path, the SD card's volume name; for example
     * "/storage/card1" splits into "", "storage", "card1", giving "card1". It stays null when no
     * external SD card is reported.
     */
    private String sdCardRoot;
    /**
     * Target of the most recent rename, set by buildRenamedFile or renameOnDisk and read
     * afterwards to scan the new file into the media store.
     */
    private File renamedFile;
    /**
     * newName and renamePath hold an SD card rename while the tree picker is open, so
     * resumePendingOperation can finish it.
     */
    private String newName;
    private ArrayList<String> selectedPaths;
    /**
     * Items of the current lock batch; it also carries the batch across the tree picker when
     * awaitingMovePermission is set.
     */
    private ArrayList<LockedFolder> lockedItems;
    /**
     * Copy of the selection taken when a delete first needs SD card access; its being non-empty
     * also stops the picker hint from being shown more than once per delete.
     */
    private ArrayList<LockedFolder> pendingDeleteItems;
    private String deletePath;
    /**
     * At most one of these three flags is consumed per picker result; resumePendingOperation
     * checks delete, then move, then rename.
     */
    private boolean awaitingDeletePermission;
    private boolean awaitingMovePermission;
    private boolean awaitingRenamePermission;
    /**
     * Last value returned by getStorageName; when canonicalising a path fails, the previous value
     * is returned again.
     */
    private String parentStorage;
    /**
     * Inflated once and reused by both property dialogs, which differ only in which of the two
     * inner layouts is visible.
     */
    private View propertiesView;
    private LinearLayout multipleDialogLayout;
    private LinearLayout videoDialogLayout;
    private TextView propName;
    private TextView propLocation;
    private TextView propDate;
    private TextView propSize;
    private TextView propTitle;
    private TextView propFileType;
    private TextView propMultiTitle;
    private TextView propMultiContain;
    private TextView propMultiSize;
    /**
     * True until the first onResume, which clears it.
     */
    private boolean firstResume;
    private String renamePath;
    /**
     * 0 for the list layout, 1 for the grid, read from LockPrefs at start; the toggle button saves
     * a new value to the prefs but does not change this field.
     */
    private int listMode;
    /**
     * Dotted path of the file most recently hidden, written by renameToHidden and moveLockedFile
     * and stored in the saved locked entry.
     */
    private String lockedPath;
    private VideoListAdapter videoAdapter;
    private LinearLayoutManager listLayoutManager;
    /**
     * Static count of type 3 separators inserted; it is incremented by both header methods and
     * never reset here.
     */
    public static int headerCount;
    /**
     * allFiles holds every scanned video on the device, folderFiles only those of folderName whose
     * files still exist.
     */
    private ArrayList<VideoFile> allFiles;
    private ArrayList<VideoFile> folderFiles;
    private LockPrefs videoPrefs;
    private AppUtils utils;
    private AlertDialog lockDialog;
    private AlertDialog propertiesDialog;
    private AlertDialog multiPropertiesDialog;
    private AlertDialog sdCardDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_video_list);
        firstResume = true;
        // The order matters: views and lists must exist before readIntentFolder fills folderFiles,
        // loadVideos turns them into rows, setupRecycler creates the adapter, and the click
        // listeners then use that adapter. An exception at any step skips the rest and shows a
        // toast.
        try{
            setupToolbar();
            findViews();
            initFields();
            loadStorageName();
            bindMoreButton();
            readIntentFolder();
            loadVideos();
            setupRecycler();
            setupClickListeners();

        }catch (Exception e){
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }

    }
    public void loadStorageName() {
        // Without an external SD card sdCardRoot stays null, and every storage check then compares
        // against null and takes the plain File route.
        if(AppUtils.hasExternalSdCard(this)) {
            String[] volumes = HDMXPlayerMainActivity.getStorageVolumes(this);
            sdCardRoot = volumes[0].split(Pattern.quote("/"))[2];
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    private void bindMoreButton() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
    }



    private void showPopupMenu(View view) {
        // The popup is themed through a wrapper so it picks up the PopupMenu style rather than the
        // activity theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, view);

        // Reflection reaches the menu's private mPopup helper and calls setForceShowIcon(true) so
        // item icons are drawn; if any step throws, the error is only logged and the menu shows
        // without icons.
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clicks on either menu arrive in onMenuItemClick.
        popup.setOnMenuItemClickListener(this);

        MenuInflater menuInflater = popup.getMenuInflater();
        // The view id picks the menu: the toolbar's more button gets the list menu, the selection
        // bar's more button gets the action menu; any other view gets an empty popup.
        if (view.getId() == R.id.img_toolbarList_more) {
            menuInflater.inflate(R.menu.hdmxplayermenu_list, popup.getMenu());
        } else if (view.getId() == R.id.img_tbVideoList_actionMore) {
            menuInflater.inflate(R.menu.hdmxplayermenu_action, popup.getMenu());
        }


        popup.show();
    }

    private void showMoreMenu() {
    }

    /**
     * Returns the third segment of the canonical parent folder, the volume name; for
     * "/storage/card1/Movies/a.mp4" the parent "/storage/card1/Movies" splits into "", "storage",
     * "card1", "Movies", giving "card1". Callers compare it with sdCardRoot to choose between File
     * and DocumentFile routes.
     */
    public String getStorageName(String path) {
        File videoFile;
        try {
            videoFile = new File(path);
            parentStorage = videoFile.getCanonicalFile().getParent().split(Pattern.quote("/"))[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parentStorage;
    }

    /**
     * Rebuilds videoItems from folderFiles, one type 1 row per file, with name and path both set
     * to the full file path. When saved history exists, a file whose path matches a history name
     * takes its size from that entry's duration and its position from the entry's position;
     * unmatched files get size 0, position 0 and flag 0.
     */
    private void loadVideos() {
        videoItems.clear();
        historyStore = new LockedFolderStore(this);

        // getAll() is called on every pass, and its names are appended to historyNames.
        for(int i = 0; i < historyStore.getAll().size(); i++)
            historyNames.add(this.historyStore.getAll().get(i).getName());

        if(historyNames.isEmpty()) {
            for(int i = 0; i < folderFiles.size(); i++) {
                LockedFolder item = new LockedFolder();
                item.setName(folderFiles.get(i).getPath());
                item.setSizeText(folderFiles.get(i).getSizeText());
                item.setPath(folderFiles.get(i).getPath());
                item.setType(1);
                videoItems.add(item);
            }
        } else {
            for (int i = 0; i < folderFiles.size(); i++) {
                if (historyNames.contains(folderFiles.get(i).getPath())) {
                    // The first history entry whose name equals the file path wins; the break
                    // stops further matches, so each file yields exactly one row.
                    for (LockedFolder entry : historyStore.getAll()) {
                        if (entry.getName() != null && entry.getName().equals(folderFiles.get(i).getPath())) {
                            LockedFolder item = new LockedFolder();
                            item.setName(entry.getTitle());
                            item.setName(entry.getName());
                            item.setPath(entry.getName());
                            item.setSize(entry.getDuration());
                            item.setPosition(entry.getPosition());
                            item.setSizeText(folderFiles.get(i).getSizeText());
                            item.setType(1);
                            videoItems.add(item);
                            break;
                        }
                    }
                } else {
                    LockedFolder item = new LockedFolder();
                    item.setName(folderFiles.get(i).getPath());
                    item.setSize(0L);
                    item.setPosition(0);
                    item.setPath(folderFiles.get(i).getPath());
                    item.setSizeText(folderFiles.get(i).getSizeText());
                    item.setFlag(0);
                    item.setType(1);
                    videoItems.add(item);
                }
            }
        }
    }

    public int playerIndexOf(int videoListItemIndex) {
        // The player drops the separator entries (types 2 and 3) from the list it is sent, so the
        // tapped video's place there is the count of videos above it.
        int playerIndex = 0;

        // Example in list mode: rows [v0, S2, v1, v2, S3, v3]; tapping index 3 (v2) counts v0 and
        // v1 and skips S2, returning 2.
        for (int i = 0; i < videoListItemIndex && i < videoItems.size(); i++) {
            if (videoItems.get(i).getType() != 2 && videoItems.get(i).getType() != 3) {
                playerIndex++;
            }
        }
        return playerIndex;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns grid video rows (type 4) back into list rows (type 1); separator rows are left alone.
     */
    public void setListRowTypes() {
        for(int i = 0; i < this.videoItems.size(); i++) {
            if(videoItems.get(i).getType() == 4){
                videoItems.get(i).setType(1);
            }


        }
    }
    /**
     * Turns list video rows (type 1) into grid rows (type 4) so the adapter renders them as grid
     * cells.
     */
    public void setGridRowTypes() {
        for(int i = 0; i < videoItems.size(); i++) {
            if(videoItems.get(i).getType() == 1) {
                videoItems.get(i).setType(4);
            }
        }

    }
    /**
     * Wires the toolbar and selection-bar buttons; the view toggle reuses the existing adapter and
     * only rebuilds its rows and layout manager.
     */
    private void setupClickListeners() {
        viewToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's own mode decides the direction: from grid it switches to the list
                // separator layout and types and saves 0, otherwise to the grid layout and saves
                // 1.
                if (videoAdapter.isGridMode()) {
                    insertListHeaders();
                    setListRowTypes();
                    videoPrefs.setListMode(0);
                    viewToggleButton.setImageResource(R.drawable.ic_view_list);
                    listLayoutManager = new LinearLayoutManager(HDMXPlayerVideoList.this);
                    recyclerView.setLayoutManager(listLayoutManager);
                } else {
                    insertGridHeaders();
                    setGridRowTypes();
                    videoPrefs.setListMode(1);
                    viewToggleButton.setImageResource(R.drawable.ic_view_grid);
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(HDMXPlayerVideoList.this,3);
                    // Separator rows (types 2 and 3) span all three columns, video cells take one,
                    // so each separator starts a fresh grid row.
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            int type = videoAdapter.getItemViewType(position);
                            if (type !=2 && type !=3)
                                return 1;
                            return 3;
                        }

                    });
                    gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(gridLayoutManager);
                }
                // A full refresh is needed because separators were removed and reinserted at new
                // positions.
                videoAdapter.notifyDataSetChanged();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        moreActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm();
            }
        });

        closeActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectionMode();
            }
        });

        // Clearing hideRequested before the dialog makes hideItem lock the current selection, and
        // the position 0 passed here is then not used.
        hideMultipleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRequested = false;
                showLockDialog(0);
            }
        });
    }
    private void hideItem(final int position) {
        try {
            // hideRequested is set only by the bottom sheet "hide" action, and then just the
            // tapped item is locked. The toolbar hide button clears it and passes 0, so the
            // current selection is locked instead.
            if (hideRequested) {
                hideRequested = false;

                // The tapped row replaces whatever was selected, so lockVideos gets a one-item
                // list.
                if (selectedItems != null) {
                    selectedItems.clear();
                    selectedItems.add(videoItems.get(position));
                    lockVideos(selectedItems);
                }

            } else {
                if (selectedItems != null && !selectedItems.isEmpty()) {
                    lockVideos(selectedItems);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Hides each given video: the File route renames it to a dotted name, scans the old path and
     * saves a locked entry. The SD card route goes through lockWithPermission, which may first
     * need the tree picker.
     */
    private void lockVideos(ArrayList<LockedFolder> itemsToLock) {
        lockedItems.clear();
        if (itemsToLock != null && !itemsToLock.isEmpty()) {

            // The storage of the first item decides the route for the whole batch. The SD
            // card volume goes through the document tree, and everything else goes through
            // File.renameTo. With no removable storage, sdCardRoot stays null and
            // equalsIgnoreCase(null) is false, so the File route is taken.
            if (getStorageName(itemsToLock.get(0).getPath()).equalsIgnoreCase(sdCardRoot)) {
                lockWithPermission(itemsToLock);
            } else {
                // Each file is handled on its own; a failed rename skips that item and the loop
                // continues with the next.
                for (int index = 0; index < itemsToLock.size(); index++) {
                    File sourceFile = new File(itemsToLock.get(index).getPath());

                    if (renameToHidden(sourceFile)) {
                        lockedItems.add(itemsToLock.get(index));

                        // The old path is scanned so the media store can drop the entry for the
                        // file that no longer exists there.
                        utils.scanMediaFile(itemsToLock.get(index).getPath(), HDMXPlayerVideoList.this);

                        LockedFolder lockedItem = new LockedFolder();
                        // sizeText must hold a plain number here; otherwise parseLong throws and
                        // the exception reaches hideItem's catch, ending the batch.
                        lockedItem.setSize(Long.parseLong((itemsToLock.get(index).getSizeText())));
                        lockedItem.setPath(lockedPath);
                        lockedItem.setName(new File(lockedPath).getName());

                        // The saved list is read again for each locked file, so entries from
                        // earlier files in the batch and earlier sessions are kept.
                        pendingLockItems.clear();
                        pendingLockItems = videoPrefs.getLockedFolders();
                        pendingLockItems.add(lockedItem);

                        videoPrefs.saveLockedFolders(pendingLockItems);
                        progressBar.setVisibility(View.VISIBLE);
                        // The progress bar shows until updateAdapter's delayed task passes the
                        // locked items to the adapter about one second later.
                        updateAdapter(lockedItems);
                        AppUtils.showSnackbar(this, recyclerView,"Videos is Locked, watch in at private folder");
                    }
                }
            }
        }
    }

    /**
     * Cancelling also ends selection mode, so the checked rows are dropped either way.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.delete_dialog);
        builder.setMessage(R.string.delete_message);
        builder.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelected();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitSelectionMode();
            }
        });
        builder.create().show();

    }

    /**
     * Deletes each selected file by its name, which holds the full path. pendingDeleteItems is
     * cleared first so deleteWithPermission can tell whether this delete has already asked for SD
     * card access.
     */
    private void deleteSelected() {
        if (selectedItems.isEmpty()) {
            Toast.makeText(this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
        } else {
            pendingDeleteItems.clear();
            for (int i = 0; i < selectedItems.size(); i++)
                deleteVideoFile(selectedItems.get(i).getName());
        }
        exitSelectionMode();

    }
    /**
     * File.delete is tried first; only when it returns false does the file go to the
     * storage-access route. Missing paths and directories are skipped without any message.
     */
    private void deleteVideoFile(String path) {
        try {
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                if (file.delete()) {
                    utils.scanMediaFile(path, HDMXPlayerVideoList.this);
                    videoAdapter.updateItems(selectedItems);
                } else {
                    deleteWithPermission(path);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void deleteWithPermission(String deletePath) {
        this.deletePath = deletePath;
        List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
        // Without any persisted grant, the first file of the delete keeps a copy of the selection
        // in pendingDeleteItems, since exitSelectionMode clears it before the pick returns, and
        // offers the tree picker once; onActivityResult finishes the whole delete. If the saved
        // grant does not match, nothing happens.
        if (permissions.size() <= 0) {
            if (pendingDeleteItems.isEmpty()) {
                awaitingDeletePermission = true;
                pendingDeleteItems.addAll(selectedItems);
                showSdCardHint();
            }
            return;

        } else if (hasMatchingPermission(permissions)) {
            // Only the first persisted grant is used, and only when it equals the SD card URI
            // saved in LockPrefs.
            deleteViaTree(this, permissions.get(0).getUri(), this.deletePath);
        }
    }

    /**
     * Dialog explaining the SD card step; Done opens the tree picker, Cancel shows a failure toast
     * and does not start the picker.
     */
    private void showSdCardHint() {
        View sdCardView = getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView doneButton = sdCardView.findViewById(R.id.tv_sdcard_hint_yes);
        TextView cancelButton = sdCardView.findViewById(R.id.tv_sdcard_hint_cancel);
        builder.setView(sdCardView);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTreePicker();
                sdCardDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdCardDialog.dismiss();
                Toast.makeText(HDMXPlayerVideoList.this,"Failed", Toast.LENGTH_SHORT).show();

            }
        });
        sdCardDialog = builder.create();
        sdCardDialog.show();
    }
    private void openTreePicker() {
        // Request code 99 is the only one onActivityResult acts on.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 99);
    }


    /**
     * Clears the selection and its count and swaps the selection bar back for the toolbar; the
     * adapter refresh lets rows redraw without their selected state.
     */
    private void exitSelectionMode() {
        selectedItems.clear();
        selectedCount = 0;
        actionMode = false;
        toolbarLayout.setVisibility(View.VISIBLE);
        actionModeBar.setVisibility(View.GONE);
        videoAdapter.notifyDataSetChanged();
    }
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_videoList);
        setupActionBar(toolbar);
    }



    /**
     * Only a successful result for request 99 with data goes on. A picked tree that is not on the
     * SD card reopens the picker with a prompt, and a null URI is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || requestCode != 99 || data == null) {
            return;

        } else {
            Uri uri = data.getData();

            if (uri == null) {

            } else if(nameHelper.isSdCardUri(uri)) {
                // The grant must be persisted and saved before resuming, since the resumed rename
                // reads the URI back from LockPrefs and later operations check it through
                // hasMatchingPermission.
                persistUriPermission(data);
                resumePendingOperation(uri);

            } else {
                openTreePicker();
                AppUtils.showSnackbar(this,recyclerView,"please select SDCARD");
            }

        }
    }



    private void resumePendingOperation(Uri uri) {
        if (awaitingDeletePermission) {
            awaitingDeletePermission = false;
            // The kept items are the selection of this delete again while each one is deleted, so
            // their rows leave and the count is theirs.
            selectedItems.addAll(pendingDeleteItems);
            for (LockedFolder item : pendingDeleteItems) {
                deleteViaTree(this, uri, item.getName());
            }
            selectedItems.clear();

        } else if (awaitingMovePermission) {
            awaitingMovePermission = false;

            // A copy is passed because lockWithUri appends to lockedItems while it loops over its
            // argument; looping over lockedItems itself would keep growing the list it walks.
            lockWithUri(new ArrayList<>(lockedItems), uri);



        } else if (awaitingRenamePermission) {
            awaitingRenamePermission = false;
            // This reads the URI that persistUriPermission has just saved, the same tree the user
            // picked.
            Uri permittedUri = Uri.parse(videoPrefs.getSdcardUri());
            renameWithDocumentFile(permittedUri, renamePath, newName);
        }
    }

    /**
     * Walks the granted tree down the path segments from index 3 onward; for
     * "/storage/card1/Movies/a.mp4" it looks up "Movies" then "a.mp4", so the tree must be the
     * volume root. A missing segment makes the walk null and the rename is silently dropped.
     */
    private void renameWithDocumentFile(Uri permittedUri, String oldPath, String newName) {
        DocumentFile documentRoot = DocumentFile.fromTreeUri(this, permittedUri);
        String currentPath = new File(oldPath).getPath();
        String[] pathParts = currentPath.split("\\/");

        for (int index = 3; index < pathParts.length; index++) {
            if (documentRoot != null) {
                documentRoot = documentRoot.findFile(pathParts[index]);
            }
        }

        DocumentFile targetFile = documentRoot;
        if (targetFile != null) {
            renameDocument(targetFile, oldPath, newName);
        }
    }


    /**
     * After about one second on the main thread, rescans the folder, rebuilds the rows, creates a
     * new adapter and hides the progress bar.
     */
    public void refreshAfterRename() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                loadFolderVideos();
                loadVideos();
                setupRecycler();
                videoAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                AppUtils.showSnackbar(HDMXPlayerVideoList.this,recyclerView,"Video is Renamed");

            }
        }, 1000);

    }
    /**
     * Passes the items to the adapter about one second later and then hides the progress bar that
     * the caller showed.
     */
    public void updateAdapter(ArrayList<LockedFolder> items) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoAdapter.updateItems(items);
                progressBar.setVisibility(View.GONE);

            }
        }, 1000);
    }

    /**
     * Renames the document to the name built by buildRenamedFile; on success the new file is
     * scanned and the list refreshed, on failure nothing happens.
     */
    private void renameDocument(DocumentFile targetFile, String oldPath, String newName) {

        if (targetFile.renameTo(buildRenamedFile(targetFile, oldPath, newName).getName())) {
            utils.scanMediaFile(renamedFile.getAbsolutePath(), this);
            progressBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
            return;
        }

    }

    /**
     * Keeps the old extension, taken as the text after the last dot of the whole path; for
     * "/x/My.Clip.mp4" and new name "Trip" the result is "/x/Trip.mp4". It also stores the result
     * in renamedFile for the later media scan.
     */
    private File buildRenamedFile(DocumentFile targetFile, String oldPath, String newName) {
        String[] parts = oldPath.split("\\.");
        String extension = parts[parts.length - 1];
        File originalFile = new File(oldPath);
        String parentPath = originalFile.getParent();
        renamedFile = new File(parentPath, newName + "." + extension);
        return renamedFile;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;

            return;

        }
    }
    /**
     * The grid branch builds the adapter with false and the list branch with true; in both the
     * layout manager must match the row types just set, or rows show with the wrong layout.
     */
    private void setupRecycler() {
        if (listMode == 1) {
            insertGridHeaders();
            // setGridRowTypes turns type 1 into type 4 for the grid, and setListRowTypes turns
            // them back for the list.
            setGridRowTypes();
            videoAdapter = new VideoListAdapter(videoItems,this, false);
            GridLayoutManager layoutManager = new GridLayoutManager(this,3);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = videoAdapter.getItemViewType(position);
                    if (type !=2 && type !=3)
                        return 1;
                    return 3;
                }

            });
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        } else if (listMode == 0) {
            insertListHeaders();
            videoAdapter = new VideoListAdapter(videoItems,this,true);
            listLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(listLayoutManager);
        }

        // The view cache size equals the row count, so views of rows scrolled off screen are kept
        // and not rebound.
        recyclerView.setItemViewCacheSize(videoItems.size());
        recyclerView.setAdapter(videoAdapter);
        // The listener is set after the adapter is attached; row taps, long presses and checkboxes
        // call back into this activity.
        videoAdapter.setListener(this);
    }

    /**
     * Rebuilds the list separators: a type 2 row goes at position 1, after the first video, then a
     * type 3 row at positions 4, 9, 14 and so on. For six videos the result is [v0, S2, v1, v2,
     * S3, v3, v4, v5]. Lists of one row get no separators.
     */
    private void insertListHeaders() {
        removeHeaders();

        if (videoItems != null && videoItems.size() > 1) {
            int addCounter=0;
            for (int index = 0; index < videoItems.size(); index++) {
                if(index==1){
                    LockedFolder item = new LockedFolder();
                    item.setType(2);
                    videoItems.add(index, item);
                }
                // The counter counts loop positions, not videos; after an insert the shifted video
                // is counted again at the next index, which keeps the type 3 rows exactly five
                // positions apart.
                addCounter++;
                if (addCounter==5){
                    headerCount++;
                    LockedFolder item = new LockedFolder();
                    item.setType(3);
                    videoItems.add(index, item);
                    addCounter=0;
                }

            }

        }
    }

    /**
     * Rebuilds the grid separators: type 2 at position 3, after the first full row of three, then
     * type 3 at positions 10, 20, 30 and so on. That leaves two rows of three videos before the
     * first type 3 and three rows between later ones.
     */
    private void insertGridHeaders() {
        removeHeaders();

        if (videoItems != null && videoItems.size() > 1) {
            int addCounter= 0;
            int count = 1;
            for (int index = 0; index < videoItems.size(); index++) {
                if(index==3){
                    LockedFolder item = new LockedFolder();
                    item.setType(2);
                    videoItems.add(3, item);
                }

                addCounter++;
                // count switches the spacing after the first type 3 row: 11 positions from the
                // type 2 row for the first one, then every 10.
                if(count==1 ){
                    if(addCounter==11){
                        headerCount++;
                        LockedFolder item = new LockedFolder();
                        item.setType(3);
                        videoItems.add(index, item);
                        count=2;
                        addCounter=0;
                    }
                } else {
                    if(addCounter==10){
                        headerCount++;
                        LockedFolder item = new LockedFolder();
                        item.setType(3);
                        videoItems.add(index, item);
                        addCounter=0;
                    }

                }

            }

        }
    }


    /**
     * With no extras the folder stays unset and the list ends up empty. With extras, a FROM extra
     * is read, and only "main_page" sets the title and loads the folder named by the mName extra.
     */
    private void readIntentFolder() {
        if (getIntent().getExtras() == null) {
            return;
        } else {
            if (getIntent().getStringExtra("FROM").equalsIgnoreCase("main_page")) {
                this.folderName = getIntent().getStringExtra("mName");
                toolbarTitle.setText(folderName);
                loadFolderVideos();

                return;
            } else
                return;
        }

    }

    /**
     * Rescans all videos and keeps those whose folder name matches folderName, ignoring case. An
     * empty folder name loads nothing.
     */
    private void loadFolderVideos() {
        this.allFiles.clear();
        this.folderFiles.clear();
        VideoScanner scanner = new VideoScanner();
        // scan fills allFiles in place.
        scanner.scan(this,allFiles);
        if (allFiles != null && !allFiles.isEmpty()) {
            if (!folderName.isEmpty()) {
                for (int index = 0; index < allFiles.size(); index++) {
                    String fileFolderName = allFiles.get(index).getFolderName();
                    if (folderName.equalsIgnoreCase(fileFolderName)) {
                        folderFiles.add(allFiles.get(index));
                    }

                }

                // Entries whose file no longer exists are dropped; index-- steps back so the entry
                // shifted into the freed slot is still checked.
                for (int index = 0; index < folderFiles.size(); index++) {
                    if (!new File(folderFiles.get(index).getPath()).exists()) {
                        folderFiles.remove(index);
                        index--;
                    }
                }

            }

        }

    }

    /**
     * Must run before readIntentFolder and loadVideos, which fill these lists, and before
     * setupRecycler, which reads listMode.
     */
    private void initFields() {
        storageReady = true;
        initialized = true;
        videoPrefs = new LockPrefs(this);
        historyNames = new ArrayList<>();
        videoItems = new ArrayList<>();
        folderFiles = new ArrayList<>();
        allFiles = new ArrayList<>();
        selectedItems = new ArrayList<>();
        utils = new AppUtils();
        pendingLockItems = new ArrayList<>();
        nameHelper = new FileNameHelper();
        selectedPaths = new ArrayList<>();
        lockedItems = new ArrayList<>();
        pendingDeleteItems = new ArrayList<>();
        listMode = videoPrefs.getListMode();
    }

    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_videoList);
        viewToggleButton = (ImageView) findViewById(R.id.img_toolbar);
        toolbarTitle = (TextView) findViewById(R.id.tv_toolbar);
        moreButton = (ImageView) findViewById(R.id.img_toolbarList_more);
        toolbarLayout = (RelativeLayout) findViewById(R.id.rl_toolBarVideoList);
        actionModeBar = (RelativeLayout) findViewById(R.id.rl_toolBarVideoList_actionMode);
        closeActionButton = (ImageView) findViewById(R.id.img_toolBarVideoList_actionClose);
        deleteButton = (ImageView) findViewById(R.id.img_tbVideoList_actionDelete);
        moreActionButton = (ImageView) findViewById(R.id.img_tbVideoList_actionMore);
        backButton = (ImageView) findViewById(R.id.img_tbList_back);
        selectedCountText = (TextView) findViewById(R.id.tv_tbSelected);
        hideMultipleButton = (ImageView) findViewById(R.id.img_tbVideoList_hideMultiple);
        progressBar = (ProgressBar) findViewById(R.id.pb_videoList);
        findPropertyViews()  ;
    }
    /**
     * The properties layout is inflated with no parent; the dialogs later attach it and detach it
     * again before each reuse.
     */
    private void findPropertyViews() {
        propertiesView = getLayoutInflater().inflate(R.layout.hdmxplayerdialog_properties,null);
        multipleDialogLayout = (LinearLayout) propertiesView.findViewById(R.id.ll_proDiaMul_layout);
        videoDialogLayout = (LinearLayout) propertiesView.findViewById(R.id.ll_propDialog_video);
        propName = (TextView) propertiesView.findViewById(R.id.tv_propDialog_valueName);
        propLocation = (TextView) propertiesView.findViewById(R.id.tv_propDialog_valueLocation);
        propDate = (TextView) propertiesView.findViewById(R.id.tv_propDialog_valueDate);
        propSize = (TextView) propertiesView.findViewById(R.id.tv_propDialog_valueSize);
        propTitle = (TextView) propertiesView.findViewById(R.id.tv_propDialog_title);
        propFileType = (TextView) propertiesView.findViewById(R.id.tv_propDialog_file_type);
        propMultiTitle = (TextView) propertiesView.findViewById(R.id.tv_propDialogMultiple_title);
        propMultiContain = (TextView) propertiesView.findViewById(R.id.tv_propDialMultiValueContain);
        propMultiSize = (TextView) propertiesView.findViewById(R.id.tv_propDialMultiValueSize);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Compares the class name of each running service reported by ActivityManager with the
     * floating player service.
     */
    private boolean isFloatingServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (HDMXPlayerFloatingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onItemClick(View view, int position) {
        // Tapping a row ends any selection, stops the floating player service if it is running,
        // and opens the full player at the video's place in the separator-free order.
        if (view.getId() == R.id.cv_row_videoList) {
            exitSelectionMode();

            if(isFloatingServiceRunning(this)) {
                Intent stopIntent = new Intent(this, HDMXPlayerFloatingService.class);
                stopService(stopIntent);
            }

            openPlayer(playerIndexOf(position) );
        } else if (view.getId() == R.id.img_row_more_videoList) {
            // The bottom sheet gets the row's name and its position in videoItems; actions chosen
            // there come back through onAction with a row position.
            Bundle args = new Bundle();
            VideoBottomSheet fragment = new VideoBottomSheet();
            args.putString("FROM", "video_list");
            args.putString("name", videoItems.get(position).getName());
            args.putInt("click_position", position);
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), "bottom_view_video_list");
        } else if (view.getId() == R.id.img_toolbarList_more) {
            showMoreMenu();
        }

    }
    private void openPlayer(int position ) {
        Intent intent = new Intent(this, HDMXPlayerPlayer.class);
        // The whole row list is sent, separators included.
        intent.putExtra("video_list", videoItems);
        intent.putExtra("video_position", position);
        intent.putExtra("FROM", "videoList");
        AppClass.launchActivity(this, intent);
    }

    /**
     * Deletes every separator row (types 2 and 3); remove(i--) steps back so the row shifted into
     * the freed slot is checked too. A list with one row is left untouched, and any exception is
     * caught and shown as a toast.
     */
    private void removeHeaders() {
        try {
            if(videoItems !=null && videoItems.size()>1){
                for(int i=0;i<videoItems.size();i++){
                    if(videoItems.get(i).getType() == 2){
                        videoItems.remove(i--);

                    } else if(videoItems.get(i).getType() == 3){
                        videoItems.remove(i--);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "some error remove", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A long press only switches to selection mode; the pressed row is not checked by this method.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        enterSelectionMode();
    }

    private void enterSelectionMode() {
        try {
            actionMode = true;
            toolbarLayout.setVisibility(View.GONE);
            actionModeBar.setVisibility(View.VISIBLE);
            videoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * position is a videoItems index, separators included. "hide" asks to lock just that row,
     * "properties" shows its details, "rename_video_list" opens the rename dialog with its current
     * name, "share_video" shares its file, and any other id is ignored.
     */
    @Override
    public void onAction(String id, int position) {
        try {
            if (id.equalsIgnoreCase("hide")) {
                hideRequested = true;
                showLockDialog(position);

            } else if (id.equalsIgnoreCase("properties")) {
                showSingleProperties(getPropertyValues(position));
            } else if(id.equalsIgnoreCase("rename_video_list")){
                showRenameDialog(position, getDisplayName(position));

            } else if (id.equalsIgnoreCase("share_video")) {
                shareVideo(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }


    /**
     * Takes the last path element of the row's name and removes its extension; for "/x/Trip.mp4"
     * this gives "Trip".
     */
    private String getDisplayName(int position) {

        String rawName = new File(videoItems.get(position).getName()).getName();

        return FileNameHelper.stripExtension(rawName);
    }

    /**
     * A single video still goes through the multiple-send path with a one-element list.
     */
    private void shareVideo(int position) {
        ArrayList<String> sharePaths = new ArrayList<>();
        sharePaths.add(getVideoPath(position));
        sendShareIntent(sharePaths);
    }

    private String getVideoPath(int position) {
        return videoItems.get(position).getPath();
    }

    /**
     * The input starts with the current name without extension; renameVideo adds the old extension
     * back.
     */
    private void showRenameDialog(final int position, String currentName) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText nameInput = new EditText(this);
            nameInput.setText(currentName);
            builder.setView(nameInput);
            builder.setTitle("Rename to");
            builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    renameVideo(nameInput.getText().toString(), position);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(HDMXPlayerVideoList.this, "Cancel", Toast.LENGTH_SHORT).show();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    private void renameVideo(String enteredName, int position) {
        try {
            String oldPath = videoItems.get(position).getPath();
            String oldName = getDisplayName(position);
            // Blank input, or the name as shown, is ignored.
            if (enteredName.trim().length() != 0 && !enteredName.equalsIgnoreCase(oldName)) {
                renameFile(oldPath, enteredName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("RENAME_ERROR", "Err:" + e.getMessage());
            AppUtils.showToast(this, "Some error occurs");
        }
    }

    /**
     * Same volume test as locking: paths on the SD card volume go through the granted document
     * tree, everything else through File.renameTo.
     */
    private void renameFile(String path, String name) {
        if (getStorageName(path).equalsIgnoreCase(sdCardRoot)) {
            renameOnSdCard(path, name);
        } else {
            renameOnInternal(path, name);
        }
    }

    /**
     * The path and new name are stored first so a rename that has to wait for the tree picker can
     * be finished by resumePendingOperation.
     */
    private void renameOnSdCard(String path, String name) {
        renamePath = path;
        newName = name;
        if (hasSdCardPermission()) {
            renameWithDocumentFile(Uri.parse(videoPrefs.getSdcardUri()), path, name);
            return;
        }
        awaitingRenamePermission = true;
        requestSdCardAccess();
    }

    private void requestSdCardAccess() {
        showSdCardHint();
    }

    /**
     * True only when some grant exists and the first one equals the saved SD card URI.
     */
    private boolean hasSdCardPermission() {
        List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
        return permissions.size() > 0 && hasMatchingPermission(permissions);
    }

    /**
     * Keeps the extension after the last dot of the path; for "/x/a.mp4" with name "b" the target
     * is "/x/b.mp4", which is also kept in renamedFile for the media scan.
     */
    private boolean renameOnDisk(String path, String name) {
        String[] parts = path.split("\\.");
        String targetName = name + "." + parts[parts.length - 1];
        File file = new File(path);
        if (file.exists()) {
            renamedFile = new File(file.getParent(), targetName);
        }
        return file.renameTo(renamedFile);
    }

    /**
     * On success the new file is scanned and the list is refreshed after a short delay; on failure
     * a snackbar reports the error.
     */
    private void renameOnInternal(String path, String name) {
        if (renameOnDisk(path, name)) {
            utils.scanMediaFile(renamedFile.getAbsolutePath(), this);
            progressBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
            return;
        }
        AppUtils.showSnackbar(this, recyclerView, "Some error occurs");
    }


    /**
     * The order name, absolute path, date, size matches the indexes fillSingleProperties reads.
     */
    private String[] getPropertyValues(int position) {
        String fileName = new File(videoItems.get(position).getName()).getName();
        String fileSize = formatFileSize(videoItems.get(position).getPath());
        String absPath = getAbsolutePathOf(videoItems.get(position).getPath());
        String dateText = formatDate(videoItems.get(position).getPath());

        return new String[]{fileName, absPath, dateText, fileSize};
    }

    private String formatDate(String filePath) {
        // File.lastModified returns 0 for a missing file, so such a file shows the date of the
        // epoch start.
        return DateFormat.getDateInstance().format(new Date(new File(filePath).lastModified()));
    }

    private String getAbsolutePathOf(String filePath) {
        return new File(filePath).getAbsolutePath();
    }

    private String formatFileSize(String filePath) {
        // Formatter turns the byte count into a short text with units; a missing file has length
        // 0.
        return String.valueOf(Formatter.formatFileSize(this, new File(filePath).length()));
    }



    /**
     * Confirmation before locking; OK locks (see hideItem) and then ends selection mode, and
     * Cancel only ends selection mode. The position matters only when hideRequested is set.
     */
    private void showLockDialog(final int position) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.lock_conform);
            builder.setMessage(R.string.lock_conform_desc);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideItem(position);
                    exitSelectionMode();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    lockDialog.dismiss();
                    exitSelectionMode();
                }
            });

            lockDialog = builder.create();
            lockDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }
    private void lockWithPermission(ArrayList<LockedFolder> itemsToLock) {
        List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
        // Same pattern as delete: awaitingMovePermission makes onActivityResult continue with
        // lockWithUri on the items kept here in the lockedItems field, since exitSelectionMode
        // clears selectedItems before the pick returns.
        if (permissions.size() <= 0) {
            awaitingMovePermission = true;
            this.lockedItems.addAll(itemsToLock);
            showSdCardHint();
            return;

        } else if (hasMatchingPermission(permissions)) {
            // Only the first persisted grant is tried, and only when it matches the saved SD card
            // URI; otherwise nothing is locked.
            lockWithUri(itemsToLock, permissions.get(0).getUri());
        }
    }
    /**
     * For each item, walks the granted tree from the volume root down the path segments from index
     * 3 onward, then renames the found document to a dotted name. The tree root is rebuilt for
     * every item because the walk overwrites it.
     */
    private void lockWithUri(ArrayList<LockedFolder> itemsToLock, Uri permittedUri) {
        for (int index = 0; index < itemsToLock.size(); index++) {
            DocumentFile root = DocumentFile.fromTreeUri(this, permittedUri);

            File sourceFile = new File(itemsToLock.get(index).getPath());
            // The duration is converted through its text to an int and becomes the size of the
            // saved locked entry.
            int duration = Integer.parseInt(String.valueOf(itemsToLock.get(index).getDuration()));
            String currentPath = sourceFile.getPath();
            String[] pathParts = currentPath.split("\\/");

            for (int partIndex = 3; partIndex < pathParts.length; partIndex++) {
                if (root != null) {
                    root = root.findFile(pathParts[partIndex]);
                }
            }

            DocumentFile targetFile = root;
            if (targetFile != null) {
                lockedItems.addAll(itemsToLock);
                moveLockedFile(new File(itemsToLock.get(index).getPath()), targetFile, itemsToLock.get(index).getPath(), duration);
            }
        }
    }


    /**
     * Example: "/storage/card1/Movies/a.mp4" gives lockedPath "/storage/card1/Movies/.a.mp4", and
     * the document is renamed to ".a.mp4" in place. On success the old path is scanned, a locked
     * entry is saved and the whole folder list is rebuilt at once.
     */
    private void moveLockedFile(File sourceFile, DocumentFile targetFile, String originalPath, int size) {
        String sourceDirectory = sourceFile.getParent();
        String sourceName = sourceFile.getName();
        lockedPath = new File(sourceDirectory, "." + sourceName).getPath();
        String newRelativeName = lockedPath.substring(lockedPath.lastIndexOf("/") + 1);

        if (targetFile.renameTo(newRelativeName)) {
            utils.scanMediaFile(originalPath, HDMXPlayerVideoList.this);

            LockedFolder lockedItem = new LockedFolder();
            lockedItem.setSize(size);
            lockedItem.setPath(lockedPath);
            lockedItem.setName(new File(lockedPath).getName());
            pendingLockItems.clear();

            pendingLockItems = videoPrefs.getLockedFolders();
            pendingLockItems.add(lockedItem);
            videoPrefs.saveLockedFolders(pendingLockItems);


            loadFolderVideos();
            loadVideos();
            setupRecycler();
            videoAdapter.notifyDataSetChanged();
            AppUtils.showSnackbar(this,selectedCountText,"Video is locked" );
        }
    }

    // Hides the file by prefixing its name with a dot
    public boolean renameToHidden(File sourceFile) {
        // lockedPath is set before the rename is tried, so it holds the dotted path even when
        // renameTo then fails.
        File hiddenFile = null;

        if (sourceFile.exists()) {
            String parentPath = sourceFile.getParent();
            String fileName = sourceFile.getName();
            hiddenFile = new File(parentPath, "." + fileName);
            lockedPath = hiddenFile.getPath();
        }

        return sourceFile.renameTo(hiddenFile);
    }
    /**
     * Handles items from both popup menus; ids not listed here return false so the menu treats
     * them as unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item ) {
        switch(item.getItemId()) {
            case R.id.action_list_action_properties:
                showPropertiesSelected();
                return true;
            case R.id.action_list_action_share:
                shareSelected();
                return true;
            case R.id.action_list_select:
                enterSelectionMode();
                return true;

        }
        return false;
    }
    private void shareSelected() {
        try {
            // The returned list is the reused selectedPaths field, empty when nothing is selected.
            ArrayList<String> sharePaths = collectSelectedPaths();
            if (sharePaths != null) {
                sendShareIntent(sharePaths);

            }

        } catch (Exception e) {
            e.printStackTrace();            AppUtils.showToast(this, getString(R.string.some_error));

        }
    }


    private void sendShareIntent(ArrayList<String> paths) {
        try {
            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("video/*");

            ArrayList<Uri> uris = new ArrayList<>();

            for (String path : paths) {
                File file = new File(path);
                Uri fileUri = FileProvider.getUriForFile(this, getPackageName(), file);
                uris.add(fileUri);
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Clears and refills the same field list on each call, so each result replaces the previous
     * one.
     */
    private ArrayList<String> collectSelectedPaths() {
        selectedPaths.clear();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for (int index = 0; index < selectedItems.size(); index++) {
                selectedPaths.add(selectedItems.get(index).getPath());
            }
        }
        return selectedPaths;
    }

    /**
     * No selection shows a snackbar, one item shows its single-file properties, and two or more
     * show the item count and the sum of their File.length values.
     */
    private void showPropertiesSelected() {
        try {
            if (selectedItems == null || selectedItems.isEmpty()) {
                AppUtils.showSnackbar(this, recyclerView,"No Video Selected");
            } else if (selectedItems.size()<2) {
                String fileName = new File(selectedItems.get(0).getName()).getName();
                String fileSize = formatFileSize(selectedItems.get(0).getPath());
                String absPath = getAbsolutePathOf(selectedItems.get(0).getPath());
                String dateText = formatDate(selectedItems.get(0).getPath());
                String[] values = new String[]{fileName, absPath, dateText, fileSize};
                showSingleProperties(values);
            } else {
                long totalSize = 0;
                for (int index = 0; index < selectedItems.size(); index++) {
                    totalSize = totalSize + new File(selectedItems.get(index).getPath()).length();
                }
                String[] values = new String[]{String.valueOf(selectedItems.size()), String.valueOf(Formatter.formatFileSize(this, totalSize))};
                showMultiProperties(values);
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    private void showMultiProperties(String[] values) {
        fillMultiProperties(values);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A view can have only one parent, so the shared properties view is detached from the
        // dialog that last showed it before being set on the new one.
        if (this.propertiesView.getParent() != null) {
            ((ViewGroup) this.propertiesView.getParent()).removeView(this.propertiesView);
        }
        builder.setView(propertiesView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                multiPropertiesDialog.dismiss();
            }
        });
        multiPropertiesDialog = builder.create();
        multiPropertiesDialog.show();
    }

    /**
     * Shows only the multiple-item section; values[0] is the item count and values[1] the
     * formatted total size.
     */
    private void fillMultiProperties(String[] values) {
        videoDialogLayout.setVisibility(View.GONE);
        multipleDialogLayout.setVisibility(View.VISIBLE);
        propMultiTitle.setText(R.string.prop_multi_dialog);
        propMultiContain.setText(values[0]);
        propMultiSize.setText(values[1]);
    }

    /**
     * Uses the same shared view as showMultiProperties, with the single-video section made visible
     * by fillSingleProperties.
     */
    private void showSingleProperties(String[] values) {
        try {
            fillSingleProperties(values);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (propertiesView.getParent() != null) {
                ((ViewGroup) propertiesView.getParent()).removeView(propertiesView);
            }
            builder.setView(propertiesView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    propertiesDialog.dismiss();
                }
            });
            propertiesDialog = builder.create();
            propertiesDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }



    /**
     * values[0] is both the title and the name, then path, date and size, as built by
     * getPropertyValues or showPropertiesSelected.
     */
    private void fillSingleProperties(String[] values) {
        videoDialogLayout.setVisibility(View.VISIBLE);
        multipleDialogLayout.setVisibility(View.GONE);
        propFileType.setText(R.string.file_type_prop);
        propTitle.setText(values[0]);
        propName.setText(values[0]);
        propLocation.setText(values[1]);
        propDate.setText(values[2]);
        propSize.setText(values[3]);

    }

    /**
     * The view must be the row's CheckBox. Checking adds the row and unchecking removes it by
     * equality, with selectedCount moving up or down each time.
     */
    public void onItemChecked(View view, int position) {
        if (((CheckBox) view).isChecked()) {
            selectedItems.add(videoItems.get(position));
            selectedCount++;
            updateSelectedCount(selectedCount);

        } else {
            selectedItems.remove(videoItems.get(position));
            selectedCount--;
            updateSelectedCount(selectedCount);

        }
    }


    /**
     * Zero shows the zero_item string, any other count the formatted "{0}  items selected" text.
     */
    public void updateSelectedCount(int count) {
        if (count == 0) {
            selectedCountText.setText(R.string.zero_item);
            return;

        } else {
            selectedCountText.setText(MessageFormat.format("{0}  items selected",count));
        }
    }
    /**
     * Walks the tree from its root down the path segments from index 3 onward and deletes the
     * document found. On success it scans the path, passes the current selection to the adapter
     * and reports the selection size. A segment that is not found ends the walk and nothing is
     * deleted.
     */
    public void deleteViaTree(Context context, Uri treeUri, String deletePath) {
        DocumentFile root = DocumentFile.fromTreeUri(context, treeUri);
        String currentPath = new File(deletePath).getPath();
        String[] pathParts = currentPath.split("\\/");

        for (int index = 3; index < pathParts.length; index++) {
            if (root != null) {
                root = root.findFile(pathParts[index]);
            }
        }

        DocumentFile targetFile = root;
        if (targetFile != null) {
            if (targetFile.delete()) {
                utils.scanMediaFile(deletePath, this);
                videoAdapter.updateItems(selectedItems);
                AppUtils.showSnackbar(this, recyclerView, selectedItems.size() + " video is Deleted");
            }
        }
    }

    /**
     * The URI string is saved so hasMatchingPermission can later tell this grant apart from
     * others.
     */
    private void persistUriPermission(Intent data) {
        Uri newUri = data.getData();
        videoPrefs.saveSdcardUri(newUri.toString());
        // The grant survives restarts, so later SD card operations skip the picker.
        getContentResolver().takePersistableUriPermission(newUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


    }

    /**
     * Compares only the first grant with the saved SD card URI; callers check that the list is not
     * empty, since get(0) would throw otherwise.
     */
    public boolean hasMatchingPermission(List<UriPermission> permissions) {
        return permissions.get(0).getUri().toString().equals(this.videoPrefs.getSdcardUri());
    }

}
