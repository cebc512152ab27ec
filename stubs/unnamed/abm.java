// A small stand-in for the video library's track group array type, written for this project.
package unnamed;

public class abm {
}
