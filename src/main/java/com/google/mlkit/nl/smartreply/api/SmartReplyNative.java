/*
 * Immutable pair of a reply text and its score, created by native code. toString shows only the
 * text in braces, for example {Sounds good}. The accessor zza() returns the score and zzb()
 * returns the text.
 */
package com.google.mlkit.nl.smartreply.api;

import androidx.annotation.RecentlyNonNull;

import com.google.android.apps.common.proguard.UsedByNative;

/**
 * Result for single SmartReplyNative.
 */
@UsedByNative("predictor_jni.cc")
public class SmartReplyNative {

  private final String zza;

  private final float zzb;

  @Override
  @RecentlyNonNull
  public final String toString() {
    return String.format("{%s}", zza);
  }

  @UsedByNative("predictor_jni.cc")
  public SmartReplyNative(@RecentlyNonNull String text, float score) {
    this.zza = text;
    this.zzb = score;
  }

  public final float zza() {
    return this.zzb;
  }

  @RecentlyNonNull
  public final String zzb() {
    return this.zza;
  }
}
