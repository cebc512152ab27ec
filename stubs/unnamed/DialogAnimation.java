// A small stand-in for the rate dialog library's entry animation choice, written for this project.
package unnamed;

public enum DialogAnimation {
    POP
}
