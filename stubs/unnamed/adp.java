// A small stand-in for the video library's track selector base type, written for this project.
package unnamed;

public abstract class adp {
}
