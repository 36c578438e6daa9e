/*
 * Java side of a native reply predictor. Before a model is initialized, the native library is
 * loaded once per process, and a sensitivity filter model is read from the app assets and loaded
 * natively. A failure at either step makes zza return a handle of 0. Prediction first asks the
 * filter whether any context text is sensitive, and if so returns status 1 without predicting. zzc
 * releases the predictor handle and then the filter.
 */
package com.google.mlkit.nl.smartreply.jni;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.Keep;

import com.google.android.apps.common.proguard.UsedByNative;
import com.google.android.gms.common.logging.Logger;
import com.google.mlkit.nl.smartreply.api.ReplyContextElementNative;
import com.google.mlkit.nl.smartreply.api.SmartReplyNative;
import com.google.mlkit.nl.smartreply.api.SmartReplyResultNative;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.GuardedBy;

/**
 * Class that wraps the native library.
 */
class PredictorJni {

  private final Logger zzc = new Logger("PredictOnDevice", "PredictorJni");

  // Used by NDK.
  @UsedByNative("sensitive_classifier_jni.cc")
  @Keep
  private long kSensitiveFilterModelPtr = 0;

  @UsedByNative("sensitive_classifier_jni.cc")
  @Keep
  private static final String SENSITIVE_FILTER_MODEL_ASSET_FILE_NAME =
      "sensitive_model_020817.pb";

  /**
   * Lock for the one-time library load; zzb is volatile so the fast path can read it without
   * locking.
   */
  private static final Object zza = new Object();

  @GuardedBy("lock")
  private volatile static boolean zzb = false;

  /**
   * Used only to open the filter model asset.
   */
  private final AssetManager zzd;

  public PredictorJni(Context context) {
    this.zzd = context.getAssets();
  }

  @Keep
  private native long initFromAssetJNI(MappedByteBuffer assetFileBuffer);

  @Keep
  private native SmartReplyResultNative predictHobbesJNI(
      long modelPtr, List<ReplyContextElementNative> replyContextElements, int numReplies);

  // Sets avoidlists.
  @Keep
  public native int setAvoidlists(long modelPtr,
                                  String avoidlist_ondevice_patterns,
                                  String avoidlist_ondevice_replies,
                                  String avoidlist_ondevice_replies_onetoken);

  @Keep
  private native SmartReplyNative[] predictExpanderJNI(long modelPtr, String context);

  @Keep
  @UsedByNative("sensitive_classifier_jni.cc")
  private native long loadSensitiveFilterModel(byte[] bytes);

  @Keep
  @UsedByNative("sensitive_classifier_jni.cc")
  private native boolean isSensitive(ArrayList<String> input);

  @Keep
  @UsedByNative("sensitive_classifier_jni.cc")
  private native void internalCloseSensitiveFilter();

  @Keep
  private native void deinitJNI(long modelPtr);

  /**
   * Returns whether the native library could be successfully loaded.
   */
  private boolean zzd() {
    // Double-checked: the unlocked read covers the usual case, and the second check inside the
    // lock stops a second thread from loading the library again.
    if (zzb) {
      return true;
    }
    synchronized (zza) {
      if (zzb) {
        return true;
      }

      try {
        System.loadLibrary("predictor_jni");
        zzb = true;
      } catch (UnsatisfiedLinkError e) {
        zzc.e("System.loadLibrary failed", e);
      }

      return zzb;
    }
  }

  /** Returns a native predictor instance given a MappedByteBuffer model. */
  final long zza(MappedByteBuffer model) {
    zzc.v("init.start()");
    if (!zzd()) {
      return 0;
    }

    try (InputStream mdfStream = zzd.open(SENSITIVE_FILTER_MODEL_ASSET_FILE_NAME)) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Copies the asset in chunks of up to 4096 bytes until read returns -1; for example, a
      // 10000-byte file could take reads of 4096, 4096 and 1808 bytes.
      for (int count; (count = mdfStream.read(buffer)) != -1; ) {
        baos.write(buffer, 0, count);
      }
      // Stored in the field marked for native use.
      kSensitiveFilterModelPtr = loadSensitiveFilterModel(baos.toByteArray());
    } catch (IOException e) {
      zzc.e("Couldn't load model", e);
      // An asset error stops here, before the predictor is created, so the caller gets 0 just as
      // when the library is missing.
      return 0;
    }

    long modelPtr = initFromAssetJNI(model);
    zzc.v("init.end()");
    return modelPtr;
  }

  /** Runs prediction on the model. */
  final SmartReplyResultNative zzb(
      long modelPtr, List<ReplyContextElementNative> replyContextElements, int numReplies) {
    zzc.v("hobbes_predict.start()");

    // Only the texts go to the sensitivity check; timestamps and types are not passed to it.
    ArrayList<String> inputs = new ArrayList<>();
    for (ReplyContextElementNative replyContext : replyContextElements) {
      inputs.add(replyContext.getText());
    }
    boolean filtered = isSensitive(inputs);
    // Sensitive input gets status 1 without running the predictor.
    if (filtered) {
      return new SmartReplyResultNative(1, null);
    }
    SmartReplyResultNative result = predictHobbesJNI(modelPtr, replyContextElements, 3);
    zzc.v("hobbes_predict.end()");
    return result;
  }

  /** Closes the predictor. */
  final void zzc(long modelPtr) {
    zzc.v("destroy.start()");
    // The predictor is released before the filter, and the field is then zeroed so it no longer
    // holds the freed pointer.
    deinitJNI(modelPtr);
    internalCloseSensitiveFilter();
    kSensitiveFilterModelPtr = 0;
    zzc.v("destroy.end()");
  }
}
