// Stand-in for Play In-App Updates' AppUpdateOptions: which update flow to start.
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
    private final int appUpdateType;

    private AppUpdateOptions(int appUpdateType) { this.appUpdateType = appUpdateType; }
    public int appUpdateType() { return appUpdateType; }

    public static AppUpdateOptions defaultOptions(int appUpdateType) { return new AppUpdateOptions(appUpdateType); }
}
