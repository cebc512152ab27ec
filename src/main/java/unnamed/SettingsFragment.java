package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.zendavia.browser.downloader.R;

/**
 * The settings screen over the main screen: the choices the player reads through LockPrefs,
 * shown with their current values.
 */
public class SettingsFragment extends Fragment {
    private static final int[] RESUME_BUTTONS = {R.id.rb_resume_ask, R.id.rb_resume_resume, R.id.rb_resume_start};
    private static final String[] RESUME_MODES = {"Ask", "resume", "start"};
    private static final int[] ORIENTATION_BUTTONS = {R.id.rb_orientation_auto, R.id.rb_orientation_landscape, R.id.rb_orientation_video};
    private static final String[] ORIENTATIONS = {"automatic", "landscape", "video"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hdmxplayerfragment_settings, container, false);
        final LockPrefs prefs = new LockPrefs(getContext());
        RadioGroup resumeGroup = view.findViewById(R.id.rg_settings_resume);
        resumeGroup.check(RESUME_BUTTONS[indexOf(RESUME_MODES, prefs.getResumeMode())]);
        resumeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                prefs.setResumeMode(RESUME_MODES[indexOf(RESUME_BUTTONS, checkedId)]);
            }
        });
        RadioGroup orientationGroup = view.findViewById(R.id.rg_settings_orientation);
        orientationGroup.check(ORIENTATION_BUTTONS[indexOf(ORIENTATIONS, prefs.getOrientationSetting())]);
        orientationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                prefs.setOrientationSetting(ORIENTATIONS[indexOf(ORIENTATION_BUTTONS, checkedId)]);
            }
        });
        CheckBox autoPlay = view.findViewById(R.id.cb_settings_autoplay);
        autoPlay.setChecked(prefs.isAutoPlayNext());
        autoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.setAutoPlayNext(checked);
            }
        });
        return view;
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return 0;
    }

    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return 0;
    }
}
