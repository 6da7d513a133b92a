package marimba.io;

import java.io.IOException;

/**
 * Raised by a reader for malformed input.
 */
public class SyntaxError extends IOException {
    public SyntaxError(String msg) {
        super(msg);
    }
}
