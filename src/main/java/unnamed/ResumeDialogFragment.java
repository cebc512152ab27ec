package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavia.browser.downloader.R;

/**
 * Asks whether a partly watched video resumes or starts over. Resume, Start over and the
 * remember check box report their view to the activity; the buttons close the dialog, and
 * closing reports the dismissal.
 */
public class ResumeDialogFragment extends DialogFragment {

    public interface ClickListener {
        void onClicked(View view);
    }

    public interface ResumeListener {
        void onResumeDialogDismissed(String title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hdmxplayerdialog_resume, container, false);
        ((TextView) view.findViewById(R.id.tv_resume_title)).setText(getArguments().getString("video_title"));
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClickListener) getActivity()).onClicked(v);
                if (v.getId() != R.id.cb_resume_dialog) {
                    dismiss();
                }
            }
        };
        view.findViewById(R.id.tv_res_resume_dialog).setOnClickListener(click);
        view.findViewById(R.id.tv_start_resume_dialog).setOnClickListener(click);
        view.findViewById(R.id.cb_resume_dialog).setOnClickListener(click);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            ((ResumeListener) getActivity()).onResumeDialogDismissed(getArguments().getString("video_title"));
        }
    }
}
