package com.qualerix.livetranslate.remote;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }

    public static final class font {
        private font() {}
        public static int ibm_plex_sans_kr_medium = 0x7f010000;
        public static int ibm_plex_sans_kr_regular = 0x7f010001;
        public static int ibm_plex_sans_kr_semibold = 0x7f010002;
    }
}
