package ir.jaltalix.avaje;

/**
 * Compile-time flags from the selected productFlavor.
 *
 * STT_SOURCE selects where speech-to-text happens.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.jaltalix.avaje";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.2.1";
    public static final boolean STORE_BILLING_ENABLED = false;
    public static final String STORE_ID = "none";
    public static final String STORE_INSTALLER = "";
    public static final String STT_SOURCE = "android";
    public static final long MAX_AUDIO_BYTES = 5242880;
}
