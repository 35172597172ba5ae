/*
 * Holds an event code and two optional nested messages, tracked by presence bits in zzf. The code
 * defaults to 1000 both on construction and after clearing. Reading the code maps it through
 * zzbch$zzq and falls back to zzbch$zzq.zzc when the mapping returns null, and the nested getters
 * return the nested types' default instances instead of null. There are two kinds of nested
 * setter: one replaces the stored object outright, the other combines it with a non-default
 * existing value through that type's builder. Static helpers forward to the private mutators, and
 * zzdd serves the base class from the shared default instance.
 */
package com.google.android.gms.internal.ads;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class zzbch$zzau extends zzgyv<zzbch$zzau, zzbch$zzau$zza> implements zzbch$zzav {
    public static final int zza = 1;
    public static final int zzb = 2;
    public static final int zzc = 3;
    private static volatile zzhao<zzbch$zzau> zze;
    private static final zzbch$zzau zzd;
    /**
     * Presence mask: bit 1 for zzg, bit 2 for zzh and bit 4 for zzi.
     */
    private int zzf;
    private zzbch$zzaw zzh;
    private zzbch$zzap zzi;
    /**
     * Raw event code, kept as an int so values without a matching constant are still held. 1000 is
     * both the constructed and the cleared value.
     */
    private int zzg;

    static {
        zzd = new zzbch$zzau();
        zzgyv.zzbZ(zzbch$zzau.class, zzd);
    }

    private zzbch$zzau() {
        // Matches what zzI restores, so a fresh object and a cleared one hold the same code.
        this.zzg = 1000;
    }

    static void zzA(zzbch$zzau event) {
        event.zzI();
    }

    static void zzB(zzbch$zzau event, zzbch$zzaw videoErrorInfo) {
        event.zzJ(videoErrorInfo);
    }

    static void zzC(zzbch$zzau event, zzbch$zzap videoMetrics) {
        event.zzK(videoMetrics);
    }

    static void zzD(zzbch$zzau event, zzbch$zzaw videoErrorInfo) {
        event.zzL(videoErrorInfo);
    }

    static void zzE(zzbch$zzau event, zzbch$zzap videoMetrics) {
        event.zzM(videoMetrics);
    }

    static void zzF(zzbch$zzau event, zzbch$zzq videoEventKind) {
        event.zzN(videoEventKind);
    }

    private void zzG() {
        // Nulling the reference makes zzm fall back to the default instance.
        this.zzh = null;
        this.zzf &= -3;
    }

    private void zzH() {
        this.zzi = null;
        this.zzf &= -5;
    }

    private void zzI() {
        // Resets the code to 1000 rather than 0 and drops bit 1, so zzp reports false even though
        // the field still holds a value.
        this.zzf &= -2;
        this.zzg = 1000;
    }

    private void zzJ(zzbch$zzaw videoErrorInfo) {
        // getClass() acts as a null check: a null argument throws NullPointerException before any
        // state changes.
        videoErrorInfo.getClass();
        zzbch$zzaw current = this.zzh;
        // When a real value already exists, a builder is started from it, the incoming object is
        // applied with zzbj, and the built result is stored. With no value or only the default
        // instance, the argument is stored unchanged; for example, if zzh is null, zzh becomes
        // videoErrorInfo itself.
        if (current != null && current != zzbch$zzaw.zzg()) {
            zzgyp builder = zzbch$zzaw.zzb(current);
            builder.zzbj(videoErrorInfo);
            videoErrorInfo = (zzbch$zzaw) builder.zzbs();
        }
        this.zzh = videoErrorInfo;
        this.zzf |= 2;
    }

    private void zzK(zzbch$zzap videoMetrics) {
        videoMetrics.getClass();
        zzbch$zzap current = this.zzi;
        // Same combining rule as zzJ, using the zzbch$zzap builder and its default instance.
        if (current != null && current != zzbch$zzap.zzi()) {
            zzgyp builder = zzbch$zzap.zzd(current);
            builder.zzbj(videoMetrics);
            videoMetrics = (zzbch$zzap) builder.zzbs();
        }
        this.zzi = videoMetrics;
        this.zzf |= 4;
    }

    private void zzL(zzbch$zzaw videoErrorInfo) {
        videoErrorInfo.getClass();
        // Unlike zzJ, this replaces any existing value outright without combining.
        this.zzh = videoErrorInfo;
        this.zzf |= 2;
    }

    private void zzM(zzbch$zzap videoMetrics) {
        videoMetrics.getClass();
        this.zzi = videoMetrics;
        this.zzf |= 4;
    }

    private void zzN(zzbch$zzq videoEventKind) {
        // Only the constant's int code is kept, and zza maps it back. A null argument throws
        // NullPointerException here, before the bit is set.
        this.zzg = videoEventKind.zza();
        this.zzf |= 1;
    }

    public static zzbch$zzau$zza zzc() {
        return (zzbch$zzau$zza) zzd.zzaZ();
    }

    public static zzbch$zzau$zza zzd(zzbch$zzau videoEvent) {
        return (zzbch$zzau$zza) zzd.zzba(videoEvent);
    }

    static zzbch$zzau zzf() {
        return zzd;
    }

    public static zzbch$zzau zzg() {
        return zzd;
    }

    public static zzbch$zzau zzh(InputStream inputStream) throws IOException {
        return zzbk(zzd, inputStream);
    }

    public static zzbch$zzau zzi(InputStream inputStream, zzgyf registry) throws IOException {
        return zzbl(zzd, inputStream, registry);
    }

    public static zzbch$zzau zzj(zzgxn source) throws zzgzk {
        return zzgyv.zzbm(zzd, source);
    }

    public static zzbch$zzau zzk(zzgxt reader) throws IOException {
        return zzgyv.zzbn(zzd, reader);
    }

    public static zzbch$zzau zzl(InputStream inputStream) throws IOException {
        return zzgyv.zzbo(zzd, inputStream);
    }

    public static zzbch$zzau zzq(ByteBuffer byteBuffer) throws zzgzk {
        return zzgyv.zzbp(zzd, byteBuffer);
    }

    public static zzbch$zzau zzr(byte[] data) throws zzgzk {
        return zzgyv.zzbq(zzd, data);
    }

    public static zzbch$zzau zzs(zzgxn source, zzgyf registry) throws zzgzk {
        return zzgyv.zzbr(zzd, source, registry);
    }

    public static zzbch$zzau zzt(zzgxt reader, zzgyf registry) throws IOException {
        return zzgyv.zzbs(zzd, reader, registry);
    }

    public static zzbch$zzau zzu(InputStream inputStream, zzgyf registry) throws IOException {
        return zzgyv.zzbu(zzd, inputStream, registry);
    }

    public static zzbch$zzau zzv(ByteBuffer byteBuffer, zzgyf registry) throws zzgzk {
        return zzgyv.zzbv(zzd, byteBuffer, registry);
    }

    public static zzbch$zzau zzw(byte[] data, zzgyf registry) throws zzgzk {
        return zzgyv.zzbx(zzd, data, registry);
    }

    public static zzhao<zzbch$zzau> zzx() {
        return zzd.zzbN();
    }

    static void zzy(zzbch$zzau event) {
        event.zzG();
    }

    static void zzz(zzbch$zzau event) {
        event.zzH();
    }

    @Override
    public zzbch$zzq zza() {
        zzbch$zzq videoEventKind = zzbch$zzq.zzb(this.zzg);
        // zzb returns null for a code with no matching constant, and zzc is returned in its place,
        // so callers never see null.
        return videoEventKind == null ? zzbch$zzq.zzc : videoEventKind;
    }

    @Override
    public zzbch$zzap zzb() {
        zzbch$zzap videoMetrics = this.zzi;
        return videoMetrics == null ? zzbch$zzap.zzi() : videoMetrics;
    }

    @Override
    protected final Object zzdd(zzgyu operation, Object argument, Object extra) {
        // Selects the result by the operation's ordinal; ordinals without a case throw.
        switch (operation.ordinal()) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                zzgzb verifier = zzbch$zzq.zze();
                // The verifier from zzbch$zzq sits between the adjusted strings, and the array
                // goes to zzbQ with the schema string and the default instance. Keep their order
                // and count as they are.
                Object[] info = new Object[]{UnityPlayerActivity.adjustValue("140A0B"), UnityPlayerActivity.adjustValue("140A0A"), verifier,
                        UnityPlayerActivity.adjustValue("140A05"), UnityPlayerActivity.adjustValue("140A04")};
                return zzbQ(zzd, UnityPlayerActivity.adjustValue("6A736D606F626465726E718CC1E2616584F2E7716E80EEE865"), info);
            }
            case 3: {
                return new zzbch$zzau();
            }
            case 4: {
                return new zzbch$zzau$zza();
            }
            case 5: {
                return zzd;
            }
            case 6: {
                // Creates the parser lazily, once, under the class lock. zze is volatile, so other
                // threads see the finished object.
                zzhao<zzbch$zzau> parser = zze;
                if (parser == null) {
                    synchronized (zzbch$zzau.class) {
                        parser = zze;
                        if (parser == null) {
                            parser = new zzgyq<zzbch$zzau>(zzd);
                            zze = parser;
                        }
                    }
                }
                return parser;
            }
        }
        // throw null raises a NullPointerException for ordinals with no case, such as 1.
        throw null;
    }

    @Override
    public zzbch$zzaw zzm() {
        zzbch$zzaw videoErrorInfo = this.zzh;
        return videoErrorInfo == null ? zzbch$zzaw.zzg() : videoErrorInfo;
    }

    @Override
    public boolean zzn() {
        return (this.zzf & 2) != 0;
    }

    @Override
    public boolean zzo() {
        return (this.zzf & 4) != 0;
    }

    @Override
    public boolean zzp() {
        return (this.zzf & 1) != 0;
    }
}
