package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavia.browser.downloader.R;

import java.util.ArrayList;

/**
 * One row per search result, with the video's title; a tap goes to the screen's onItemClick.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultHolder> {
    private final ArrayList<VideoFile> results;
    private final Context context;
    private ActionListener listener;

    public SearchResultAdapter(ArrayList<VideoFile> results, Context context) {
        this.results = results;
        this.context = context;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ResultHolder(LayoutInflater.from(context).inflate(R.layout.hdmxplayerrow_search, parent, false));
    }

    @Override
    public void onBindViewHolder(final ResultHolder holder, int position) {
        holder.title.setText(results.get(position).getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    static class ResultHolder extends RecyclerView.ViewHolder {
        TextView title;

        ResultHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_row_title);
        }
    }
}
