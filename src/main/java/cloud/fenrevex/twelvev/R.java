package cloud.fenrevex.twelvev;

/**
 * Resource IDs of the app.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;

    public static int accent_dark = 2131034138;

    public static int crit = 2131034161;

    public static int good = 2131034208;

    public static int hairline = 2131034209;

    public static int surface = 2131034882;

    public static int surface_2 = 2131034883;

    public static int text_primary = 2131034890;

    public static int text_secondary = 2131034891;

    public static int warn = 2131034894;

    private color() {}
  }

  public static final class drawable {
    public static int bg_card = 2131165305;

    public static int bg_pill = 2131165306;

    public static int ic_launcher = 2131165330;

    public static int ic_stat_battery = 2131165339;

    public static int ic_tab_add = 2131165340;

    public static int ic_tab_devices = 2131165341;

    public static int ic_tab_settings = 2131165342;

    public static int ic_tab_status = 2131165343;

    private drawable() {}
  }

  public static final class id {
    public static int banner = 2131230807;

    public static int banner_action = 2131230808;

    public static int banner_text = 2131230809;

    public static int bottom_nav = 2131230817;

    public static int clear_queue = 2131230839;

    public static int collect = 2131230846;

    public static int container = 2131230850;

    public static int detail = 2131230875;

    public static int empty = 2131230902;

    public static int key = 2131230960;

    public static int label = 2131230961;

    public static int list = 2131230970;

    public static int mac = 2131230974;

    public static int metered = 2131231001;

    public static int model = 2131231004;

    public static int name = 2131231036;

    public static int primary = 2131231091;

    public static int report = 2131231097;

    public static int sample_period = 2131231106;

    public static int save = 2131231107;

    public static int scan_state = 2131231112;

    public static int secondary = 2131231129;

    public static int seen = 2131231130;

    public static int selftest = 2131231134;

    public static int selftest_result = 2131231135;

    public static int server_url = 2131231136;

    public static int signal = 2131231143;

    public static int state = 2131231169;

    public static int status = 2131231172;

    public static int subject = 2131231175;

    public static int swipe = 2131231179;

    public static int tab_add = 2131231181;

    public static int tab_devices = 2131231182;

    public static int tab_diagnostics = 2131231183;

    public static int tab_settings = 2131231184;

    public static int token = 2131231219;

    public static int upload_now = 2131231238;

    public static int upload_period = 2131231239;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int dialog_device_key = 2131427373;

    public static int fragment_add_device = 2131427374;

    public static int fragment_devices = 2131427375;

    public static int fragment_diagnostics = 2131427376;

    public static int fragment_settings = 2131427377;

    public static int item_discovered = 2131427380;

    public static int item_reading = 2131427381;

    private layout() {}
  }

  public static final class menu {
    public static int bottom_nav = 2131558400;

    private menu() {}
  }

  public static final class plurals {
    public static int notif_collecting = 2131623937;

    public static int notif_collecting_queued = 2131623938;

    private plurals() {}
  }

  public static final class string {
    public static int add_help = 2131689499;

    public static int add_scanning = 2131689500;

    public static int add_title = 2131689501;

    public static int app_name = 2131689503;

    public static int channel_collecting = 2131689518;

    public static int channel_collecting_desc = 2131689519;

    public static int devices_empty_body = 2131689524;

    public static int devices_empty_title = 2131689525;

    public static int diag_clear_queue = 2131689526;

    public static int diag_selftest = 2131689527;

    public static int diag_selftest_help = 2131689528;

    public static int dialog_cancel = 2131689529;

    public static int dialog_forget = 2131689530;

    public static int dialog_key = 2131689531;

    public static int dialog_label = 2131689532;

    public static int dialog_save = 2131689533;

    public static int discovered_needs_key = 2131689534;

    public static int discovered_ok = 2131689535;

    public static int discovered_subtitle_fmt = 2131689536;

    public static int discovered_unsupported = 2131689537;

    public static int discovered_waiting = 2131689538;

    public static int discovered_wrong_key = 2131689539;

    public static int fix_button = 2131689545;

    public static int key_invalid = 2131689549;

    public static int key_saved = 2131689550;

    public static int key_wrong_device = 2131689551;

    public static int notif_problem = 2131689652;

    public static int notif_starting = 2131689653;

    public static int notif_stop = 2131689654;

    public static int notif_title = 2131689655;

    public static int permission_button = 2131689661;

    public static int seen_fmt = 2131689666;

    public static int settings_collect = 2131689667;

    public static int settings_collect_help = 2131689668;

    public static int settings_collection = 2131689669;

    public static int settings_metered = 2131689670;

    public static int settings_metered_help = 2131689671;

    public static int settings_sample_period = 2131689672;

    public static int settings_save = 2131689673;

    public static int settings_saved = 2131689674;

    public static int settings_server = 2131689675;

    public static int settings_server_url = 2131689676;

    public static int settings_token = 2131689677;

    public static int settings_token_help = 2131689678;

    public static int settings_upload_now = 2131689679;

    public static int settings_upload_period = 2131689680;

    public static int signal_fmt = 2131689683;

    public static int status_key_mismatch = 2131689685;

    public static int status_needs_key = 2131689686;

    public static int status_truncated = 2131689687;

    public static int status_unsupported = 2131689688;

    public static int tab_add = 2131689689;

    public static int tab_devices = 2131689690;

    public static int tab_diagnostics = 2131689691;

    public static int tab_settings = 2131689692;

    public static int unknown_device_fmt = 2131689693;

    private string() {}
  }

  public static final class style {
    public static int Theme_TwelveV = 2131755636;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131886080;

    private xml() {}
  }
}
