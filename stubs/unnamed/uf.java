// A small stand-in for the video library's timeline type, written for this project.
package unnamed;

/**
 * Has no members, unlike the library's timeline.
 */
public class uf {
}
