// A small stand-in for the video library's bandwidth meter value, written for this project.
package unnamed;

public class aeo {
}
