// A small stand-in for the ad SDK's AdError, written for this project.
package com.facebook.ads;

public class AdError {
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
