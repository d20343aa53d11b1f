package ru.quadetix.client;

/**
 * Auto-generated resource container.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int about_text = 2131755035;
        public static int about_title = 2131755036;
        public static int app_name = 2131755038;
        public static int brand = 2131755046;
        public static int cancel = 2131755054;
        public static int close = 2131755059;
        public static int code_error = 2131755060;
        public static int code_hint = 2131755061;
        public static int connect = 2131755062;
        public static int detail_babel = 2131755063;
        public static int detail_handshake = 2131755064;
        public static int detail_path_lan = 2131755065;
        public static int detail_path_vpn = 2131755066;
        public static int detail_radio = 2131755067;
        public static int detail_status_err = 2131755068;
        public static int detail_status_ok = 2131755069;
        public static int detail_status_radio = 2131755070;
        public static int detail_status_warn = 2131755071;
        public static int detail_you = 2131755072;
        public static int disconnect = 2131755073;
        public static int enroll = 2131755074;
        public static int enrolling = 2131755075;
        public static int error_silent = 2131755078;
        public static int error_silent_never = 2131755079;
        public static int error_unknown = 2131755080;
        public static int handshake_never = 2131755084;
        public static int legend_client = 2131755088;
        public static int legend_lost = 2131755089;
        public static int legend_no_radio = 2131755090;
        public static int legend_offline = 2131755091;
        public static int legend_online = 2131755092;
        public static int legend_partial = 2131755093;
        public static int legend_radio = 2131755094;
        public static int legend_radio_only = 2131755095;
        public static int legend_standby = 2131755096;
        public static int legend_vpn = 2131755097;
        public static int legend_vpn_stale = 2131755098;
        public static int legend_you = 2131755099;
        public static int log_clear = 2131755100;
        public static int log_copied = 2131755101;
        public static int log_copy = 2131755102;
        public static int map_disconnected = 2131755119;
        public static int map_lan = 2131755120;
        public static int map_no_data = 2131755121;
        public static int map_standby = 2131755122;
        public static int map_updated = 2131755123;
        public static int menu_about = 2131755146;
        public static int menu_autoconnect = 2131755147;
        public static int menu_autostart = 2131755148;
        public static int menu_bind = 2131755149;
        public static int menu_more = 2131755150;
        public static int menu_unbind = 2131755151;
        public static int nav_connection = 2131755214;
        public static int nav_log = 2131755215;
        public static int nav_network = 2131755216;
        public static int notification_channel = 2131755217;
        public static int off = 2131755218;
        public static int on = 2131755219;
        public static int row_address = 2131755225;
        public static int row_radio = 2131755226;
        public static int row_server = 2131755227;
        public static int row_traffic = 2131755228;
        public static int save = 2131755229;
        public static int state_connected_vpn = 2131755236;
        public static int state_connecting = 2131755237;
        public static int state_disconnected = 2131755238;
        public static int state_standby = 2131755239;
        public static int state_unbound = 2131755240;
        public static int state_waiting = 2131755241;
        public static int sub_handshake = 2131755243;
        public static int sub_standby = 2131755244;
        public static int traffic_value = 2131755245;
        public static int unbind = 2131755246;
        public static int unbind_message = 2131755247;
        public static int unbind_title = 2131755248;
        public static int value_none = 2131755249;
        public static int vpn_denied = 2131755250;
        public static int vpn_unavailable = 2131755251;
        public static int widget_description = 2131755252;
        public static int widget_map = 2131755253;
        public static int widget_name = 2131755254;
        public static int widget_online = 2131755255;
    }

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int accent_hover = 2131034138;
        public static int bg_base = 2131034147;
        public static int bg_elevated = 2131034148;
        public static int bg_overlay = 2131034149;
        public static int bg_surface = 2131034150;
        public static int border = 2131034151;
        public static int border_hover = 2131034152;
        public static int button_outlined_text = 2131034161;
        public static int button_primary_bg = 2131034162;
        public static int button_primary_text = 2131034163;
        public static int client = 2131034170;
        public static int danger = 2131034171;
        public static int danger_bg = 2131034172;
        public static int danger_border = 2131034173;
        public static int ic_launcher_background = 2131034222;
        public static int info = 2131034223;
        public static int info_soft = 2131034224;
        public static int nav_item = 2131034879;
        public static int success = 2131034896;
        public static int text_hi = 2131034903;
        public static int text_input_stroke = 2131034904;
        public static int text_lo = 2131034905;
        public static int text_mid = 2131034906;
        public static int warning = 2131034909;
    }

    public static final class dimen {
        private dimen() {}
        public static int connect_button = 2131099741;
        public static int radius_12 = 2131100444;
        public static int radius_pill = 2131100445;
        public static int row_height = 2131100446;
        public static int space_12 = 2131100447;
        public static int space_16 = 2131100448;
        public static int space_24 = 2131100449;
        public static int space_8 = 2131100450;
        public static int topbar_height = 2131100459;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_bottombar = 2131165305;
        public static int bg_card = 2131165306;
        public static int bg_topbar = 2131165307;
        public static int bg_widget = 2131165308;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_launcher_monochrome = 2131165333;
        public static int ic_logo = 2131165334;
        public static int ic_more = 2131165338;
        public static int ic_nav_connection = 2131165343;
        public static int ic_nav_log = 2131165344;
        public static int ic_nav_network = 2131165345;
        public static int ic_notification = 2131165346;
    }

    public static final class id {
        private id() {}
        public static int bindErrorText = 2131230805;
        public static int bottomNav = 2131230808;
        public static int clearButton = 2131230823;
        public static int codeInput = 2131230828;
        public static int codeLayout = 2131230829;
        public static int connectButton = 2131230833;
        public static int copyButton = 2131230839;
        public static int detailText = 2131230857;
        public static int enrollBlock = 2131230882;
        public static int enrollButton = 2131230883;
        public static int infoBlock = 2131230927;
        public static int label = 2131230934;
        public static int latencyChip = 2131230936;
        public static int logScroll = 2131230946;
        public static int logText = 2131230947;
        public static int map = 2131230949;
        public static int menuButton = 2131230974;
        public static int menu_about = 2131230975;
        public static int menu_autoconnect = 2131230976;
        public static int menu_autostart = 2131230977;
        public static int menu_bind = 2131230978;
        public static int menu_unbind = 2131230979;
        public static int nav_connection = 2131231014;
        public static int nav_log = 2131231015;
        public static int nav_network = 2131231016;
        public static int rowAddress = 2131231076;
        public static int rowRadio = 2131231077;
        public static int rowServer = 2131231078;
        public static int rowTraffic = 2131231079;
        public static int screenConnection = 2131231086;
        public static int screenLog = 2131231087;
        public static int screenNetwork = 2131231088;
        public static int statusSub = 2131231135;
        public static int statusText = 2131231136;
        public static int subRow = 2131231139;
        public static int traffic = 2131231180;
        public static int value = 2131231197;
        public static int widget_button = 2131231205;
        public static int widget_map = 2131231206;
        public static int widget_spark = 2131231207;
        public static int widget_status = 2131231208;
        public static int widget_sub = 2131231209;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int row_kv = 2131427432;
        public static int screen_connection = 2131427433;
        public static int screen_log = 2131427434;
        public static int screen_network = 2131427435;
        public static int widget_network = 2131427440;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131558400;
        public static int top_menu = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class style {
        private style() {}
        public static int ShapeAppearance_App_Dialog = 2131820885;
        public static int Text_App_Brand = 2131820948;
        public static int Text_App_Label = 2131820949;
        public static int Text_App_Mono = 2131820950;
        public static int Text_App_NavLabel = 2131820951;
        public static int Text_App_Status = 2131820952;
        public static int Text_App_Sub = 2131820953;
        public static int Text_App_Value = 2131820954;
        public static int ThemeOverlay_App_Dialog = 2131821181;
        public static int Theme_QUADETIX = 2131821180;
        public static int Widget_App_BottomNav = 2131821296;
        public static int Widget_App_Button_Pill = 2131821297;
        public static int Widget_App_Button_PillOutlined = 2131821298;
        public static int Widget_App_NavIndicator = 2131821299;
        public static int Widget_App_TextInput = 2131821300;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951618;
        public static int widget_network_info = 2131951619;
    }
}
