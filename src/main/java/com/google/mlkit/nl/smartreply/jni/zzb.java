/*
 * Shared stateless failure listener that logs the exception at error level under its own tag.
 */
package com.google.mlkit.nl.smartreply.jni;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class zzb implements OnFailureListener {
  public static final zzb zza = new zzb();

  private zzb() {}

  @Override
  public final void onFailure(Exception e) {
    Log.e("PredictorModelHobbes", "Couldn't fetch config", e);
  }
}
