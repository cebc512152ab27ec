// A small stand-in for the video library's adaptive track selection, written for this project.
package unnamed;

public class adi {

    /** The factory passed to the track selector. */
    public static class a {
    }
}
