// A small stand-in for the video library's renderers factory value, written for this project.
package unnamed;

public class td {
}
