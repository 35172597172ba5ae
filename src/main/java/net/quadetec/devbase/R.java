package net.quadetec.devbase;

public final class R {
    private R() { }
    public static final class string {
        private string() { }
        public static int default_notification_channel_id = 2131820684;
        public static int devbase_accesskey = 2131820686;
        public static int devbase_adjust_mode = 2131820687;
        public static int devbase_adjust_token = 2131820688;
        public static int devbase_app_id = 2131820689;
        public static int devbase_apple_service_id = 2131820690;
        public static int devbase_exact_alarm = 2131820691;
        public static int devbase_force_internet = 2131820692;
        public static int devbase_google_sign_web = 2131820693;
        public static int devbase_host_prefix = 2131820694;
        public static int devbase_host_uri = 2131820695;
        public static int devbase_store_type = 2131820697;
        public static int devbase_test_mode = 2131820698;
        public static int facebook_app_id = 2131820699;
        public static int fb_login_protocol_scheme = 2131820704;
        public static int google_login_oauth_client_id = 2131820722;
        public static int google_sign_app_id = 2131820723;
        public static int ids_connection_disconnected = 2131820725;
        public static int ids_dialog_cancel = 2131820726;
        public static int ids_dialog_ok = 2131820727;
        public static int ids_googleplay_product_load_failed = 2131820728;
        public static int ids_googleplay_service_err = 2131820729;
        public static int ids_guest_link_not_supported = 2131820730;
        public static int ids_ing_purchase = 2131820731;
        public static int ids_invalid_app_purchase = 2131820732;
        public static int ids_not_exist_item = 2131820733;
        public static int ids_not_init = 2131820734;
        public static int ids_not_login = 2131820735;
        public static int ids_onestore_service_err = 2131820736;
        public static int ids_onestore_update_err = 2131820737;
        public static int ids_payment_cancel = 2131820738;
        public static int ids_sign_cancel = 2131820739;
        public static int ids_sign_deeplink = 2131820740;
        public static int ids_sign_processing = 2131820741;
        public static int ids_unknown_error = 2131820742;
        public static int kakao_ad_track_id = 2131820743;
        public static int naver_client_id = 2131820784;
        public static int naver_client_secret = 2131820785;
        public static int naver_display_name = 2131820786;
    }
    public static final class xml {
        private xml() { }
        public static int devbase_share_paths = 2132017154;
    }
    public static final class drawable {
        private drawable() { }
        public static int ic_push_icon = 2131230949;
        public static int push_icon_large = 2131231068;
    }
}
