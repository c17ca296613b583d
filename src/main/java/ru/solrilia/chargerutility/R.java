package ru.solrilia.chargerutility;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f060000;
        public static int AppThemeBase = 0x7f060001;
        public static int ChargerDialog = 0x7f060002;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f01001e;
        public static int charger_brand = 0x7f010000;
        public static int charger_icon_background = 0x7f010001;
        public static int charger_icon_foreground = 0x7f010002;

        public static int ic_status_charging = 0x7f01001f;
        public static int gl_r3_page_frame = 0x7f010010;
        public static int gl_r3_card = 0x7f010006;
        public static int gl_r3_dialog_surface = 0x7f01000a;
        public static int gl_r3_checkbox_base = 0x7f010007;
        public static int gl_r3_button_primary = 0x7f010004;
        public static int gl_r3_button_secondary = 0x7f010005;
        public static int gl_r3_button_destructive = 0x7f010003;
        public static int gl_r3_status_pill = 0x7f010019;
        public static int gl_r3_icon_badge = 0x7f01000b;
        public static int gl_r3_telemetry_strip = 0x7f01001d;
        public static int gl_r3_metric_card = 0x7f01000d;
        public static int gl_r3_range_pill = 0x7f010012;
        public static int gl_r3_slider_track = 0x7f010018;
        public static int gl_r3_slider_fill = 0x7f010016;
        public static int gl_r3_slider_thumb = 0x7f010017;
        public static int gl_r3_segment_tray = 0x7f010014;
        public static int gl_r3_segment_selected = 0x7f010013;
        public static int gl_r3_switch_track_off = 0x7f01001b;
        public static int gl_r3_switch_track_on = 0x7f01001c;
        public static int gl_r3_setting_row = 0x7f010015;

        public static int gl_r3_radio_base = 0x7f010011;
        public static int gl_r3_input_well = 0x7f01000c;
        public static int gl_r3_nav_tile = 0x7f01000e;
        public static int gl_r3_nav_tile_selected = 0x7f01000f;
        public static int gl_r3_switch_thumb = 0x7f01001a;
        public static int gl_r3_circle_glass = 0x7f010009;
        public static int gl_r3_circle_active = 0x7f010008;
    }
    public static final class font {
        private font() {}

        public static int gl_direct_family = 0x7f020001;
        public static int gl_direct_regular = 0x7f020002;
        public static int gl_direct_bold = 0x7f020000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f050000;
        public static int app_update_summary = 0x7f050001;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;
    }
    public static final class raw {
        private raw() {}

        public static int bugreport_server = 0x7f040000;
    }
    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f070000;
    }
}
