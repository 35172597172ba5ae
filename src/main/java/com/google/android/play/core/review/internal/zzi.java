/*
 * A logger that puts a per-process prefix before every message and formats arguments with
 * Locale.US. It checks Log.isLoggable for its fixed tag before formatting anything, then logs at
 * debug (zza), error (zzb and zzc), info (zzd) or warn (zze). Each method returns what the
 * android.util.Log call returns, or 0 when the level is disabled. zzc and zzd format the caller's
 * str, while zza, zzb and zze pass a fixed message string to zzf.
 */
package com.google.android.play.core.review.internal;

import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.IllegalFormatException;
import java.util.Locale;

public final class zzi {
    /**
     * Prefix built once in the constructor; zzf puts it before every message.
     */
    private final String zza;

    /**
     * Builds the prefix from three fixed pieces placed around this process's uid and pid, followed
     * by str. The uid and pid are read once here, not once per message.
     */
    public zzi(String str) {
        this.zza = (UnityPlayerActivity.adjustValue("3B39295B4E3A") + android.os.Process.myUid()
                + UnityPlayerActivity.adjustValue("33504D3127255D4529") + android.os.Process.myPid()
                + UnityPlayerActivity.adjustValue("3350")).concat(str);
    }

    private static String zzf(String str, String str2, Object... objArr) {
        // With no arguments, str2 is used as it is, so a literal % in it is never treated as a
        // format specifier.
        if (objArr.length > 0) {
            try {
                str2 = String.format(Locale.US, str2, objArr);
            } catch (IllegalFormatException e) {
                // On a bad pattern, the failure is logged and the message becomes the raw pattern
                // with the arguments joined after it, so a format mismatch does not escape the
                // logging call.
                Log.e(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), UnityPlayerActivity.adjustValue("3B1E0C03020447111D4E16021303001345").concat(str2), e);
                str2 = str2 + UnityPlayerActivity.adjustValue("4E2B") + TextUtils.join(UnityPlayerActivity.adjustValue("4250"), objArr) + UnityPlayerActivity.adjustValue("33");
            }
        }
        // The prefix and the message are joined with a fixed separator.
        return str + UnityPlayerActivity.adjustValue("4E4A4D") + str2;
    }

    public final int zza(String str, Object... objArr) {
        // Level 3 is Log.DEBUG. When the tag is not loggable at that level, nothing is formatted
        // and 0 is returned.
        if (Log.isLoggable(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), 3)) {
            return Log.d(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), zzf(this.zza, UnityPlayerActivity.adjustValue("2F1C1F040F051E4511011E03040D150201521A1F4D1506044716171C0604020B4F"), objArr));
        }
        return 0;
    }

    public final int zzb(String str, Object... objArr) {
        // Level 6 is Log.ERROR.
        if (Log.isLoggable(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), 6)) {
            return Log.e(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), zzf(this.zza, UnityPlayerActivity.adjustValue("3E1C0C184E32130A000B500C111E410E16520B1919090B13470B1D1A50040F1D1506091E0B144D0E1C41090A064E0405044E0E01031B0D190C0D4E17021701071F03"), objArr));
        }
        return 0;
    }

    public final int zzc(Throwable th, String str, Object... objArr) {
        if (Log.isLoggable(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), 6)) {
            // Passing th makes the stack trace get logged along with the message.
            return Log.e(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), zzf(this.zza, str, objArr), th);
        }
        return 0;
    }

    public final int zzd(String str, Object... objArr) {
        // Level 4 is Log.INFO.
        if (Log.isLoggable(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), 4)) {
            return Log.i(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), zzf(this.zza, str, objArr));
        }
        return 0;
    }

    public final int zze(String str, Object... objArr) {
        // Level 5 is Log.WARN.
        if (Log.isLoggable(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), 5)) {
            return Log.w(UnityPlayerActivity.adjustValue("3E1C0C182D0E1500"), zzf(this.zza, UnityPlayerActivity.adjustValue("3E18020F0B120C1C521E110E0A0F0602451B1D50030E1A41140C1500150941434C47151D1D0304030218471617021640031B080B11521E110E0A0F06024B522D1F180D0A41090A064E06081307071E4B"), objArr));
        }
        return 0;
    }
}
