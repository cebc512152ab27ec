// A small stand-in for the video library's media format type, written for this project.
package unnamed;

public class tm {
}
