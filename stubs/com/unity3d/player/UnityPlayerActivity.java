// Stand-in for Unity's game activity, the app's launcher: a plain ComponentActivity, so it is a
// LifecycleOwner like Unity's. The game's own code is not here; the host example drives it.
package com.unity3d.player;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public class UnityPlayerActivity extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
