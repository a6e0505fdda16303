// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: the engine is not rebuilt here.
// It holds only what the plug-in uses: the activity that Unity runs in, and UnitySendMessage,
// which prints each message and keeps it, so that a run or a test can read what reached Unity.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message that reached Unity: game object, method, value. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Unlike Unity, which calls the named method on the game object, this delivers nothing.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
        messages.add(new String[] {gameObject, method, message});
    }
}
