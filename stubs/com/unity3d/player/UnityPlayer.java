/*
 * Stand-in for Unity's player (the host engine), so the library runs here. The host sets
 * currentActivity to the activity the game runs in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
