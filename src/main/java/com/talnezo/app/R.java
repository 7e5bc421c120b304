package com.talnezo.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_pager_foreground = 2131230841, ic_stat_padd = 2131230842, splash = 2131230857;
        public static int splash_card = 2131230858, splash_icon = 2131230859, splash_logo = 2131230860;

        private drawable() {
        }
    }

    public static final class id {
        public static int baby_w_feed = 2131296323, baby_w_name = 2131296324, baby_w_poop = 2131296325, baby_w_since = 2131296326;
        public static int baby_w_sleep = 2131296327, baby_w_wet = 2131296328;
        public static int ring_title = 2131296329, ring_body = 2131296330, ring_error = 2131296331;
        public static int ring_done = 2131296332, ring_more = 2131296333, ring_snooze = 2131296334;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892, baby_widget = 2131492893, ring_activity = 2131492894;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400, ic_launcher_background = 2131558401, ic_launcher_foreground = 2131558402, ic_launcher_round = 2131558403;
        public static int ic_pager = 2131558404, ic_pager_round = 2131558405;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int padd_alarm = 2131623937;

        private raw() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131099696, colorPrimary = 2131099697, colorPrimaryDark = 2131099698;
        public static int ic_pager_background = 2131099720;

        public static int paddSplash = 2131099735;
        public static int splashBackground = 2131099750;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131689502, custom_url_scheme = 2131689530;
        public static int gcm_defaultSenderId = 2131689543, google_api_key = 2131689547, google_app_id = 2131689548;
        public static int google_crash_reporting_api_key = 2131689549, google_storage_bucket = 2131689550;
        public static int package_name = 2131689553, project_id = 2131689554;
        public static int title_activity_main = 2131689557;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013, AppTheme_NoActionBar = 2131755014, AppTheme_NoActionBarLaunch = 2131755015, AppTheme_Ring = 2131755016;

        private style() {
        }
    }

    public static final class xml {
        public static int baby_widget_info = 2131886080, config = 2131886081, file_paths = 2131886082, shortcuts = 2131886084;

        private xml() {
        }
    }
}
