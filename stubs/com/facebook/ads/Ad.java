// A small stand-in for the ad SDK's Ad interface, written for this project.
package com.facebook.ads;

public interface Ad {

    void destroy();
}
