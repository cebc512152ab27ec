// A small stand-in for an equalizer fragment library, written for this project.
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** An opaque panel with one SeekBar per band of an Equalizer on the player's audio session. */
public class is extends Fragment {

    private static final String ARG_SESSION_ID = "session_id";
    private static final String ARG_ACCENT_COLOR = "accent_color";

    private Equalizer equalizer;

    /** Returns a builder of the fragment. */
    public static a b() {
        return new a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int accentColor = getArguments().getInt(ARG_ACCENT_COLOR);
        equalizer = new Equalizer(0, getArguments().getInt(ARG_SESSION_ID));
        equalizer.setEnabled(true);
        final short minLevel = equalizer.getBandLevelRange()[0];
        short maxLevel = equalizer.getBandLevelRange()[1];
        short[] levels = equalizer.getProperties().bandLevels;

        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panel.setBackgroundColor(Color.rgb(33, 33, 33));
        // Touches stop at the panel instead of reaching the player below it.
        panel.setClickable(true);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);

        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            final short bandIndex = band;
            TextView label = new TextView(getContext());
            label.setTextColor(Color.WHITE);
            label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
            panel.addView(label);

            SeekBar bar = new SeekBar(getContext());
            bar.setMax(maxLevel - minLevel);
            bar.setProgress(levels[band] - minLevel);
            bar.setProgressTintList(ColorStateList.valueOf(accentColor));
            bar.setThumbTintList(ColorStateList.valueOf(accentColor));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    equalizer.setBandLevel(bandIndex, (short) (progress + minLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            panel.addView(bar);
        }
        return panel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        equalizer.release();
        equalizer = null;
    }

    /** Builds an {@link is}. */
    public static class a {

        private int accentColor;
        private int audioSessionId;

        /** Sets the accent colour of the bars. */
        public a b(int accentColor) {
            this.accentColor = accentColor;
            return this;
        }

        /** Sets the audio session the equalizer works on. */
        public a a(int audioSessionId) {
            this.audioSessionId = audioSessionId;
            return this;
        }

        /** Returns the fragment. */
        public is a() {
            Bundle args = new Bundle();
            args.putInt(ARG_SESSION_ID, audioSessionId);
            args.putInt(ARG_ACCENT_COLOR, accentColor);
            is fragment = new is();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
