// A small stand-in for the video library's player view, written for this project.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.ue;

/** A black area standing for the player's surface: no frame is rendered, so no player or mode is kept. */
public class PlayerView extends FrameLayout {

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** Sets the player shown in this view. */
    public void setPlayer(ue player) {
    }

    /** Sets one of the AspectRatioFrameLayout.RESIZE_MODE_* values. */
    public void setResizeMode(int resizeMode) {
    }
}
