package at.tom.buggy;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_home = 2131427358;
        public static int activity_settings = 2131427359;
        public static int row_session = 2131427453;
        public static int activity_calendar = 2131427356;
        public static int activity_day_detail = 2131427357;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_buggy = 2131165305;
        public static int bg_input = 2131165309;
        public static int bg_day = 2131165306;
        public static int bg_day_reserved = 2131165307;
        public static int bg_day_today = 2131165308;
        public static int ic_buggy = 2131165346;
        public static int ic_buggy_header = 2131165347;
        public static int ic_launcher_fg = 2131165357;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class id {
        private id() {}
        public static int tvSource = 2131231218;
        public static int tvUser = 2131231228;
        public static int tvDriverNow = 2131231211;
        public static int tvDriverNowMeta = 2131231212;
        public static int tvTimes = 2131231226;
        public static int tvNote = 2131231217;
        public static int tvSyncStatus = 2131231225;
        public static int tvStat30Total = 2131231222;
        public static int tvStat30Detail = 2131231221;
        public static int tvStat90Total = 2131231224;
        public static int tvStat90Detail = 2131231223;
        public static int tvStat210Total = 2131231220;
        public static int tvStat210Detail = 2131231219;
        public static int listSessions = 2131230970;
        public static int btnTom = 2131230830;
        public static int btnTobi = 2131230829;
        public static int btnGast = 2131230818;
        public static int btnUndo = 2131230832;
        public static int btnSetupCheck = 2131230827;
        public static int btnPickDevice = 2131230824;
        public static int btnTestConn = 2131230828;
        public static int etServerUrl = 2131230909;
        public static int etApiKey = 2131230906;
        public static int etBuggyMac = 2131230907;
        public static int etBuggyName = 2131230908;
        public static int swAuto = 2131231158;
        public static int btnSave = 2131230826;
        public static int btnHeaderSettings = 2131230820;
        public static int btnHeader3d = 2131230819;
        public static int btnLogout = 2131230822;
        public static int btnLocationMap = 2131230821;
        public static int btnTrackers = 2131230831;
        public static int btnZones = 2131230833;
        public static int rbTom = 2131231088;
        public static int rbTobi = 2131231087;
        public static int tvDateTitle = 2131231210;
        public static int tvLocation = 2131231213;
        public static int tvLocationMeta = 2131231214;
        public static int btnNext = 2131230823;
        public static int btnPrev = 2131230825;
        public static int tvMonth = 2131231215;
        public static int gridDays = 2131230934;
        public static int cardLocation = 2131230836;
        public static int cardZones = 2131230837;
        public static int tvZoneState = 2131231230;
        public static int tvZoneMeta = 2131231229;
        public static int btnEdit = 2131230817;
        public static int btnDelete = 2131230816;
        public static int tvCalMonth = 2131231209;
        public static int webLocMap = 2131231243;
        public static int tvTrackerSummary = 2131231227;
        public static int layoutMonthEntries = 2131230961;
        public static int tvMonthEntriesTitle = 2131231216;
        public static int btnCalPrev = 2131230815;
        public static int btnCalNext = 2131230814;
        public static int btnAddTom = 2131230813;
        public static int btnAddTobi = 2131230812;
        public static int btnAddGast = 2131230811;
    }

    public static final class color {
        private color() {}
        public static int bg = 2131034148;
        public static int card = 2131034159;
        public static int card_stroke = 2131034162;
        public static int card_glass = 2131034160;
        public static int card_glass_strong = 2131034161;
        public static int text = 2131034919;
        public static int muted = 2131034891;
        public static int text_meta = 2131034922;
        public static int text_faint = 2131034920;
        public static int text_label = 2131034921;
        public static int tom = 2131034926;
        public static int tom_fill = 2131034927;
        public static int tom_stroke = 2131034928;
        public static int tobi = 2131034923;
        public static int tobi_fill = 2131034924;
        public static int tobi_stroke = 2131034925;
        public static int gast = 2131034228;
        public static int gast_fill = 2131034229;
        public static int gast_stroke = 2131034230;
        public static int accent = 2131034137;
        public static int accent_fill = 2131034138;
        public static int accent_stroke = 2131034141;
        public static int reservation = 2131034904;
        public static int ok = 2131034894;
        public static int warn = 2131034931;
        public static int danger = 2131034178;
        public static int danger_fill = 2131034179;
        public static int divider = 2131034223;
        public static int input_bg = 2131034233;
        public static int input_stroke = 2131034234;
        public static int list_row_bg = 2131034235;
        public static int list_row_move_bg = 2131034236;
        public static int scrim = 2131034907;
        public static int scrim_dialog = 2131034908;
        public static int dialog_stroke = 2131034218;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689503;
        public static int setup_check = 2131689733;
        public static int test_connection = 2131689753;
        public static int choose_buggy_device = 2131689545;
        public static int pick_paired_device = 2131689721;
        public static int loading = 2131689591;
        public static int no_paired_devices = 2131689710;
        public static int bt_disabled = 2131689520;
        public static int bt_perm_denied = 2131689521;
        public static int toast_setup_first = 2131689763;
        public static int toast_pick_user = 2131689761;
        public static int toast_conn_ok = 2131689757;
        public static int toast_conn_fail = 2131689756;
        public static int toast_saved = 2131689762;
        public static int share_title = 2131689745;
        public static int share_label = 2131689738;
        public static int share_msg = 2131689739;
        public static int user_label = 2131689776;
        public static int current_driver = 2131689568;
        public static int driver_meta = 2131689571;
        public static int end_unknown = 2131689573;
        public static int no_sessions_today = 2131689711;
        public static int sync_pending = 2131689752;
        public static int sync_ok = 2131689751;
        public static int toast_deleted = 2131689758;
        public static int watch_notif_title = 2131689780;
        public static int watch_notif_text = 2131689779;
        public static int toast_added = 2131689755;
        public static int no_driver = 2131689709;
        public static int running = 2131689723;
        public static int add_for = 2131689499;
        public static int no_bluetooth = 2131689706;
        public static int no_connection = 2131689707;
        public static int no_connection_meta = 2131689708;
        public static int home_subtitle = 2131689588;
        public static int btn_settings = 2131689526;
        public static int btn_tom_drives = 2131689528;
        public static int btn_tobi_drives = 2131689527;
        public static int btn_drives_sub = 2131689524;
        public static int loc_title = 2131689600;
        public static int loc_live = 2131689593;
        public static int loc_stale = 2131689598;
        public static int loc_none = 2131689597;
        public static int loc_map = 2131689594;
        public static int loc_at = 2131689592;
        public static int loc_tap_to_set = 2131689599;
        public static int btn_set_location = 2131689525;
        public static int loc_no_map_app = 2131689596;
        public static int toast_other_user_warning = 2131689760;
        public static int loc_moving = 2131689595;
        // Tracker
        public static int tracker_section = 2131689773;
        public static int tracker_rename = 2131689771;
        public static int tracker_name_hint = 2131689769;
        public static int tracker_ident_hint = 2131689768;
        public static int tracker_delete_confirm = 2131689766;
        public static int tracker_saved = 2131689772;
        public static int tracker_deleted = 2131689767;
        // Zonen
        public static int zones_title = 2131689789;
        public static int zones_inside = 2131689782;
        public static int zones_outside = 2131689786;
        public static int zones_unknown = 2131689790;
        public static int zones_loading = 2131689783;
        public static int zones_none = 2131689784;
        public static int zones_none_meta = 2131689785;
        public static int zones_watched = 2131689791;
        public static int zones_paused = 2131689788;
        public static int zones_button = 2131689781;
        public static int zones_page_title = 2131689787;
        public static int tracker_none = 2131689770;
        public static int tracker_active = 2131689764;
        public static int entry_open_end = 2131689575;
        public static int entry_running = 2131689576;
        public static int entry_move = 2131689574;
        // Kalender-Monatsansicht
        public static int month_entries_title = 2131689643;
        public static int month_entries_none = 2131689642;
        public static int buggy_bt_label = 2131689529;
        public static int tile_label = 2131689754;
        // Gast-Fahrer
        public static int gast_title = 2131689586;
        public static int gast_label = 2131689584;
        public static int gast_hint = 2131689583;
        public static int note_label = 2131689714;
        public static int note_hint = 2131689713;
        public static int gast_ok = 2131689585;
        // 3D-Buggy-Modell
        public static int btn_3d_model = 2131689522;
        public static int model_loading = 2131689641;
        public static int model_load_error = 2131689640;
        public static int settings_user_label = 2131689732;
        public static int share_findhub_title = 2131689737;
        public static int share_findhub_msg = 2131689736;
        public static int share_open_map = 2131689741;
        public static int share_save = 2131689743;
        public static int share_saved = 2131689744;
        public static int share_no_data = 2131689740;
        public static int map_pin_title = 2131689617;
        public static int share_queued = 2131689742;
        public static int share_fail_title = 2131689735;
        public static int share_fail_msg = 2131689734;
        public static int ok_label = 2131689715;
        // Akku-Optimierung
        public static int battery_opt_title = 2131689509;
        public static int battery_opt_msg = 2131689507;
        public static int battery_opt_ok = 2131689508;
        public static int battery_opt_later = 2131689506;
        // Hintergrund-Standortberechtigung
        public static int bg_loc_title = 2131689513;
        public static int bg_loc_msg = 2131689511;
        public static int bg_loc_ok = 2131689512;
        public static int bg_loc_later = 2131689510;
        public static int add_session_label = 2131689500;
        public static int api_key_hint = 2131689502;
        public static int auto_enabled_label = 2131689505;
        public static int btn_calendar = 2131689523;
        public static int buggy_mac_hint = 2131689530;
        public static int buggy_model_title = 2131689531;
        public static int buggy_name_hint = 2131689532;
        public static int calendar_title = 2131689533;
        public static int cancel = 2131689541;
        public static int confirm_delete_msg = 2131689565;
        public static int confirm_delete_title = 2131689566;
        public static int day_detail_title = 2131689569;
        public static int delete = 2131689570;
        public static int edit_session_title = 2131689572;
        public static int save = 2131689724;
        public static int server_label = 2131689729;
        public static int server_url_hint = 2131689730;
        public static int settings_title = 2131689731;
        public static int share_unknown_tracker = 2131689746;
        public static int toast_driver_set = 2131689759;
        public static int tracker_add = 2131689765;
        public static int undo_button = 2131689774;
        public static int undo_toast = 2131689775;
    }

    public static final class style {
        private style() {}
        public static int Theme_Buggy = 2131755592;
        public static int Theme_Buggy_Transparent = 2131755593;
        public static int Widget_Buggy_Card = 2131755866;
        public static int Widget_Buggy_Card_Strong = 2131755867;
        public static int TextAppearance_Buggy_StatValue = 2131755497;
        public static int TextAppearance_Buggy_StatLabel = 2131755496;
        public static int TextAppearance_Buggy_StatDetail = 2131755495;
        public static int TextAppearance_Buggy_DriverName = 2131755492;
        public static int TextAppearance_Buggy_Meta = 2131755493;
        public static int TextAppearance_Buggy_CardLabel = 2131755491;
        public static int TextAppearance_Buggy_SectionTitle = 2131755494;
        public static int Widget_Buggy_Button_Primary = 2131755865;
        public static int Widget_Buggy_Button_Ghost = 2131755864;
        public static int Widget_Buggy_Input = 2131755868;
        public static int Widget_Buggy_Pill = 2131755869;
    }
}
