/*
 * Decides whether the device looks rooted by running four probes and keeping a message for each
 * positive hit. The probes are readable su-style files at fixed paths, the output of `which su`,
 * two specific files, and installed packages from a fixed list. isDeviceRooted clears the shared
 * static details list and returns false at once unless the config value RECORD_ROOTING_DATA is
 * "on". It then runs every probe without stopping at the first hit, so details can hold several
 * messages. getDetailString reads that list afterwards, so it reflects only the most recent
 * isDeviceRooted call.
 */
package net.quadetec.devbase;

import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RootDetection {
    private final static String TAG = "RootDetection";

    /**
     * Holds messages from probes that found root in the latest isDeviceRooted run; logAndAddDetail
     * adds only when rootFound is true, so errors are logged but never stored here.
     */
    private static final List<String> details = new ArrayList<>();

    /**
     * 파일의 존재 여부를 통해 루팅 여부를 판단합니다.
     * @return 루팅된 기기로 판단되면 true를 반환합니다.
     */
    private static boolean checkRootMethod1() {
        // A path counts only if it both exists and is readable; the loop returns at the first
        // match, so at most one file message is recorded per call.
        String[] rootFilePaths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
        };

        try {
            for (String rootFilePath : rootFilePaths) {
                File rootFile = new File(rootFilePath);
                if (rootFile.exists() && rootFile.canRead()) {
                    logAndAddDetail("Root file found: " + rootFilePath, true);
                    return true;
                }
            }
        } catch (SecurityException e) {
            // File checks can throw SecurityException; it is logged with rootFound false, so
            // details stay untouched and the method reports false.
            logAndAddDetail("Permission issue while checking file: " + e.getMessage(), false);
        } catch (Exception e) {
            logAndAddDetail("Unknown error occurred: " + e.getMessage(), false);
        }

        return false;
    }

    /**
     * 기기에서 su 명령어가 실행되는지의 여부를 통해 루팅 여부를 판단합니다.
     * @return 루팅된 기기로 판단되면 true를 반환합니다.
     */
    private static boolean checkRootMethod2() {
        Process process = null;
        try {
            // Runs `which su` as a child process; any line on its output means a path was printed,
            // while no output (readLine returns null at end of stream) means not found.
            process = Runtime.getRuntime().exec(new String[] {"which", "su"});

            BufferedReader rd = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String result = rd.readLine();
            if (result != null)
            {
                logAndAddDetail("su command found on rooted device", true);
                return true;
            }

            return false;
        } catch (SecurityException e) {
            logAndAddDetail("Permission denied for executing command: " + e.getMessage(), false);
        } catch (Exception e) {
            // A missing which binary or an I/O failure lands here and counts as not rooted.
            logAndAddDetail("Error while executing command: " + e.getMessage(), false);
        } finally {
            // destroy runs on every path, including the early return true, so the child process is
            // not left running.
            if (process != null)
                process.destroy();
        }

        return false;
    }

    /**
     * 파일의 존재 여부를 통해 루팅 여부를 판단합니다.
     * @return 루팅된 기기로 판단되면 true를 반환합니다.
     */
    private static boolean checkRootMethod3() {
        try {
            // Checks two paths that also appear in the first probe's list; a hit here adds a
            // second, differently worded message to details.
            File superUserFile = new File("/system/app/Superuser.apk");
            File suFile = new File("/system/bin/su");
            if ((superUserFile.exists() && superUserFile.canRead()) ||
                    (suFile.exists() && suFile.canRead())) {
                logAndAddDetail("su file found on rooted device ", true);
                return true;
            }
        } catch (SecurityException e) {
            logAndAddDetail("Permission issue while checking root files: " + e.getMessage(), false);
        } catch (Exception e) {
            logAndAddDetail("Unknown error occurred: " + e.getMessage(), false);
        }

        return false;
    }

    /**
     * 기기가 루팅된 기기인지의 여부를 로그로 남깁니다.
     */
    public static void checkRootStatus() {
        // Calling isDeviceRooted here also rebuilds the details list as a side effect.
        if (isDeviceRooted()) {
            Log.i(TAG, "Device is rooted or has Magisk root bypass installed.");
        } else {
            Log.i(TAG, "Device is not rooted.");
        }
    }

    /**
     * 기기에 설치된 루트 우회 관련 앱을 통해 루트 여부를 판단합니다.
     * @return 루팅된 기기로 판단되면 true를 반환합니다.
     */
    private static boolean detectMagisk() {
        // Any installed package from this list counts as root; the loop returns at the first one
        // found.
        String[] rootBypassPackages = {
                "com.topjohnwu.magisk",
                "eu.chainfire.supersu",
                "com.koushikdutta.superuser",
                "com.noshufou.android.su"
        };

        for (String packageName : rootBypassPackages) {
            if (isPackageInstalled(packageName)) {
                logAndAddDetail("Root bypass app found: " + packageName, true);
                return true;
            }
        }

        return false;
    }

    public static String getDetailString() {
        // Returns a fixed sentence when nothing was found, otherwise each message followed by a
        // newline, e.g. two hits give "msgA\nmsgB\n".
        if (details.isEmpty()) {
            return "No root related detection.";
        }

        StringBuilder sb = new StringBuilder();
        for (String detail : details) {
            sb.append(detail).append("\n");
        }

        return sb.toString();
    }

    /**
     * 기기가 루팅된 기기인지의 여부를 반환합니다.
     * @return 루팅된 기기로 판단되면 true를 반환합니다.
     */
    public static boolean isDeviceRooted() {
        // Clearing first means details describes only this call, even when detection is off and
        // false is returned early.
        details.clear();

        String recordRootingData = DevBase.getInstance().m_config_data.getAvailable("RECORD_ROOTING_DATA");
        Log.d(TAG, "Start isDeviceRooted!!" + recordRootingData);

        // Objects.equals tolerates a null config value; anything other than exactly "on",
        // including "ON" or null, turns detection off.
        if (!Objects.equals(recordRootingData, "on"))
        {
            return false;
        }

        boolean isRooted = false;
        // Every probe runs even after an earlier hit, so details can collect several messages; the
        // result is their logical OR.
        if (checkRootMethod1()) {
            isRooted = true;
        }

        if (checkRootMethod2()) {
            isRooted = true;
        }

        if (checkRootMethod3()) {
            isRooted = true;
        }

        if (detectMagisk()) {
            isRooted = true;
        }

        Log.d(TAG, "End isDeviceRooted!!");

        return isRooted;
    }

    /**
     * 패키지가 설치되어 있는지 확인합니다.
     * @param packageName 현재 기기에 설치되어 있을 가능성이 있는 패키지 이름
     * @return 현재 기기에서 패키지가 존재하면 true를 반환합니다.
     */
    private static boolean isPackageInstalled(String packageName) {
        // Needs Common.getContext() to return a usable Context before any package check runs.
        PackageManager packageManager = Common.getContext().getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // next line means the package is installed.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Every message is logged at warning level; only root hits are kept for getDetailString.
     */
    private static void logAndAddDetail(String message, boolean rootFound) {
        Log.w(TAG, "RootDetector: " + message);
        if (rootFound)
            details.add(message);
    }
}
