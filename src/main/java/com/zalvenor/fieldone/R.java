package com.zalvenor.fieldone;

public final class R {
    private R() {}

    public static final class color {
        public static int brand = 0x7f050021;
        public static int icon_bg = 0x7f05003a;
        public static int page = 0x7f050049;
        public static int page_dark = 0x7f05004a;
        public static int splash_bg = 0x7f050059;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f07005d;
        public static int ic_refresh = 0x7f07005e;
        public static int s_btn_ghost = 0x7f07006d;
        public static int s_btn_primary = 0x7f07006e;
        public static int s_card = 0x7f07006f;
        public static int s_icon_ask = 0x7f070070;
        public static int s_icon_error = 0x7f070071;
        public static int s_icon_ok = 0x7f070072;
        public static int s_icon_warn = 0x7f070073;
        public static int s_input = 0x7f070074;
        public static int sc_break = 0x7f070075;
        public static int sc_in = 0x7f070076;
        public static int sc_out = 0x7f070077;
        public static int splash = 0x7f070078;
        public static int splash_blank = 0x7f070079;
        public static int w_bg = 0x7f07007d;
        public static int w_btn_amber = 0x7f07007e;
        public static int w_btn_dark = 0x7f07007f;
        public static int w_btn_ghost = 0x7f070080;
        public static int w_btn_primary = 0x7f070081;
        public static int w_dot_amber = 0x7f070082;
        public static int w_dot_gray = 0x7f070083;
        public static int w_dot_green = 0x7f070084;
        public static int w_dot_sky = 0x7f070085;
        public static int w_dot_violet = 0x7f070086;
        public static int w_small_amber = 0x7f070087;
        public static int w_small_dark = 0x7f070088;
        public static int w_small_gray = 0x7f070089;
        public static int w_small_primary = 0x7f07008a;
        public static int widget_preview_clock = 0x7f07008b;
        public static int widget_preview_small = 0x7f07008c;

        private drawable() {}
    }

    public static final class id {
        public static int s_body = 0x7f08007b;
        public static int s_buttons = 0x7f08007c;
        public static int s_card = 0x7f08007d;
        public static int s_icon = 0x7f08007e;
        public static int s_input = 0x7f08007f;
        public static int s_mode1 = 0x7f080080;
        public static int s_mode2 = 0x7f080081;
        public static int s_mode3 = 0x7f080082;
        public static int s_modes = 0x7f080083;
        public static int s_primary = 0x7f080084;
        public static int s_progress = 0x7f080085;
        public static int s_scrim = 0x7f080086;
        public static int s_secondary = 0x7f080087;
        public static int s_title = 0x7f080088;
        public static int w_btn1 = 0x7f0800c5;
        public static int w_btn2 = 0x7f0800c6;
        public static int w_dot = 0x7f0800c7;
        public static int w_header = 0x7f0800c8;
        public static int w_now = 0x7f0800c9;
        public static int w_refresh = 0x7f0800ca;
        public static int w_root = 0x7f0800cb;
        public static int w_state = 0x7f0800cc;
        public static int w_sub = 0x7f0800cd;
        public static int w_timer = 0x7f0800ce;
        public static int w_timer_static = 0x7f0800cf;
        public static int w_week = 0x7f0800d0;
        public static int ws_root = 0x7f0800d3;
        public static int ws_sub = 0x7f0800d4;
        public static int ws_timer = 0x7f0800d5;
        public static int ws_timer_static = 0x7f0800d6;
        public static int ws_title = 0x7f0800d7;

        private id() {}
    }

    public static final class layout {
        public static int activity_sheet = 0x7f0b001c;
        public static int widget_clock = 0x7f0b002c;
        public static int widget_small = 0x7f0b002d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int asset_statements = 0x7f0d001d;
        public static int launchUrl = 0x7f0d0029;
        public static int sc_break = 0x7f0d002d;
        public static int sc_break_long = 0x7f0d002e;
        public static int sc_in = 0x7f0d002f;
        public static int sc_in_long = 0x7f0d0030;
        public static int sc_out = 0x7f0d0031;
        public static int sc_out_long = 0x7f0d0032;
        public static int widget_clock_desc = 0x7f0d0036;
        public static int widget_clock_label = 0x7f0d0037;
        public static int widget_small_desc = 0x7f0d0038;
        public static int widget_small_label = 0x7f0d0039;

        private string() {}
    }

    public static final class style {
        public static int SheetMode = 0x7f0e00bc;
        public static int Theme_FieldOne = 0x7f0e010b;
        public static int Theme_FieldOne_Launcher = 0x7f0e010c;
        public static int Theme_FieldOne_Sheet = 0x7f0e010d;

        private style() {}
    }

    public static final class xml {
        public static int filepaths = 0x7f100000;
        public static int shortcuts = 0x7f100002;
        public static int widget_clock_info = 0x7f100003;
        public static int widget_small_info = 0x7f100004;

        private xml() {}
    }
}
