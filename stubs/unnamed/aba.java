// A small stand-in for the video library's single-URI media source, written for this project.
package unnamed;

import android.net.Uri;

/** The source of one URI. */
public class aba extends abd {

    aba(Uri uri) {
        super(new Uri[]{uri});
    }

    /** Builds an {@link aba}. */
    public static class a {

        public a(aek.a dataSourceFactory) {
        }

        public a a(wc extractorsFactory) {
            return this;
        }

        public aba a(Uri uri) {
            return new aba(uri);
        }
    }
}
