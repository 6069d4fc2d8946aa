package com.elteren.grokdesk.remote;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968604;
        public static int ic_launcher_adaptive_foreground = 2130968603;
        public static int ic_notification = 2130968605;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
    public static final class color {
        private color() {}
        public static int modeload_icon_background = 0x7f02000f;
    }
    public static final class style {
        private style() {}
        public static int Theme_ModeloadRemote = 2131361801;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }
}
