// A small stand-in for the video library's media source event types, written for this project.
package unnamed;

public class abe {

    /** Load event information. */
    public static class b {
    }

    /** Media load data. */
    public static class c {
    }
}
