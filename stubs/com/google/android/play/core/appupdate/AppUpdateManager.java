// Stand-in for Play In-App Updates' AppUpdateManager.
// System property stubs.playstore.versionCode (an int): the version code the Play Store offers;
// an update is available when it exceeds the installed version code. The update flow completes
// with RESULT_OK. Tasks are real play-services Tasks.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AppUpdateManager {
    private final Context context;

    AppUpdateManager(Context context) { this.context = context.getApplicationContext(); }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            return Tasks.forResult(new AppUpdateInfo(installed, Long.getLong("stubs.playstore.versionCode", 0L)));
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Integer> startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options) {
        if (!info.isUpdateTypeAllowed(options.appUpdateType())) {
            return Tasks.forException(new IllegalStateException("Update type not allowed"));
        }
        Log.d("AppUpdateManager", "update flow " + options.appUpdateType() + " to version " + info.availableVersionCode());
        return Tasks.forResult(Activity.RESULT_OK);
    }
}
