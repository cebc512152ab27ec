// A small stand-in for the rate dialog library's builder, written for this project.
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RateDialogBuilder {

    private RateDialogBuilder() {
    }

    public static class Builder {
        private final Activity activity;
        private String title = "";
        private String message = "";
        private String negativeText = "";
        private String positiveText = "";
        private int backgroundColor = Color.DKGRAY;
        private DialogAnimation animation;
        private int negativeColor = Color.GRAY;
        private int positiveColor = Color.GRAY;
        private boolean cancelable = true;
        private int iconRes;
        private ClickCallback positiveCallback;
        private ClickCallback negativeCallback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButtonText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setNegativeButtonColor(int color) {
            this.negativeColor = color;
            return this;
        }

        public Builder setPositiveButtonText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setPositiveButtonColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder setAnimation(DialogAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setIcon(int drawableRes, ImageVisibility visibility) {
            this.iconRes = drawableRes;
            return this;
        }

        public Builder onPositiveClicked(ClickCallback callback) {
            this.positiveCallback = callback;
            return this;
        }

        public Builder onNegativeClicked(ClickCallback callback) {
            this.negativeCallback = callback;
            return this;
        }

        // Builds the dialog, shows it and returns it.
        public Dialog build() {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER);
            header.setBackgroundColor(backgroundColor);
            header.setPadding(dp(16), dp(16), dp(16), dp(16));
            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconRes);
            header.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64)));
            root.addView(header);

            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextColor(Color.rgb(33, 33, 33));
            titleView.setTextSize(18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(dp(16), dp(16), dp(16), dp(4));
            root.addView(titleView);

            TextView messageView = new TextView(activity);
            messageView.setText(message);
            messageView.setTextColor(Color.rgb(97, 97, 97));
            messageView.setTextSize(15);
            messageView.setGravity(Gravity.CENTER);
            messageView.setPadding(dp(16), dp(4), dp(16), dp(16));
            root.addView(messageView);

            LinearLayout buttons = new LinearLayout(activity);
            buttons.addView(button(dialog, negativeText, negativeColor, negativeCallback),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            buttons.addView(button(dialog, positiveText, positiveColor, positiveCallback),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(buttons);

            dialog.setContentView(root);
            dialog.setCancelable(cancelable);
            dialog.show();
            dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (animation != null) {
                // POP scales the dialog in from the centre.
                Animation entry = new ScaleAnimation(0, 1, 0, 1,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                entry.setDuration(300);
                root.startAnimation(entry);
            }
            return dialog;
        }

        private Button button(final Dialog dialog, String text, int color, final ClickCallback callback) {
            Button button = new Button(activity);
            button.setText(text);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(color);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onClick();
                    }
                }
            });
            return button;
        }

        private int dp(int value) {
            return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
