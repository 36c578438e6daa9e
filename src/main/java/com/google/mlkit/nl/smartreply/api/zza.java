package com.google.mlkit.nl.smartreply.api;

/**
 * Builder for {@link ReplyContextElementNative}.
 */
public final class zza {

  /**
   * Stays null if the text is never set, and null is then passed on as the text.
   */
  private String zza;
  private long zzb = 0L;
  /**
   * Defaults: timestamp 0 and element type 1 unless the setters are called before building.
   */
  private int zzc = 1;

  /**
   * Creates ReplyContextElementNative with provided configuration.
   *
   * @return ReplyContextElementNative.
   */
  public final ReplyContextElementNative zzd() {
    // The fourth constructor argument is always null from this builder.
    return new ReplyContextElementNative(zza, zzb, zzc, null);
  }

  /**
   * Sets the text.
   */
  public final zza zza(String text) {
    this.zza = text;
    return this;
  }

  /**
   * Sets the timestamp.
   */
  public final zza zzb(long timestamp) {
    this.zzb = timestamp;
    return this;
  }

  /**
   * Set the type.
   */
  public final zza zzc(int elementType) {
    this.zzc = elementType;
    return this;
  }
}
