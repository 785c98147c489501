package com.norlarex.galaxy;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int app_icon = 0x7f030000;

        public static final int app_icon_round = 0x7f030001;

        public static final int ic_launcher = 0x7f030002;

        public static final int ic_launcher_round = 0x7f030003;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int app_banner = 0x7f020000;

        public static final int ic_launcher_background = 0x7f020001;

        public static final int ic_launcher_foreground = 0x7f020002;

        public static final int ic_launcher_foreground_1 = 0x7f020004;

        public static final int unity_static_splash = 0x7f020003;
    }

    public static final class color {
        private color() {
        }

        public static final int colorAccent = 0x7f040000;

        public static final int colorPrimary = 0x7f040001;

        public static final int colorPrimaryDark = 0x7f040002;
    }

    public static final class attr {
        private attr() {
        }
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f050000;

        public static final int game_view_content_description = 0x7f050001;
    }

    public static final class style {
        private style() {
        }

        public static final int BaseUnityTheme = 0x7f060001;

        public static final int UnityThemeSelector = 0x7f060000;

        public static final int UnityThemeSelector_Translucent = 0x7f060002;
    }
}
