// A small stand-in for the video library's concatenating media source, written for this project.
package unnamed;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Joins several sources; their items play one after another. */
public class aaw extends abd {

    public aaw(abd... sources) {
        super(join(sources));
    }

    private static Uri[] join(abd[] sources) {
        List<Uri> all = new ArrayList<Uri>();
        for (abd source : sources) {
            all.addAll(Arrays.asList(source.uris));
        }
        return all.toArray(new Uri[0]);
    }
}
