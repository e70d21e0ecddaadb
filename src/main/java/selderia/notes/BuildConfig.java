package selderia.notes;

/**
 * Build configuration constants.
 */
public final class BuildConfig {

    /** Application package name */
    public static final String APPLICATION_ID = "selderia.notes";

    /** Build type (debug/release) */
    public static final String BUILD_TYPE = "release";

    /** Whether this is a debug build */
    public static final boolean DEBUG = false;

    /** Version code */
    public static final int VERSION_CODE = 34;

    /** Version name */
    public static final String VERSION_NAME = "1.10.5";
}
