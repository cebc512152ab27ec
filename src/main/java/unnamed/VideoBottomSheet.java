/*
 * Builds the action sheet for one video from its arguments. "name", "FROM" and "click_position"
 * must be set before the sheet is shown, and the hosting activity must implement
 * OnVideoItemActionListener. onCreateView picks one set of options, and offer hides the others and
 * wires each option to report its action with the row position, then dismiss.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavia.browser.downloader.R;

import java.io.File;

/**
 * A video's sheet. From a folder list ("video_list") it offers hide, properties, rename and share;
 * from the private list ("private") unlock, delete and properties. The chosen action goes to the
 * screen with the row's click_position, then the sheet closes.
 */
public class VideoBottomSheet extends BottomSheetDialogFragment {
    private OnVideoItemActionListener listener;

    public interface OnVideoItemActionListener {
        void onAction(String action, int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that does not implement the interface makes this cast throw as soon as the
        // sheet attaches.
        listener = (OnVideoItemActionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hdmxplayerbottom_sheet_video, container, false);
        ((TextView) view.findViewById(R.id.tv_sheetVideo_name)).setText(new File(getArguments().getString("name")).getName());
        // Any FROM value other than "private", including a missing one, counts as the folder list.
        boolean fromPrivate = "private".equals(getArguments().getString("FROM"));
        offer(view.findViewById(R.id.tv_sheetVideo_hide), !fromPrivate, "hide");
        offer(view.findViewById(R.id.tv_sheetVideo_rename), !fromPrivate, "rename_video_list");
        offer(view.findViewById(R.id.tv_sheetVideo_share), !fromPrivate, "share_video");
        offer(view.findViewById(R.id.tv_sheetVideo_unlock), fromPrivate, "unlock_private");
        offer(view.findViewById(R.id.tv_sheetVideo_delete), fromPrivate, "delete_private");
        // Properties shows in both modes, and its action string tells the listener which list
        // asked.
        offer(view.findViewById(R.id.tv_sheetVideo_properties), true, fromPrivate ? "properties_private" : "properties");
        return view;
    }

    private void offer(View option, boolean shown, final String action) {
        // Hidden options still get a click listener, but GONE keeps them out of reach.
        option.setVisibility(shown ? View.VISIBLE : View.GONE);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the arguments at click time, not captured when the
                // sheet was built.
                listener.onAction(action, getArguments().getInt("click_position"));
                dismiss();
            }
        });
    }
}
