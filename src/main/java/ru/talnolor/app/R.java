package ru.talnolor.app;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int splash_brand = 2130968595;
        public static int splash_brand_night = 2130968596;
        public static int splash_mark = 2130968597;
        public static int splash_mark_night = 2130968598;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_monochrome = 2131230723;
        public static int ic_launcher_round = 2131230724;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_MyDesign = 2131361802;
        public static int Theme_MyDesign_Dark = 2131361803;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
        public static int network_security_config = 2131492867;
    }
}
