// A small stand-in for the video library's decoder counters type, written for this project.
package unnamed;

/**
 * Has no counter fields, unlike the library's.
 */
public class vh {
}
