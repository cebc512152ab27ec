// A small stand-in for the video library's metadata type, written for this project.
package unnamed;

/**
 * Holds no entries, unlike the library's metadata.
 */
public class zq {
}
