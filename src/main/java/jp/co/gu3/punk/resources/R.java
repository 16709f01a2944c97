package jp.co.gu3.punk.resources;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int notificationColor = 2130968650;

        private color() {
        }
    }

    public static final class drawable {
        public static final int status_bar = 2131099765;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_id = 2131427359;
        public static final int gamehelper_app_misconfigured = 2131427383;
        public static final int gamehelper_license_failed = 2131427384;
        public static final int gamehelper_sign_in_failed = 2131427385;
        public static final int gamehelper_unknown_error = 2131427386;
        public static final int public_key = 2131427393;

        private string() {
        }
    }
}
