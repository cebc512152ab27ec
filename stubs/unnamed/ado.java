// A small stand-in for the video library's track selection array type, written for this project.
package unnamed;

public class ado {
}
