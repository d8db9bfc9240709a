/*
 * Stand-in for the game's native code (a JNI method in the engine's library): it logs the
 * notification click action that it receives.
 */
package com.privotix.unityplugin;

import android.util.Log;

public class NativeLogin {
    public static void nativeOnNotificationClick(String clickAction) {
        Log.i("NativeLogin", "nativeOnNotificationClick " + clickAction);
    }
}
