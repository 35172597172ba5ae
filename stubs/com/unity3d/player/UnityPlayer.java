// Stand-in for the Unity engine's UnityPlayer: the game activity the plug-in talks to, and
// UnitySendMessage, which prints "gameObject.method json" and keeps each message for the host.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message sent to the game, in order, as {gameObject, method, json}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String json) {
        synchronized (messages) {
            messages.add(new String[]{gameObject, method, json});
        }
        System.out.println(gameObject + "." + method + " " + json);
    }
}
