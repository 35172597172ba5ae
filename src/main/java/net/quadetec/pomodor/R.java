package net.quadetec.pomodor;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099778;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_push_icon = 2131230949;
        public static int push_icon_large = 2131231068;
        public static int tv_banner = 2131231072;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int ic_launcher = 2131689474;
        public static int ic_launcher_foreground = 2131689475;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int devbase_push_sound_1001 = 2131755011;
        public static int devbase_push_sound_1002 = 2131755012;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820581;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820601;
        public static int com_google_firebase_crashlytics_version_control_info = 2131820602;
        public static int default_web_client_id = 2131820685;
        public static int gcm_defaultSenderId = 2131820715;
        public static int google_api_key = 2131820719;
        public static int google_app_id = 2131820720;
        public static int google_crash_reporting_api_key = 2131820721;
        public static int google_storage_bucket = 2131820724;
        public static int project_id = 2131820798;

        private string() {
        }
    }
}
