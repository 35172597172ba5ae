/*
 * Turns a raw IBinder into a zzf. A binder that lives in this process and already implements zzf
 * is returned as it is, and any other binder is wrapped in a zzd proxy.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;

import com.unity3d.player.UnityPlayerActivity;

public abstract class zze extends zzb implements zzf {
    public static zzf zza(IBinder binder) {
        // A null binder yields null rather than a proxy around nothing.
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface(UnityPlayerActivity.adjustValue("0D1F004F090E08021E0B5E0C0F0A13080C1640170012400003165C0714080F1A08010C171C5E040F1A04150B13025E24200A170217060703040F09280336171C0604020B"));
        if (queryLocalInterface instanceof zzf) {
            return (zzf) queryLocalInterface;
        }
        // Remote binder: wrap it in a proxy
        return new zzd(binder);
    }
}
