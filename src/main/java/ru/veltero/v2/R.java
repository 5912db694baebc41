package ru.veltero.v2;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_veltero = 2130968603;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class color {
        private color() {}
        public static int veltero_bg = 2130837519;
    }

    public static final class style {
        private style() {}
        public static int Theme_Veltero = 2131427335;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131361826;
        public static int google_api_key = 2131361827;
        public static int google_app_id = 2131361828;
        public static int google_crash_reporting_api_key = 2131361829;
        public static int google_storage_bucket = 2131361830;
        public static int project_id = 2131361835;

    }

}
