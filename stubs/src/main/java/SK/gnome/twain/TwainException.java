/*
 * Stand-in for SK.gnome.twain.TwainException of the TWAIN scanner library, which is not served.
 * The checked exception that the stand-in scanner (TwainManager, TwainSource, MorenaImage) throws.
 */
package SK.gnome.twain;

public class TwainException extends Exception {

    public TwainException(String message) {
        super(message);
    }
}
