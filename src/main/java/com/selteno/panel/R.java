package com.selteno.panel;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f05004c;
        public static int purple_500 = 0x7f05004d;
        public static int purple_700 = 0x7f05004e;
        public static int teal_200 = 0x7f05005b;
        public static int teal_700 = 0x7f05005c;
        public static int white = 0x7f05005f;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;
        public static int splash_logo = 0x7f07006d;
    }

    public static final class id {
        private id() {}

        public static int progress_bar = 0x7f080070;
        public static int root_container = 0x7f080077;
        public static int splash_container = 0x7f08008d;
        public static int splash_logo = 0x7f08008e;
        public static int webview = 0x7f0800b6;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
        public static int download_failed = 0x7f0d0024;
        public static int download_started = 0x7f0d0025;
        public static int file_chooser_title = 0x7f0d0026;
        public static int permission_required = 0x7f0d0027;
        public static int splash_logo_desc = 0x7f0d0029;
    }

    public static final class style {
        private style() {}

        public static int Theme_Panel = 0x7f0e010a;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
    }
}
