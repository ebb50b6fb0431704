package com.brivevex.printerserver;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130771968;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_eye = 2130837504;
        public static int ic_launcher_foreground = 2130837505;
        public static int ic_notification = 2130837506;
        public static int ic_print = 2130837507;
        public static int ic_share = 2130837508;
        public static int logo_gamaj = 2130837509;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130903040;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2130968576;
    }
}
