package com.obbevel.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020008;
        public static int window_bg = 0x7f02000d;
        private color() {}
    }

    public static final class drawable {
        public static int ic_google = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int Theme_Tabli = 0x7f0a000a;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0002;
        private xml() {}
    }
}
