// A small stand-in for the rate dialog library's button callback, written for this project.
package unnamed;

public interface ClickCallback {

    void onClick();
}
