/*
 * Holds a single optional error code as an int, with its presence in bit 1 of zzd. Setting stores
 * the constant's int value and raises the bit, and clearing zeroes the value and drops the bit.
 * Reading maps the int back through zzbch$zzaw$zzb.zzb and substitutes
 * VIDEO_ERROR_CODE_UNSPECIFIED when no constant matches. A default instance made at class load
 * backs the builder factories, the reading overloads and the lazy parser, and zzdd answers the
 * base class's per-operation requests.
 */
package com.google.android.gms.internal.ads;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class zzbch$zzaw extends zzgyv<zzbch$zzaw, zzbch$zzaw$zza> implements zzbch$zzax {
    public static final int zza = 1;
    private static volatile zzhao<zzbch$zzaw> zzc;
    private static final zzbch$zzaw zzb;
    private int zzd;
    /**
     * Raw code, kept as an int so values without a matching constant are still held.
     */
    private int zze;

    static {
        // Created before any static method runs. zzbch$zzau compares against it through zzg() to
        // decide whether to combine or replace.
        zzb = new zzbch$zzaw();
        zzgyv.zzbZ(zzbch$zzaw.class, zzb);
    }

    private zzbch$zzaw() {
    }

    /**
     * Returns a new builder from the default instance. zzb seeds one from the given message, as
     * zzbch$zzau.zzJ does before combining.
     */
    public static zzbch$zzaw$zza zza() {
        return (zzbch$zzaw$zza) zzb.zzaZ();
    }

    public static zzbch$zzaw$zza zzb(zzbch$zzaw videoErrorInfo) {
        return (zzbch$zzaw$zza) zzb.zzba(videoErrorInfo);
    }

    static zzbch$zzaw zzf() {
        return zzb;
    }

    public static zzbch$zzaw zzg() {
        return zzb;
    }

    /**
     * The reading overloads hand the default instance and the source to base-class helpers, and
     * the zzgyf variants pass the registry through.
     */
    public static zzbch$zzaw zzh(InputStream inputStream) throws IOException {
        return zzbk(zzb, inputStream);
    }

    public static zzbch$zzaw zzi(InputStream inputStream, zzgyf registry) throws IOException {
        return zzbl(zzb, inputStream, registry);
    }

    public static zzbch$zzaw zzj(zzgxn source) throws zzgzk {
        return zzgyv.zzbm(zzb, source);
    }

    public static zzbch$zzaw zzk(zzgxt reader) throws IOException {
        return zzgyv.zzbn(zzb, reader);
    }

    public static zzbch$zzaw zzl(InputStream inputStream) throws IOException {
        return zzgyv.zzbo(zzb, inputStream);
    }

    public static zzbch$zzaw zzm(ByteBuffer byteBuffer) throws zzgzk {
        return zzgyv.zzbp(zzb, byteBuffer);
    }

    public static zzbch$zzaw zzn(byte[] data) throws zzgzk {
        return zzgyv.zzbq(zzb, data);
    }

    public static zzbch$zzaw zzo(zzgxn source, zzgyf registry) throws zzgzk {
        return zzgyv.zzbr(zzb, source, registry);
    }

    public static zzbch$zzaw zzp(zzgxt reader, zzgyf registry) throws IOException {
        return zzgyv.zzbs(zzb, reader, registry);
    }

    public static zzbch$zzaw zzq(InputStream inputStream, zzgyf registry) throws IOException {
        return zzgyv.zzbu(zzb, inputStream, registry);
    }

    public static zzbch$zzaw zzr(ByteBuffer byteBuffer, zzgyf registry) throws zzgzk {
        return zzgyv.zzbv(zzb, byteBuffer, registry);
    }

    public static zzbch$zzaw zzs(byte[] data, zzgyf registry) throws zzgzk {
        return zzgyv.zzbx(zzb, data, registry);
    }

    public static zzhao<zzbch$zzaw> zzt() {
        return zzb.zzbN();
    }

    static void zzu(zzbch$zzaw videoErrorInfo) {
        videoErrorInfo.zzw();
    }

    static void zzv(zzbch$zzaw videoErrorInfo, zzbch$zzaw$zzb videoErrorCode) {
        videoErrorInfo.zzx(videoErrorCode);
    }

    private void zzw() {
        // -2 is ~1, so only the presence bit is cleared; zzd drops from 1 to 0.
        this.zzd &= -2;
        this.zze = 0;
    }

    private void zzx(zzbch$zzaw$zzb videoErrorCode) {
        // The value is stored before the bit is raised. A null code throws NullPointerException at
        // zza() and leaves the object unchanged.
        this.zze = videoErrorCode.zza();
        this.zzd |= 1;
    }

    @Override
    public zzbch$zzaw$zzb zzc() {
        zzbch$zzaw$zzb videoErrorCode = zzbch$zzaw$zzb.zzb(this.zze);
        // A stored int with no matching constant reads as VIDEO_ERROR_CODE_UNSPECIFIED rather than
        // null, while zzd() still reports the field as present.
        return videoErrorCode == null ? zzbch$zzaw$zzb.VIDEO_ERROR_CODE_UNSPECIFIED : videoErrorCode;
    }

    @Override
    public boolean zzd() {
        return (this.zzd & 1) != 0;
    }

    @Override
    protected final Object zzdd(zzgyu operation, Object argument, Object extra) {
        // Selects the result by the operation's ordinal; ordinals without a case throw.
        switch (operation.ordinal()) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                zzgzb verifier = zzbch$zzaw$zzb.zze();
                // The verifier from zzbch$zzaw$zzb follows the two adjusted strings, and zzbQ
                // receives this array with the schema string and the default instance.
                Object[] info = new Object[]{UnityPlayerActivity.adjustValue("140A09"), UnityPlayerActivity.adjustValue("140A08"), verifier};
                return zzbQ(zzb, UnityPlayerActivity.adjustValue("6A716D606F606665726E718CC1E261"), info);
            }
            case 3: {
                return new zzbch$zzaw();
            }
            case 4: {
                return new zzbch$zzaw$zza();
            }
            case 5: {
                return zzb;
            }
            case 6: {
                // Same double-checked lazy creation as the sibling types: only the first caller
                // inside the lock builds the parser.
                zzhao<zzbch$zzaw> parser = zzc;
                if (parser == null) {
                    synchronized (zzbch$zzaw.class) {
                        parser = zzc;
                        if (parser == null) {
                            parser = new zzgyq<zzbch$zzaw>(zzb);
                            zzc = parser;
                        }
                    }
                }
                return parser;
            }
        }
        // throw null raises a NullPointerException for ordinals with no case, such as 1.
        throw null;
    }
}
