package com.brarevex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int cm_accent = 0x7f020004;
        public static int cm_accent_dim = 0x7f020005;
        public static int cm_bg = 0x7f020006;
        public static int cm_error = 0x7f020007;
        public static int cm_muted = 0x7f020008;
        public static int cm_surface = 0x7f020009;
        public static int cm_text = 0x7f02000a;
        public static int ic_launcher_background = 0x7f02000b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_arrow_back = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 0x7f090000;
        public static int licenses = 0x7f090001;
    }

    public static final class string {
        private string() {}

        public static int account_btn_cancel = 0x7f0a0000;
        public static int account_btn_close = 0x7f0a0001;
        public static int account_btn_login = 0x7f0a0002;
        public static int account_btn_logout = 0x7f0a0003;
        public static int account_btn_register = 0x7f0a0004;
        public static int account_dialog_title = 0x7f0a0005;
        public static int account_email_label = 0x7f0a0006;
        public static int account_entry_signed_in = 0x7f0a0007;
        public static int account_entry_signed_out = 0x7f0a0008;
        public static int account_forgot_back = 0x7f0a0009;
        public static int account_forgot_intro = 0x7f0a000a;
        public static int account_forgot_label = 0x7f0a000b;
        public static int account_forgot_link = 0x7f0a000c;
        public static int account_forgot_sent = 0x7f0a000d;
        public static int account_forgot_submit = 0x7f0a000e;
        public static int account_forgot_title = 0x7f0a000f;
        public static int account_lobby_intro = 0x7f0a0010;
        public static int account_login_intro = 0x7f0a0011;
        public static int account_login_label = 0x7f0a0012;
        public static int account_login_title = 0x7f0a0013;
        public static int account_password_label = 0x7f0a0014;
        public static int account_register_intro = 0x7f0a0015;
        public static int account_register_title = 0x7f0a0016;
        public static int account_sending = 0x7f0a0017;
        public static int account_signed_in_as = 0x7f0a0018;
        public static int account_sync_explainer = 0x7f0a0019;
        public static int account_title = 0x7f0a001a;
        public static int ai_thinking = 0x7f0a001b;
        public static int api_key_hint = 0x7f0a001d;
        public static int app_name = 0x7f0a001e;
        public static int archives_delete_action = 0x7f0a001f;
        public static int archives_delete_cancel = 0x7f0a0020;
        public static int archives_delete_confirm_body = 0x7f0a0021;
        public static int archives_delete_confirm_title = 0x7f0a0022;
        public static int archives_delete_ok = 0x7f0a0023;
        public static int archives_empty = 0x7f0a0024;
        public static int archives_title = 0x7f0a0025;
        public static int attach_file = 0x7f0a0026;
        public static int auth_reassure = 0x7f0a0027;
        public static int auth_required_msg = 0x7f0a0028;
        public static int auth_required_title = 0x7f0a0029;
        public static int back = 0x7f0a002a;
        public static int clear = 0x7f0a0032;
        public static int composer_hint_api_key = 0x7f0a0035;
        public static int composer_hint_message = 0x7f0a0036;
        public static int composer_hint_no_provider = 0x7f0a0037;
        public static int connect_panel_all_providers = 0x7f0a0038;
        public static int connect_panel_chats = 0x7f0a0039;
        public static int connect_panel_empty = 0x7f0a003a;
        public static int connect_panel_quick_add = 0x7f0a003b;
        public static int error_invalid_key = 0x7f0a003f;
        public static int error_network = 0x7f0a0040;
        public static int error_payment = 0x7f0a0041;
        public static int error_rate_limit = 0x7f0a0042;
        public static int error_server = 0x7f0a0043;
        public static int error_timeout = 0x7f0a0044;
        public static int feedback_contact_label = 0x7f0a0045;
        public static int feedback_error = 0x7f0a0046;
        public static int feedback_intro = 0x7f0a0047;
        public static int feedback_message_label = 0x7f0a0048;
        public static int feedback_min_chars = 0x7f0a0049;
        public static int feedback_name_label = 0x7f0a004a;
        public static int feedback_send = 0x7f0a004b;
        public static int feedback_sending = 0x7f0a004c;
        public static int feedback_sent = 0x7f0a004d;
        public static int feedback_title = 0x7f0a004e;
        public static int file_attached = 0x7f0a004f;
        public static int file_load_failed = 0x7f0a0050;
        public static int file_too_large = 0x7f0a0051;
        public static int file_unsupported = 0x7f0a0052;
        public static int get_key = 0x7f0a0053;
        public static int helper_coming_soon = 0x7f0a0054;
        public static int info_hint = 0x7f0a0057;
        public static int key_cleared = 0x7f0a0058;
        public static int key_saved = 0x7f0a0059;
        public static int licenses = 0x7f0a005a;
        public static int licenses_subtitle = 0x7f0a005b;
        public static int lobby_intro = 0x7f0a005c;
        public static int mistral_guide_steps = 0x7f0a0096;
        public static int mistral_guide_title = 0x7f0a0097;
        public static int no_key_body = 0x7f0a0099;
        public static int no_key_title = 0x7f0a009a;
        public static int open_settings = 0x7f0a009c;
        public static int paste = 0x7f0a009d;
        public static int rain_tip_off = 0x7f0a009e;
        public static int rain_tip_on = 0x7f0a009f;
        public static int remove_attachment = 0x7f0a00a2;
        public static int save = 0x7f0a00a3;
        public static int send = 0x7f0a00a5;
        public static int settings = 0x7f0a00a6;
        public static int tele_country = 0x7f0a00ad;
        public static int tele_ip = 0x7f0a00ae;
        public static int theme_toggle = 0x7f0a00b0;
        public static int top_btn_clear = 0x7f0a00b3;
        public static int top_btn_connect = 0x7f0a00b4;
        public static int top_btn_feedback = 0x7f0a00b5;
        public static int top_btn_info = 0x7f0a00b6;
        public static int top_btn_providers = 0x7f0a00b7;
    }

    public static final class style {
        private style() {}

        public static int Theme_BrareVex = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
    }
}
