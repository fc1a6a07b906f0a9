package app.renrinor;

public final class R {

    public static final class anim {
        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;

        private anim() {
        }
    }

    public static final class color {
        public static int background = 2131099677;
        public static int black = 2131099683;
        public static int bottomDark = 2131099684;
        public static int bottomLight = 2131099685;
        public static int dark = 2131099715;
        public static int ic_launcher_background = 2131099804;
        public static int light = 2131099805;
        public static int primary = 2131100648;
        public static int white = 2131100673;
        public static int widget_card = 2131100674;
        public static int widget_ink = 2131100675;
        public static int widget_muted = 2131100676;
        public static int widget_skeleton = 2131100677;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_action_name = 2131230911;
        public static int ic_stat_name = 2131230933;
        public static int splash_inset = 2131231067;
        public static int widget_logo_btc = 2131231071;
        public static int widget_logo_eth = 2131231072;
        public static int widget_logo_usdt = 2131231073;
        public static int widget_preview_bg = 2131231074;
        public static int widget_preview_chart_line = 2131231075;

        private drawable() {
        }
    }

    public static final class font {
        public static int sfr_bold = 2131296256;
        public static int sfr_regular = 2131296257;
        public static int vazir_regular = 2131296258;

        private font() {
        }
    }

    public static final class id {
        public static int icon = 2131362132;
        public static int linear_layout = 2131362161;
        public static int main = 2131362165;
        public static int message = 2131362192;
        public static int title = 2131362412;
        public static int webview = 2131362447;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int notification = 2131559098;
        public static int widget_preview_chart = 2131559680;
        public static int widget_preview_hero = 2131559681;
        public static int widget_preview_list = 2131559682;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int chart_widget_description = 2131886131;
        public static int chart_widget_label = 2131886132;
        public static int default_notification_channel_id = 2131886159;
        public static int gcm_defaultSenderId = 2131886180;
        public static int google_api_key = 2131886187;
        public static int google_app_id = 2131886188;
        public static int google_crash_reporting_api_key = 2131886189;
        public static int google_storage_bucket = 2131886190;
        public static int hero_widget_description = 2131886191;
        public static int hero_widget_label = 2131886192;
        public static int market_widget_description = 2131886217;
        public static int market_widget_label = 2131886218;
        public static int project_id = 2131886329;
        public static int something_went_wrong = 2131886339;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_MyApplication = 2131951744;
        public static int Theme_App_Starting = 2131952316;
        public static int Theme_MyApplication = 2131952508;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int coin_chart_widget_info = 2132082689;
        public static int coin_hero_widget_info = 2132082690;
        public static int data_extraction_rules = 2132082691;
        public static int market_list_widget_info = 2132082698;

        private xml() {
        }
    }

    private R() {
    }
}
