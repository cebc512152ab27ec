/*
 * Feeds one RecyclerView in one of two modes, fixed by which constructor ran. In folder mode items
 * is null and two parallel lists hold the names and counts. In item mode each LockedFolder row's
 * own type picks its layout. Binding reads the selection state straight from the hosting activity,
 * so the context must be one of the three player screens. Clicks go to the ActionListener, which
 * must be set before a row is tapped, with the holder's current adapter position.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zendavia.browser.downloader.R;
import com.zendavia.browser.downloader.activity.HDMXPlayerMainActivity;
import com.zendavia.browser.downloader.activity.HDMXPlayerPrivateList;
import com.zendavia.browser.downloader.activity.HDMXPlayerVideoList;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the main screen's folders, or of a folder's (or the private) videos. A video row's view
 * type is its item's type: 1 a list row, 4 a grid cell, 2 and 3 separator rows.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.RowHolder> {
    /**
     * Folder rows use view type 0, so an item typed 0 would also get the folder layout.
     */
    private static final int TYPE_FOLDER = 0;
    private final Context context;
    /**
     * In folder mode, index i of folderCounts is the info text for index i of folderNames. Both
     * lists stay null in item mode.
     */
    private ArrayList<String> folderNames, folderCounts;
    private ArrayList<LockedFolder> items;
    /**
     * Starts empty so folder binding works before setSelectedPaths is called. The setter keeps the
     * caller's list itself, so later changes to it show at the next bind.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private ActionListener listener;

    public VideoListAdapter(ArrayList<String> folderNames, ArrayList<String> folderCounts, Context context) {
        this.folderNames = folderNames;
        this.folderCounts = folderCounts;
        this.context = context;
    }

    /**
     * The rows' own types decide each row's look; list is not read.
     */
    public VideoListAdapter(ArrayList<LockedFolder> items, Context context, boolean list) {
        // folderNames stays null here, so items decides every count and view type.
        this.items = items;
        this.context = context;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setSelectedPaths(ArrayList<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    /**
     * The grid is showing when the rows are typed as grid cells.
     */
    public boolean isGridMode() {
        for (LockedFolder item : items) {
            // One row typed as a grid cell is enough; separator rows do not count either way.
            if (item.getType() == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * The given rows leave the list.
     */
    public void updateItems(ArrayList<LockedFolder> removed) {
        // removeAll matches rows by LockedFolder's equals, and notifyDataSetChanged rebinds every
        // row rather than animating single removals.
        items.removeAll(removed);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A null items marks folder mode for every position.
        return items == null ? TYPE_FOLDER : items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items == null ? folderNames.size() : items.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        if (viewType == TYPE_FOLDER) {
            layout = R.layout.hdmxplayerrow_main;
        } else if (viewType == 1) {
            layout = R.layout.hdmxplayerrow_video_list;
        } else if (viewType == 4) {
            layout = R.layout.hdmxplayerrow_video_grid;
        } else {
            layout = R.layout.hdmxplayerrow_separator;
        }
        // The flag picks which card and more-button ids the holder looks up.
        return new RowHolder(LayoutInflater.from(context).inflate(layout, parent, false), viewType == TYPE_FOLDER);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 2 || type == 3) {
            // Separator rows get no text and no listeners here.
            return;
        }
        boolean checked = false;
        if (type == TYPE_FOLDER) {
            holder.title.setText(folderNames.get(position));
            holder.info.setText(folderCounts.get(position));
            for (String path : selectedPaths) {
                // A folder counts as checked when the last name of any selected path matches it,
                // ignoring case: "/sdcard/movies" checks the row "Movies".
                checked |= new File(path).getName().equalsIgnoreCase(folderNames.get(position));
            }
        } else {
            LockedFolder item = items.get(position);
            holder.title.setText(new File(item.getPath()).getName());
            // info is null when the inflated layout has no tv_row_info.
            if (holder.info != null) {
                // The info text falls back in order: the size text parsed as bytes, then a
                // positive size, then a positive duration through TimeFormatter (65000 shows
                // "1:05"), else an empty string.
                holder.info.setText(item.getSizeText() != null
                        ? Formatter.formatShortFileSize(context, Long.parseLong(item.getSizeText()))
                        : item.getSize() > 0 ? Formatter.formatShortFileSize(context, item.getSize())
                        : item.getDuration() > 0 ? TimeFormatter.format(String.valueOf(item.getDuration())) : "");
            }
            // Item checks come from the activity's selectedItems, matched with contains. A video
            // list context is tried first, and any other context is cast to the private list.
            checked = (context instanceof HDMXPlayerVideoList ? ((HDMXPlayerVideoList) context).selectedItems
                    : ((HDMXPlayerPrivateList) context).selectedItems).contains(item);
        }
        // The box shows only in action mode, but its state is set either way, so a recycled holder
        // never keeps an old tick.
        holder.check.setVisibility(inSelectionMode() ? View.VISIBLE : View.GONE);
        holder.check.setChecked(checked);
        // One listener serves the card, the more button and the check box; only the check box goes
        // to onItemChecked.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == holder.check) {
                    // The position is read at click time, because the position given at bind time
                    // goes stale after removals.
                    listener.onItemChecked(v, holder.getAdapterPosition());
                } else {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        };
        holder.card.setOnClickListener(click);
        holder.more.setOnClickListener(click);
        holder.check.setOnClickListener(click);
        holder.card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(v, holder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    /**
     * Each screen keeps its own flag, and any other context is never in selection mode.
     */
    private boolean inSelectionMode() {
        if (context instanceof HDMXPlayerMainActivity) {
            return ((HDMXPlayerMainActivity) context).actionMode;
        } else if (context instanceof HDMXPlayerVideoList) {
            return ((HDMXPlayerVideoList) context).actionMode;
        }
        return context instanceof HDMXPlayerPrivateList && ((HDMXPlayerPrivateList) context).isActionMode;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        View card, more;
        TextView title, info;
        CheckBox check;

        RowHolder(View view, boolean folder) {
            super(view);
            // Folder and video layouts use different ids for the card and the more button; the
            // title, info and check box ids are shared.
            card = view.findViewById(folder ? R.id.cv_roe_main : R.id.cv_row_videoList);
            more = view.findViewById(folder ? R.id.img_row_more : R.id.img_row_more_videoList);
            title = view.findViewById(R.id.tv_row_title);
            info = view.findViewById(R.id.tv_row_info);
            check = view.findViewById(R.id.cb_row);
        }
    }
}
