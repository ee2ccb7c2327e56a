/*
 * Stand-in for the Unity engine's player activity, which is not part of this project: the
 * engine is not rebuilt. It is a plain Activity so that the apps' activities run under Robolectric.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
