// A small stand-in for the video library's extractors factory value, written for this project.
package unnamed;

public class wc {
}
