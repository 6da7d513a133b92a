package marimba.castanet.update;

import java.util.Date;

/**
 * CastanetConstants describes all of the exception and status messages
 * that can be sent back to a client.
 */

public interface CastanetConstants {

    // Status from CastanetUpdate

    /** Client is now connecting to the server */
    public static final int CASTANET_UPDATE_CONNECTING = 100;

    /** Client is now sending information to the server */
    public static final int CASTANET_UPDATE_SENDING = 101;

    /** Client is now waiting for information from the server */
    public static final int CASTANET_UPDATE_WAITING = 102;

    /** Client is now receiving information from the server */
    public static final int CASTANET_UPDATE_RECEIVING = 103;

    /** Client is now transferring information from the server */
    public static final int CASTANET_UPDATE_TRANSFER = 104;


    /** Client is now installing the updated files */
    public static final int CASTANET_UPDATE_INSTALLING = 105;

    /** Client is now installing the application */
    public static final int CASTANET_UPDATE_INSTALL = 106;

    /** Client is now repairing the application */
    public static final int CASTANET_UPDATE_REPAIRING = 107;

    /** Nothing needs to be updated */
    public static final int CASTANET_UPDATE_NO_CHANGES = 108;

    /** Update complete */
    public static final int CASTANET_UPDATE_DONE = 110;


    // Status from CastanetUpdate (200-300)

    /** Client is now creating a new file */
    public static final int CASTANET_UPDATE_CREATE = 200;

    /** Client is now updating an existing file */
    public static final int CASTANET_UPDATE_UPDATE = 201;

    /** Client is now creating a new directory */
    public static final int CASTANET_UPDATE_MKDIR = 202;

    /** Client is now deleting a file */
    public static final int CASTANET_UPDATE_DELETE = 203;

    /** Client is now building a file from several sections */
    public static final int CASTANET_UPDATE_BUILD = 204;


    // Status from verification (300-400)

    /** File or section is missing. */
    public static final int CASTANET_VERIFY_MISSING = 300;

    /** Unable to read file or section. */
    public static final int CASTANET_VERIFY_CANT_READ = 301;

    /** Unable to write to file or section. */
    public static final int CASTANET_VERIFY_CANT_WRITE = 302;

    /** Exists but isn't a directory. */
    public static final int CASTANET_VERIFY_NOT_DIRECTORY = 303;

    /** Exists but isn't a file. */
    public static final int CASTANET_VERIFY_NOT_FILE = 304;

    /** Error reading file or section. */
    public static final int CASTANET_VERIFY_READ_ERROR = 305;

    /** Section doesn't match database. */
    public static final int CASTANET_VERIFY_MODIFIED = 306;


    // Error messages from CastanetUpdate (1000-5000)

    /** HTTP error. */
    public static final int CASTANET_ERROR_HTTP = 1000;

    /** The server host is unknown. */
    public static final int CASTANET_ERROR_UNKNOWN_HOST = 1001;

    /** Unable to connect to the server. */
    public static final int CASTANET_ERROR_CONNECT_FAILED = 1002;

    /** Bad magic number. */
    public static final int CASTANET_ERROR_MAGIC = 1003;

    /** Client and server aren't speaking the same protocol. */
    public static final int CASTANET_ERROR_PROTOCOL = 1004;

    /** Try again later. */
    public static final int CASTANET_ERROR_LATER = 1005;

    /** The requested channel doesn't exist. */
    public static final int CASTANET_ERROR_NO_SUCH_CHANNEL = 1006;

    /** Unexpected end of data. */
    public static final int CASTANET_ERROR_UNEXPECTED_EOF = 1007;

    /** Invalid command. */
    public static final int CASTANET_ERROR_INVALID_COMMAND = 1008;

    /** Error message. */
    public static final int CASTANET_ERROR_MESSAGE = 1009;

    /** Not enough room to create, grow files. */
    public static final int CASTANET_ERROR_DISK_FULL = 1010;

    /** A directory can't be created, or a file can't be written. */
    public static final int CASTANET_ERROR_CANT_WRITE = 1011;

    /** A file can't be enumerated, opened, or read. */
    public static final int CASTANET_ERROR_CANT_READ = 1012;

    /** Server sent invalid response to client request. */
    public static final int CASTANET_ERROR_INVALID_REPLY = 1013;

    /** Updated file doesn't match updated checksum from index file. */
    public static final int CASTANET_ERROR_CHECKSUM_MISMATCH = 1014;

    /** Error reading an existing file while building another from sections. */
    public static final int CASTANET_ERROR_READ_ERROR = 1015;

    /** Error writing data while building file. */
    public static final int CASTANET_ERROR_WRITE_ERROR = 1016;

    /** File listed as section in update but wasn't requested by client. */
    public static final int CASTANET_ERROR_UNEXPECTED_FILE = 1017;

    /** File listed in build but wasn't created by previous file/rename/insert operation. */
    public static final int CASTANET_ERROR_FILE_MISSING = 1018;

    /** Unable to rename temporary file to install file on 'INSTALL COMMIT'. */
    public static final int CASTANET_ERROR_INSTALL_FAILED = 1019;

    /** File to copy doesn't exist. */
    public static final int CASTANET_ERROR_COPY_FAILED = 1020;

    /** File to rename doesn't exist. */
    public static final int CASTANET_ERROR_RENAME_FAILED = 1021;

    /** File to make a directory on exists. */
    public static final int CASTANET_ERROR_MKDIR_FAILED = 1022;

    /** File (or directory, or section) to delete doesn't exist. */
    public static final int CASTANET_ERROR_DELETE_FAILED = 1023;

    /** IOException while reading index from channel. */
    public static final int CASTANET_ERROR_INDEX_MISSING = 1024;

    /**
     * Invalid or missing transaction in the update database.
     */
    public static final int CASTANET_ERROR_TRANS_MISSING = 1025;

    /**
     * Invalid or missing channel in the update database.
     */
    public static final int CASTANET_ERROR_CHAN_MISSING = 1026;


    // Progress notifications

    public static final int CASTANET_PROGRESS_START = 5009;

    /**
     * The progress codes begin at 5009, above the 1000-5000 error block, so a check against that
     * error range does not match them. Every code here is a compile-time constant that Java copies
     * into each class using it, so a renumbered value reaches its users only after they are
     * recompiled. That includes CastanetObserver implementations, which inherit these names.
     */
    public static final int CASTANET_PROGRESS_UPDATE = 5010;

    /**
     * These four codes carry no doc comment. The Object passed with each one to
     * CastanetObserver.notify is whatever the sender chooses, so check the sending code before
     * reading it as a number.
     */
    public static final int CASTANET_PROGRESS_PERCENT = 5011;

    /**
     * This is separate from CASTANET_UPDATE_DONE (110). An observer waiting for the end of an
     * update has to compare against the right one of the two.
     */
    public static final int CASTANET_PROGRESS_DONE = 5012;


    // Data

    /** The correction for the current timezone from UTC in milliseconds **/
    public static final long TIMEZONE_OFFSET = new Date().getTimezoneOffset() * 60 * 1000L;

    /** Which OS is this? */
    public static final String OS_NAME = System.getProperty("os.name");

    /** Which CPU is this? */
    public static final String OS_ARCH = System.getProperty("os.arch");

    /** Which version of the OS is this? */
    public static final String OS_VERSION = System.getProperty("os.version");

    /** True when the "verbose" system property is set to "true". */
    public static final boolean VERBOSE = "true".equals(System.getProperty("verbose"));

}
