package pl.selvalor.ks_aow;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pl.selvalor.ks_aow";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.145";
    public static final int VERSION_CODE = 145;
}
