// A small stand-in for the XML reply parser's parse error, written for this project.
package unnamed;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
