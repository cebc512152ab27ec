// A small stand-in for the rate dialog library's icon visibility choice, written for this project.
package unnamed;

public enum ImageVisibility {
    Visible
}
