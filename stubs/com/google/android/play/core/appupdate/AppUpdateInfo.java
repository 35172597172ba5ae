// Stand-in for Play In-App Updates' AppUpdateInfo: store vs installed version of the app.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final long installedVersionCode, availableVersionCode;

    AppUpdateInfo(long installedVersionCode, long availableVersionCode) {
        this.installedVersionCode = installedVersionCode;
        this.availableVersionCode = availableVersionCode;
    }

    public int availableVersionCode() { return (int) availableVersionCode; }

    public int updateAvailability() {
        return availableVersionCode > installedVersionCode
                ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    // Both flows are allowed whenever an update exists.
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
