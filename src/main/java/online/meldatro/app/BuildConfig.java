package online.meldatro.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "online.meldatro.app";
    public static final String BUILD_TYPE = "release";
    public static final String API_BASE = "http://203.0.113.10:8080";
    public static final String CABINET_URL = "http://203.0.113.10:8080/app.html";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "1.6.9";
}
