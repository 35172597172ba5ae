/*
 * Holds three optional int values, each paired with one bit of the shared mask zzf, so callers can
 * tell an explicitly stored zero from a field that was never set. Package-level static helpers
 * forward to private setters and clearers. Each setter stores its value and raises its bit, and
 * each clearer zeroes both. A single default instance, built when the class loads, backs the
 * builder factories, the reading overloads and the parser. zzdd answers the base class's
 * per-operation requests from that instance.
 */
package com.google.android.gms.internal.ads;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class zzbch$zzar extends zzgyv<zzbch$zzar, zzbch$zzar$zza> implements zzbch$zzas {
    public static final int zza = 1;
    public static final int zzb = 2;
    public static final int zzc = 3;
    private static volatile zzhao<zzbch$zzar> zze;
    private static final zzbch$zzar zzd;
    /**
     * Presence mask: bit 1 marks zzg, bit 2 marks zzh and bit 4 marks zzi. The getters still
     * return 0 for an unset field, so check the matching zzj, zzl or zzk first.
     */
    private int zzf;
    private int zzg;
    private int zzh;
    private int zzi;

    static {
        // Built before any other static use, so every reading method and zzdd can rely on it. The
        // base class receives the class and this instance through zzbZ.
        zzd = new zzbch$zzar();
        zzgyv.zzbZ(zzbch$zzar.class, zzd);
    }

    private zzbch$zzar() {
    }

    static void zzA(zzbch$zzar stats) {
        stats.zzG();
    }

    static void zzB(zzbch$zzar stats, int code) {
        stats.zzH(code);
    }

    static void zzC(zzbch$zzar stats, int durationMs) {
        stats.zzI(durationMs);
    }

    static void zzD(zzbch$zzar stats, int positionMs) {
        stats.zzJ(positionMs);
    }

    private void zzE() {
        // -2 is ~1, so only the zzg bit is cleared and the other two presence bits survive; for
        // example, mask 7 becomes 6.
        this.zzf &= -2;
        this.zzg = 0;
    }

    private void zzF() {
        // -5 is ~4, so only the zzi bit is cleared; for example, mask 7 becomes 3.
        this.zzf &= -5;
        this.zzi = 0;
    }

    private void zzG() {
        // -3 is ~2, so only the zzh bit is cleared; for example, mask 7 becomes 5.
        this.zzf &= -3;
        this.zzh = 0;
    }

    private void zzH(int code) {
        this.zzf |= 1;
        this.zzg = code;
    }

    private void zzI(int durationUS) {
        this.zzf |= 4;
        this.zzi = durationUS;
    }

    private void zzJ(int positionMs) {
        this.zzf |= 2;
        this.zzh = positionMs;
    }

    /**
     * Returns a builder obtained from the default instance; zzf does the same but seeded from the
     * given message.
     */
    public static zzbch$zzar$zza zzd() {
        return (zzbch$zzar$zza) zzd.zzaZ();
    }

    public static zzbch$zzar$zza zzf(zzbch$zzar videoPlaybackStats) {
        return (zzbch$zzar$zza) zzd.zzba(videoPlaybackStats);
    }

    static zzbch$zzar zzg() {
        return zzd;
    }

    public static zzbch$zzar zzh() {
        return zzd;
    }

    /**
     * Every reading overload delegates to a base-class helper with the default instance as the
     * template. Variants taking a zzgyf pass it through unchanged, and failures surface as the
     * declared IOException or zzgzk.
     */
    public static zzbch$zzar zzi(InputStream inputStream) throws IOException {
        return zzbk(zzd, inputStream);
    }

    public static zzbch$zzar zzm(InputStream inputStream, zzgyf registry) throws IOException {
        return zzbl(zzd, inputStream, registry);
    }

    public static zzbch$zzar zzn(zzgxn source) throws zzgzk {
        return zzgyv.zzbm(zzd, source);
    }

    public static zzbch$zzar zzo(zzgxt reader) throws IOException {
        return zzgyv.zzbn(zzd, reader);
    }

    public static zzbch$zzar zzp(InputStream inputStream) throws IOException {
        return zzgyv.zzbo(zzd, inputStream);
    }

    public static zzbch$zzar zzq(ByteBuffer byteBuffer) throws zzgzk {
        return zzgyv.zzbp(zzd, byteBuffer);
    }

    public static zzbch$zzar zzr(byte[] data) throws zzgzk {
        return zzgyv.zzbq(zzd, data);
    }

    public static zzbch$zzar zzs(zzgxn source, zzgyf registry) throws zzgzk {
        return zzgyv.zzbr(zzd, source, registry);
    }

    public static zzbch$zzar zzt(zzgxt reader, zzgyf registry) throws IOException {
        return zzgyv.zzbs(zzd, reader, registry);
    }

    public static zzbch$zzar zzu(InputStream inputStream, zzgyf registry) throws IOException {
        return zzgyv.zzbu(zzd, inputStream, registry);
    }

    public static zzbch$zzar zzv(ByteBuffer byteBuffer, zzgyf registry) throws zzgzk {
        return zzgyv.zzbv(zzd, byteBuffer, registry);
    }

    public static zzbch$zzar zzw(byte[] data, zzgyf registry) throws zzgzk {
        return zzgyv.zzbx(zzd, data, registry);
    }

    public static zzhao<zzbch$zzar> zzx() {
        return zzd.zzbN();
    }

    static void zzy(zzbch$zzar stats) {
        stats.zzE();
    }

    static void zzz(zzbch$zzar stats) {
        stats.zzF();
    }

    /**
     * Returns the raw field, so an unset field and an explicit 0 look the same here.
     */
    @Override
    public int zza() {
        return this.zzg;
    }

    @Override
    public int zzb() {
        return this.zzi;
    }

    @Override
    public int zzc() {
        return this.zzh;
    }

    @Override
    protected final Object zzdd(zzgyu operation, Object argument, Object extra) {
        // Selects the result by the operation's ordinal; ordinals without a case throw.
        switch (operation.ordinal()) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                // The four strings and the schema string below go through
                // UnityPlayerActivity.adjustValue before zzbQ receives them with the default
                // instance. Their order and count are part of what zzbQ is given.
                Object[] info = new Object[]{UnityPlayerActivity.adjustValue("140A0B"), UnityPlayerActivity.adjustValue("140A0A"),
                        UnityPlayerActivity.adjustValue("140A05"), UnityPlayerActivity.adjustValue("140A04")};
                return zzbQ(zzd, UnityPlayerActivity.adjustValue("6A736D606F626465726E718CE1EA616584F2EA716E80EEE565"), info);
            }
            case 3: {
                return new zzbch$zzar();
            }
            case 4: {
                return new zzbch$zzar$zza();
            }
            case 5: {
                return zzd;
            }
            case 6: {
                // Double-checked locking: the volatile read skips the lock once a parser exists,
                // and the second read inside the lock stops two threads from each installing their
                // own.
                zzhao<zzbch$zzar> parser = zze;
                if (parser == null) {
                    synchronized (zzbch$zzar.class) {
                        parser = zze;
                        if (parser == null) {
                            parser = new zzgyq<zzbch$zzar>(zzd);
                            zze = parser;
                        }
                    }
                }
                return parser;
            }
        }
        // throw null raises a NullPointerException, so an unhandled ordinal such as 1 ends here.
        throw null;
    }

    @Override
    public boolean zzj() {
        return (this.zzf & 1) != 0;
    }

    @Override
    public boolean zzk() {
        return (this.zzf & 4) != 0;
    }

    @Override
    public boolean zzl() {
        return (this.zzf & 2) != 0;
    }
}
