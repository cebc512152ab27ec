// A small stand-in for the video library's playback parameters type, written for this project.
package unnamed;

public class tv {
}
