package ai.zendanex.app;

/**
 * Version and run settings, baked at build time.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ai.zendanex.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pub";
    public static final int VERSION_CODE = 115;
    public static final String VERSION_NAME = "5.25.4";
    public static final String SERVERS = "https://api.service.example";
    public static final String DEFAULT_TOKEN = "";
    public static final boolean DEV = false;
}
