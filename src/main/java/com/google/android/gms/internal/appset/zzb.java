/*
 * A base Binder stub that registers itself as its own local interface and routes incoming
 * transactions. Codes above 0xFFFFFF go to Binder's default handling first, other codes must carry
 * the matching interface token, and whatever is still unhandled reaches zza.
 */
package com.google.android.gms.internal.appset;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.unity3d.player.UnityPlayerActivity;

public class zzb extends Binder implements IInterface {
    protected zzb(String interfaceDescriptor) {
        attachInterface(this, UnityPlayerActivity.adjustValue("0D1F004F090E08021E0B5E0C0F0A13080C164017001240001715010B044308001502171C0F1C43282F111736171A3909220F0D0B07130D1B"));
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes above 0xFFFFFF are system transactions handled by Binder itself
        if (i > 16777215) {
            // If the base Binder handles a system code, stop here; otherwise that code falls
            // through to zza like any other.
            if (super.onTransact(i, parcel, parcel2, i2)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException when the parcel's interface token differs
            // from the descriptor attached in the constructor.
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        return zza(i, parcel, parcel2, i2);
    }

    /**
     * Handlers for transaction codes override this method; the base version throws a
     * NullPointerException.
     */
    protected boolean zza(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        throw null;
    }
}
