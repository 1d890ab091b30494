/*
 * Immutable holder that pairs a Context with an optional zzdj, which toString labels
 * hermeticFileOverrides. Equality, hashing and toString are all derived from these two final
 * fields.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;

import javax.annotation.Nullable;

final class zzcd extends zzda {
    private final Context zza;
    private final zzdj zzb;

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        } else if (object instanceof zzda) {
            zzda other = (zzda) object;
            // Any zzda counts as equal if its accessors return an equal context and overrides. A
            // null overrides value matches only another null.
            if (zza.equals(other.zza())) {
                zzdj ownOverrides = this.zzb;
                zzdj otherOverrides = other.zzb();
                if (ownOverrides == null ? otherOverrides == null : ownOverrides.equals(otherOverrides)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The context hash is mixed with the constant 1000003 and then XORed with the overrides
        // hash. A null overrides value contributes 0.
        int hashCode = (zza.hashCode() ^ 1000003) * 1000003;
        return (zzb == null ? 0 : zzb.hashCode()) ^ hashCode;
    }

    @Override
    public final String toString() {
        String contextString = zza.toString();
        String overridesString = String.valueOf(zzb);
        StringBuilder sb = new StringBuilder("FlagsContext{context=");
        sb.append(contextString);
        sb.append(", hermeticFileOverrides=");
        sb.append(overridesString);
        sb.append("}");
        return sb.toString();
    }

    public zzcd(Context context, @Nullable zzdj hermeticFileOverrides) {
        this.zza = context;
        this.zzb = hermeticFileOverrides;
    }

    @Override
    public final Context zza() {
        return zza;
    }

    @Override
    @Nullable
    public final zzdj zzb() {
        return zzb;
    }
}
