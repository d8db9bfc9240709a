package com.welteren.crashlytics;

public final class R {
    private R() {}

    public static final class string {
        public static int mlsdk_crash_apm_appid = 2131689603;
        public static int mlsdk_crash_apm_cachefoldername = 2131689604;
        public static int mlsdk_crash_apm_token = 2131689605;
        public static int mlsdk_crash_sdk = 2131689606;

        private string() {}
    }
}
