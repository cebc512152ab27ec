// A small stand-in for the video library's default data source factory, written for this project.
package unnamed;

import android.content.Context;

public class aeq implements aek.a {

    public aeq(Context context, String userAgent, aeo listener) {
    }
}
