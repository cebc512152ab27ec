// A small stand-in for the video library's aspect-ratio layout, written for this project.
package com.google.android.exoplayer2.ui;

/** Only its resize modes. */
public class AspectRatioFrameLayout {

    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;
}
