package online.meldatro.app;

/**
 * Resource IDs.
 */
public final class R {
    private R() {
    }

    /**
     * Color resources.
     */
    public static final class color {
        private color() {
        }

        public static int meldatro_accent = 2131034155;
        public static int meldatro_accent_dim = 2131034156;
        public static int meldatro_bg = 2131034157;
        public static int meldatro_danger = 2131034158;
        public static int meldatro_muted = 2131034159;
        public static int meldatro_panel = 2131034160;
        public static int meldatro_panel2 = 2131034161;
        public static int meldatro_stroke = 2131034162;
        public static int meldatro_text = 2131034163;
        public static int ic_launcher_background = 2131034216;
    }

    /**
     * Drawable resources.
     */
    public static final class drawable {
        private drawable() {
        }

        public static int bg_card = 2131165305;
        public static int bg_input = 2131165306;
        public static int bg_power_off = 2131165307;
        public static int bg_power_on = 2131165308;
        public static int bg_server_item = 2131165309;
        public static int bg_widget_off = 2131165310;
        public static int bg_widget_on = 2131165311;
        public static int meldatro_icon = 2131165320;
        public static int city_amsterdam = 2131165321;
        public static int city_warsaw = 2131165322;
        public static int ic_launcher_fg = 2131165340;
        public static int ic_power = 2131165348;
        public static int ic_power_off = 2131165349;
        public static int ic_qs_vpn = 2131165350;
        public static int ic_splash = 2131165352;
        public static int mascot = 2131165366;
    }

    /**
     * Id resources.
     */
    public static final class id {
        private id() {
        }

        public static int nav_account = 2131230993;
        public static int nav_home = 2131230994;
        public static int nav_servers = 2131230995;
        public static int serverCity = 2131231080;
        public static int serverCityImg = 2131231081;
        public static int serverLatency = 2131231082;
        public static int serverMeta = 2131231083;
        public static int serverRoot = 2131231084;
        public static int serverSelectedBar = 2131231085;
        public static int web = 2131231180;
        public static int widget_label = 2131231181;
        public static int widget_root = 2131231182;
        public static int widget_title = 2131231183;
    }

    /**
     * Layout resources.
     */
    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int item_server = 2131427375;
        public static int widget_vpn = 2131427438;
    }

    /**
     * Menu resources.
     */
    public static final class menu {
        private menu() {
        }

        public static int nav_bottom = 2131558400;
    }

    /**
     * Mipmap resources.
     */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    /**
     * String resources.
     */
    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
        public static int tile_label = 2131755175;
        public static int widget_description = 2131755176;
    }

    /**
     * Style resources.
     */
    public static final class style {
        private style() {
        }

        public static int Theme_Meldatro = 2131821096;
        public static int Theme_Meldatro_Splash = 2131821097;
        public static int Theme_Meldatro_Transparent = 2131821098;
    }

    /**
     * Xml resources.
     */
    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131951616;
        public static int widget_vpn_info = 2131951617;
    }
}
