// A small stand-in for the video library's player factory, written for this project.
package unnamed;

import android.content.Context;

public final class ti {

    private ti() {
    }

    /** Makes a player. */
    public static ue a(Context context, adp trackSelector) {
        return new ue(context);
    }
}
