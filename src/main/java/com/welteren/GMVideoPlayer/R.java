package com.welteren.GMVideoPlayer;

public final class R {
    private R() {}

    public static final class color {
        public static int white = 2131034398;

        private color() {}
    }
}
