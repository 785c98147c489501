// Stand-in for Unity's UnityPlayerActivity, which can't be had here: a plain Activity, nothing more.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
