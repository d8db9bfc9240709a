package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int gsdk_videoplayer_bg_fullscreen_mask_bottom = 2131165340;
        public static int gsdk_videoplayer_bg_fullscreen_mask_top = 2131165341;
        public static int gsdk_videoplayer_bg_seek_bar = 2131165342;
        public static int gsdk_videoplayer_bg_seek_thumb = 2131165343;
        public static int gsdk_videoplayer_ic_fullscreen_close = 2131165344;
        public static int gsdk_videoplayer_ic_fullscreen_pause = 2131165345;
        public static int gsdk_videoplayer_ic_fullscreen_play = 2131165346;
        public static int gsdk_videoplayer_ic_fullscreen_show_window = 2131165347;
        public static int gsdk_videoplayer_ic_loading = 2131165348;
        public static int gsdk_videoplayer_ic_window_close = 2131165349;
        public static int gsdk_videoplayer_ic_window_pause = 2131165350;
        public static int gsdk_videoplayer_ic_window_play = 2131165351;
        public static int gsdk_videoplayer_ic_window_show_fullscreen = 2131165352;

        private drawable() {
        }
    }

    public static final class id {
        public static int iv_change_type = 2131230967;
        public static int iv_close = 2131230968;
        public static int iv_play_pause = 2131230970;
        public static int layout_overlay = 2131230978;
        public static int progress = 2131231086;
        public static int seek_bar = 2131231126;
        public static int tv_duration_time = 2131231227;
        public static int tv_play_time = 2131231228;

        private id() {
        }
    }

    public static final class layout {
        public static int gsdk_videoplayer_layout_floating_fullscreen = 2131427384;
        public static int gsdk_videoplayer_layout_floating_window = 2131427385;

        private layout() {
        }
    }
}
