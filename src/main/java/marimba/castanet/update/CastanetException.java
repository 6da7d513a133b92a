package marimba.castanet.update;

/**
 * CastanetException occurs on errors during Castanet Update.
 *
 *  @see marimba.castanet.update.CastanetUpdate
 *  @see marimba.castanet.update.CastanetConstants
 */
public class CastanetException extends Exception {
    /**
     * This stays null when the one-argument constructor is used.
     */
    Object arg;

    /**
     * Constructor method.
     * @param s Error description.
     */
    public CastanetException(String s) {
        super(s);
    }

    /**
     * Constructor method.
     * @param s Error description.
     * @param arg Error specific information.
     */
    public CastanetException(String s, Object arg) {
        super(s);
        this.arg = arg;
    }

    /** Get the error specific information, delivered at the time of
        the exception. */
    public Object getArgument() {
        return arg;
    }

    /**
     * Convert this CastanetException to a string.
     * @return The String representation of this Exception.
     */
    public String toString() {
        // This uses the runtime class name, so subclasses print their own name. For example, new
        // CastanetException("x", 5) gives "marimba.castanet.update.CastanetException[x,5]", and a
        // missing argument prints as "null".
        return getClass().getName() + "[" + getMessage() + "," + arg + "]";
    }

}
