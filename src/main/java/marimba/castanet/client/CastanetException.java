package marimba.castanet.client;

/**
 * An error of the client: a code (601-616), a detail (800-872 or -1) and an argument.
 */
public class CastanetException extends Exception {
    int code;
    int detail;
    Object arg;

    public CastanetException(int code, int detail, Object arg) {
	super(code + "/" + detail + ((arg != null) ? ": " + arg : ""));
	this.code = code;
	this.detail = detail;
	this.arg = arg;
    }

    public int getErrorCode() {
	return code;
    }

    public int getErrorDetail() {
	return detail;
    }

    public Object getArgument() {
	return arg;
    }
}
