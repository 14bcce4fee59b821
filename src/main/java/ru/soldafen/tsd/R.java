package ru.soldafen.tsd;

public final class R {
    private R() { }

    public static final class color {
        public static int brand_red = 0x7f010000;
        public static int surface = 0x7f010001;
        public static int update_blue = 0x7f010002;
        private color() { }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_menu_close = 0x7f020001;
        public static int ic_menu_dots = 0x7f020002;
        public static int ic_update_available = 0x7f020003;
        public static int launch_background = 0x7f020004;
        public static int soldafen_app_logo = 0x7f020005;
        public static int soldafen_logo = 0x7f020006;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() { }
    }

    public static final class raw {
        public static int soldafen_ca = 0x7f040000;
        private raw() { }
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int ca_absent = 0x7f050001;
        public static int ca_automatic = 0x7f050002;
        public static int ca_checking = 0x7f050003;
        public static int ca_details = 0x7f050004;
        public static int ca_fingerprint_error = 0x7f050005;
        public static int ca_help = 0x7f050006;
        public static int ca_installed = 0x7f050007;
        public static int ca_invalid = 0x7f050008;
        public static int ca_manual = 0x7f050009;
        public static int ca_resource_error = 0x7f05000a;
        public static int ca_resource_help = 0x7f05000b;
        public static int ca_settings_hint = 0x7f05000c;
        public static int ca_status = 0x7f05000d;
        public static int ca_steps = 0x7f05000e;
        public static int ca_unknown = 0x7f05000f;
        public static int ca_valid = 0x7f050010;
        public static int menu_version = 0x7f050011;
        public static int scanner_diagnostics_waiting = 0x7f050012;
        public static int update_check_button = 0x7f050013;
        public static int update_checking = 0x7f050014;
        public static int update_current = 0x7f050015;
        public static int update_download_error = 0x7f050016;
        public static int update_downloading = 0x7f050017;
        public static int update_error = 0x7f050018;
        public static int update_incompatible = 0x7f050019;
        public static int update_install_button = 0x7f05001a;
        public static int update_install_unavailable = 0x7f05001b;
        public static int update_last_check = 0x7f05001c;
        public static int update_latest = 0x7f05001d;
        public static int update_menu_description = 0x7f05001e;
        public static int update_new = 0x7f05001f;
        public static int update_ready = 0x7f050020;
        public static int update_ready_button = 0x7f050021;
        public static int update_size = 0x7f050022;
        public static int update_source = 0x7f050023;
        public static int update_title = 0x7f050024;
        public static int update_unknown = 0x7f050025;
        private string() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;
        public static int AppTheme_Base = 0x7f060001;
        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f070000;
        public static int network_security_config = 0x7f070001;
        private xml() { }
    }
}
