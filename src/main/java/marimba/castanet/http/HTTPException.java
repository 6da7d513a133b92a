package marimba.castanet.http;

import java.io.IOException;

/**
 * An HTTP failure with an error code (see HTTPConstants).
 */
public class HTTPException extends IOException {
    int code;

    public HTTPException(int code) {
        this(code, "HTTP error " + code);
    }

    public HTTPException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
