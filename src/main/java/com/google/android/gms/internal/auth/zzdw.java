/*
 * Iterates the bytes of a zzef by position, from zero up to the length read once from zzd() when
 * the iterator is built. Each byte is fetched with zzb(position).
 */
package com.google.android.gms.internal.auth;

import java.util.NoSuchElementException;

final class zzdw extends zzdy {
    final zzef zza;
    private final int zzc;
    private int zzb = 0;

    public zzdw(zzef source) {
        super();
        this.zza = source;
        this.zzc = source.zzd();
    }

    @Override
    public final boolean hasNext() {
        return this.zzb < this.zzc;
    }

    @Override
    public final byte zza() {
        int position = this.zzb;
        if (position < this.zzc) {
            this.zzb = position + 1;
            return this.zza.zzb(position);
        }
        // Reading past the captured length throws instead of calling the source.
        throw new NoSuchElementException();
    }
}
