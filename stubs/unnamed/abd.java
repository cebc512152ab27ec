// A small stand-in for the video library's media source type, written for this project.
package unnamed;

import android.net.Uri;

/** A media source: the URIs of its items, one item each. */
public abstract class abd {

    final Uri[] uris;

    abd(Uri[] uris) {
        this.uris = uris;
    }
}
