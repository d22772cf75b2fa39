package com.rentara.scanner;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f04003f;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f060079;
        public static int ic_quizorbit_brand_foreground = 0x7f06007a;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TestBlankScanner = 0x7f0d010c;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;

        private xml() {
        }
    }
}
