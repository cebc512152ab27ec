// A small stand-in for the video library's data source type, written for this project.
package unnamed;

public interface aek {

    /** A data source factory. */
    interface a {
    }
}
