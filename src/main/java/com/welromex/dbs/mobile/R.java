package com.welromex.dbs.mobile;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0003;
        public static int destination_stats = 0x7f0c0024;
        public static int destination_pickup = 0x7f0c0022;
        public static int destination_kitchen = 0x7f0c0021;
        public static int destination_settings = 0x7f0c0023;
        public static int gcm_defaultSenderId = 0x7f0c0027;
        public static int google_api_key = 0x7f0c0028;
        public static int google_app_id = 0x7f0c0029;
        public static int google_crash_reporting_api_key = 0x7f0c002a;
        public static int google_storage_bucket = 0x7f0c002b;
        public static int native_push_channel_id = 0x7f0c0071;
        public static int native_push_channel_description = 0x7f0c0070;
        public static int native_push_channel_name = 0x7f0c0072;
        public static int project_id = 0x7f0c0075;
    }

    public static final class color {
        private color() {}

        public static int notification_color = 0x7f030011;
        public static int ic_launcher_background = 0x7f03000f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0002;
        public static int ic_launcher_foreground = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 0x7f05001e;

        public static int splash_icon = 0x7f05002d;
    }

    public static final class font {
        private font() {}

        public static int plus_jakarta_sans_variable = 0x7f060000;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0f0001;
        public static int backup_rules = 0x7f0f0000;
        public static int file_paths = 0x7f0f0002;
    }

    public static final class style {
        private style() {}

        public static int Theme_WelromexDbs = 0x7f0d0010;

        public static int Theme_WelromexDbs_Splash = 0x7f0d0011;
    }
}
