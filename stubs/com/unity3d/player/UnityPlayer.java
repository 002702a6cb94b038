// Stand-in for Unity's player class (the host engine is not rebuilt here): it holds only what the
// plug-in reads, the activity that Unity's player runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
