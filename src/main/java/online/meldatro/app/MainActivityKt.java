/*
 * Holds the asset URL of the bundled web UI page as a private constant.
 */
package online.meldatro.app;

public final class MainActivityKt {
    private static final String CAP_BUNDLED_UI = "file:///android_asset/ui/index.html?v=1.9.141";
}
