package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavia.browser.downloader.R;

/**
 * The main screen's folder sheet: reports the chosen action with the folder's position, then
 * closes.
 */
public class BottomSheetFragment extends BottomSheetDialogFragment {
    private OnItemActionListener listener;

    public interface OnItemActionListener {
        void onItemAction(String action, int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnItemActionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hdmxplayerbottom_sheet, container, false);
        ((TextView) view.findViewById(R.id.tv_sheet_name)).setText(getArguments().getString("name_file"));
        report(view.findViewById(R.id.tv_sheet_hide), "for_hide");
        report(view.findViewById(R.id.tv_sheet_properties), "properties_main");
        report(view.findViewById(R.id.tv_sheet_rename), "rename_main");
        report(view.findViewById(R.id.tv_sheet_delete), "delete_main");
        return view;
    }

    private void report(View option, final String action) {
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemAction(action, getArguments().getInt("pos"));
                dismiss();
            }
        });
    }
}
