// Stand-in for Unity's UnityPlayer: Unity is the host and is not rebuilt here.
// It holds only what the library reaches by reflection: the game's activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
