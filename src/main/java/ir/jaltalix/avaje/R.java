package ir.jaltalix.avaje;

/** Application resource IDs. */
public final class R {
    private R() {}

    /** Color resources. */
    public static final class color {
        public static int accent = 2131034137;
        public static int accent_pressed = 2131034140;
        public static int bg_page = 2131034147;
        public static int bubble_bg = 2131034154;
        public static int bubble_bg_stroke = 2131034155;
        public static int bubble_icon = 2131034156;
        public static int bubble_icon_dim = 2131034157;
        public static int ic_launcher_background = 2131034214;
        public static int success_green = 2131034885;
        public static int surface_card = 2131034886;
        public static int surface_toolbar = 2131034887;
        public static int text_primary = 2131034894;
        public static int text_secondary = 2131034895;
        public static int warning_amber = 2131034898;
        public static int white = 2131034899;

        private color() {}
    }

    /** Drawable resources. */
    public static final class drawable {
        public static int bg_btn_accent = 2131165305;
        public static int bg_bubble_idle = 2131165306;
        public static int bg_hint_rounded = 2131165307;
        public static int bg_panel = 2131165308;
        public static int ic_accessibility = 2131165322;
        public static int ic_account = 2131165323;
        public static int ic_apps = 2131165324;
        public static int ic_card = 2131165332;
        public static int ic_check = 2131165333;
        public static int ic_close = 2131165336;
        public static int ic_error = 2131165337;
        public static int ic_history = 2131165338;
        public static int ic_info = 2131165339;
        public static int ic_launcher_foreground = 2131165341;
        public static int ic_logout = 2131165342;
        public static int ic_mic = 2131165346;
        public static int ic_send = 2131165352;
        public static int ic_stat_mic = 2131165353;

        private drawable() {}
    }

    /** Font resources. */
    public static final class font {
        public static int vazirmatn = 2131230720;
        public static int vazirmatn_bold = 2131230721;
        public static int vazirmatn_medium = 2131230722;
        public static int vazirmatn_regular = 2131230723;

        private font() {}
    }

    /** View IDs. */
    public static final class id {
        public static int btnAddCredit = 2131296354;
        public static int btnCancelRecord = 2131296355;
        public static int btnCancelUpload = 2131296356;
        public static int btnContinue = 2131296357;
        public static int btnGrantAccessibility = 2131296358;
        public static int btnGrantMic = 2131296359;
        public static int btnLogout = 2131296360;
        public static int btnManageBalance = 2131296361;
        public static int btnSend = 2131296362;
        public static int btnShareCrash = 2131296363;
        public static int btnStart = 2131296364;
        public static int btnUsageHistory = 2131296365;
        public static int bubbleIdle = 2131296366;
        public static int cardBubbleHint = 2131296371;
        public static int crashCard = 2131296403;
        public static int fragmentContainer = 2131296468;
        public static int ivMic = 2131296501;
        public static int ivMsgIcon = 2131296502;
        public static int panelMessage = 2131296614;
        public static int panelRecord = 2131296615;
        public static int panelUpload = 2131296616;
        public static int progress = 2131296631;
        public static int rootOverlay = 2131296643;
        public static int statusAccessibility = 2131296702;
        public static int statusMic = 2131296703;
        public static int switchService = 2131296709;
        public static int toolbar = 2131296745;
        public static int txtAccount = 2131296760;
        public static int txtMessage = 2131296761;
        public static int txtServiceStatus = 2131296762;
        public static int txtTimer = 2131296763;
        public static int txtUploadStatus = 2131296764;
        public static int txtVersion = 2131296765;
        public static int txtWaiting = 2131296766;
        public static int txtWarningA11y = 2131296767;
        public static int waveform = 2131296782;
        public static int webView = 2131296783;

        private id() {}
    }

    /** Layout resources. */
    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_webview = 2131492893;
        public static int fragment_home = 2131492910;
        public static int fragment_login = 2131492911;
        public static int fragment_permissions = 2131492912;
        public static int view_bubble = 2131492976;

        private layout() {}
    }

    /** Mipmap resources. */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    /** String resources. */
    public static final class string {
        public static int accessibility_service_description = 2131755035;
        public static int accessibility_service_label = 2131755036;
        public static int accessibility_service_summary = 2131755037;
        public static int account_logged_in = 2131755038;
        public static int account_title = 2131755039;
        public static int action_logout = 2131755040;
        public static int app_name = 2131755042;
        public static int cd_cancel_recording = 2131755057;
        public static int cd_cancel_upload = 2131755058;
        public static int cd_send_recording = 2131755059;
        public static int channel_recording_desc = 2131755060;
        public static int channel_recording_name = 2131755061;
        public static int crash_report_body = 2131755066;
        public static int crash_report_share = 2131755067;
        public static int crash_report_title = 2131755068;
        public static int credit_add = 2131755069;
        public static int credit_manage = 2131755070;
        public static int credit_title = 2131755071;
        public static int credit_usage = 2131755072;
        public static int error_insert_clipboard = 2131755075;
        public static int error_need_login = 2131755076;
        public static int error_no_mic_permission = 2131755077;
        public static int error_record_start = 2131755078;
        public static int error_record_too_short = 2131755079;
        public static int home_hint_body = 2131755084;
        public static int home_hint_title = 2131755085;
        public static int home_tagline = 2131755086;
        public static int home_test_field_hint = 2131755087;
        public static int insert_copied_clipboard = 2131755089;
        public static int login_continue = 2131755091;
        public static int login_google_unavailable = 2131755092;
        public static int login_subtitle = 2131755093;
        public static int login_token_found = 2131755094;
        public static int login_token_missing = 2131755095;
        public static int notif_recording_text = 2131755196;
        public static int notif_recording_title = 2131755197;
        public static int perm_a11y_desc = 2131755203;
        public static int perm_a11y_granted = 2131755204;
        public static int perm_a11y_hint = 2131755205;
        public static int perm_a11y_missing = 2131755206;
        public static int perm_a11y_title = 2131755207;
        public static int perm_action_grant = 2131755208;
        public static int perm_mic_desc = 2131755209;
        public static int perm_mic_granted = 2131755210;
        public static int perm_mic_missing = 2131755211;
        public static int perm_mic_title = 2131755212;
        public static int permissions_start = 2131755213;
        public static int permissions_subtitle = 2131755214;
        public static int permissions_title = 2131755215;
        public static int permissions_waiting = 2131755216;
        public static int service_needs_a11y = 2131755221;
        public static int service_running = 2131755222;
        public static int service_stopped = 2131755223;
        public static int service_title = 2131755224;
        public static int success_inserted = 2131755228;
        public static int timer_zero = 2131755229;
        public static int title_add_credit = 2131755230;
        public static int title_manage_balance = 2131755231;
        public static int title_usage_history = 2131755232;
        public static int upload_cancelled = 2131755233;
        public static int upload_processing = 2131755234;
        public static int version_format = 2131755235;

        private string() {}
    }

    /** Style resources. */
    public static final class style {
        public static int ThemeOverlay_Avaje_Toolbar = 2131821183;
        public static int Theme_Avaje = 2131821089;
        public static int Theme_Avaje_StoreSheet = 2131821090;
        public static int Widget_Avaje_Button = 2131821362;
        public static int Widget_Avaje_Button_Big = 2131821363;
        public static int Widget_Avaje_Button_Text = 2131821364;
        public static int Widget_Avaje_Button_Tonal = 2131821365;

        private style() {}
    }

    /** XML resources. */
    public static final class xml {
        public static int accessibility_service_config = 2131951616;

        private xml() {}
    }

}
