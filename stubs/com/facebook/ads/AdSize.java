// A small stand-in for the ad SDK's AdSize, written for this project.
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);

    // The height in dp.
    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
