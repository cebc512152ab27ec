// A small stand-in for the video library's playback error, written for this project.
package unnamed;

/** The error reported to the player listeners when a source cannot be opened. */
public class tg extends Exception {

    public tg(String message) {
        super(message);
    }
}
