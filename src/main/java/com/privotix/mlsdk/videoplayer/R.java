package com.privotix.mlsdk.videoplayer;

public final class R {
    private R() {}

    public static final class drawable {
        public static int mlvideoplayer_ic_fullscreen_close = 2131165382;
        public static int mlvideoplayer_ic_fullscreen_show_window = 2131165383;
        public static int mlvideoplayer_ic_window_close = 2131165384;
        public static int mlvideoplayer_ic_window_show_fullscreen = 2131165385;

        private drawable() {}
    }
}
