/*
 * Stand-in for the Unity engine's player activity, which the engine's build brings: a plain
 * Activity that the launcher starts.
 */
package com.privotix.unityplugin;

import android.app.Activity;

public class MobaGameUnityActivity extends Activity {
}
