package com.dallanix.shcoloring;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int coral = 2130837508;
        public static int cream = 2130837509;
        public static int header = 2130837510;
        public static int ic_launcher_background = 2130837511;
        public static int ink = 2130837512;
    }

    public static final class id {
        private id() {}
        public static int root = 2131034170;
        public static int webview = 2131034192;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class raw {
        private raw() {}
        public static int draw = 2131296256;
        public static int erase = 2131296257;
        public static int pop = 2131296258;
        public static int shutter = 2131296259;
        public static int tap = 2131296260;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}
        public static int Theme_SHColoring = 2131427333;
    }
}
