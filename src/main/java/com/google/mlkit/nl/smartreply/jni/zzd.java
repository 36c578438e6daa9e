/*
 * Holds one int. zza() creates a zziz builder set to TYPE_THICK and gives it the options built by
 * a zzkd after zzb is called with that int. It then passes the builder to zzlx.zzd.
 */
package com.google.mlkit.nl.smartreply.jni;

import com.google.android.gms.internal.mlkit_smart_reply.zziw;
import com.google.android.gms.internal.mlkit_smart_reply.zziz;
import com.google.android.gms.internal.mlkit_smart_reply.zzkd;
import com.google.android.gms.internal.mlkit_smart_reply.zzls;
import com.google.android.gms.internal.mlkit_smart_reply.zzlx;

public final class zzd implements zzls {
  public final int zza;

  @Override
  public final zzlx zza() {
    int type = this.zza;
    zziz builder = new zziz();
    builder.zzc(zziw.TYPE_THICK);
    zzkd options = new zzkd();
    options.zzb(type);
    builder.zze(options.zzg());
    return zzlx.zzd(builder);
  }

  public zzd(int type) {
    this.zza = type;
  }
}
