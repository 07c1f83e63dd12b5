package com.bravovia.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class color {
        public static int primary = 0x7f0502ec;
        public static int primary_dark = 0x7f0502ed;
        public static int accent = 0x7f050019;
        public static int bg_dark = 0x7f050022;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_KuCoinSmartBot = 0x7f100227;
        public static int Theme_KuCoinSmartBot_NoActionBar = 0x7f100228;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;
        private xml() {}
    }
}
