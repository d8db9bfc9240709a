package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity. It hands each lifecycle step to MainContext, which sets the SDKs up,
 * parses the launch intent and decides whether to start the Unity activity or end the app.
 */
public class MobaGameMainActivityWithExtractor extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainContext.getInstance().onAppCreate(this);
        MainContext.getInstance().onActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MainContext.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainContext.getInstance().onResume(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MainContext.getInstance().onWindowFocusChanged(this, hasFocus);
    }
}
