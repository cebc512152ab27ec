// A small stand-in for the video library's default track selector, written for this project.
package unnamed;

public class adk extends adp {

    public adk(adi.a trackSelectionFactory) {
    }
}
