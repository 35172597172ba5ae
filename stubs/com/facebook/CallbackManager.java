// Stand-in for the Facebook SDK's CallbackManager: routes activity results to the registered callback.
// The login stand-in answers without an activity, so there is never a pending result here.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }
}
