/*
 * Checks whether one fixed package is installed, enabled and signed by an expected certificate. It
 * reads the package's signatures, digests each one with zzv.zza and compares the result against a
 * fixed digest. A second digest is accepted only on builds whose tags contain one of two fixed
 * markers.
 */
package com.google.android.play.core.review.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.unity3d.player.UnityPlayerActivity;

public final class zzw {
    /**
     * Shared logger, used here only for the warning given when no signatures are found.
     */
    private static final zzi zza = new zzi(UnityPlayerActivity.adjustValue("3E18020F0B120C1C240B020407070206111B011E3815070D14"));

    public static boolean zza(Context context) {
        Signature[] signatureArr;
        try {
            // A disabled package fails the check, just as an absent one does.
            if (!context.getPackageManager().getApplicationInfo(UnityPlayerActivity.adjustValue("0D1F004F0F0F03171D071443170B0F030C1C09"), 0).enabled) {
                return false;
            }
            // 64: PackageManager.GET_SIGNATURES
            signatureArr = context.getPackageManager().getPackageInfo(UnityPlayerActivity.adjustValue("0D1F004F0F0F03171D071443170B0F030C1C09"), 64).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException means the package is not installed; the check reports false
            // instead of propagating the exception.
            return false;
        }
        if (signatureArr != null) {
            int length = signatureArr.length;
            // A null or empty signature array skips the loop and reaches the warning below.
            if (length != 0) {
                // One matching signature is enough; false comes back only after every signature
                // has failed both comparisons.
                for (int i = 0; i < length; i++) {
                    String digest = zzv.zza(signatureArr[i].toByteArray());
                    if (UnityPlayerActivity.adjustValue("56205C1239512235380D03011659341D3701072821575A164A2A475E35094C3C232E26060F095C065C552A").equals(digest)) {
                        return true;
                    }
                    // The second digest counts only when Build.TAGS contains either fixed marker,
                    // so the same signature is rejected on builds without those tags.
                    if ((Build.TAGS.contains(UnityPlayerActivity.adjustValue("0A151B4C05041E16")) || Build.TAGS.contains(UnityPlayerActivity.adjustValue("1A151E15430A021C01"))) && UnityPlayerActivity.adjustValue("29283A185639215604271D0152312C010B1F3D1D141425231731412C4009360C2935372D5A130A10430626").equals(digest)) {
                        return true;
                    }
                }
                return false;
            }
        }
        // Reached only when the signature array is null or empty.
        zza.zze(UnityPlayerActivity.adjustValue("3E18020F0B120C1C521E110E0A0F0602451B1D50030E1A41140C1500150941434C47151D1D0304030218471617021640031B080B11521E110E0A0F06024B522D1F180D0A41090A064E06081307071E4B"));
        return false;
    }
}
