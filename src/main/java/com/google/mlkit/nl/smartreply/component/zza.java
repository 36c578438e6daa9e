/*
 * Stateless singleton component factory: create gets a Context and a zzms from the container and
 * passes both to a new api-package zzf.
 */
package com.google.mlkit.nl.smartreply.component;

import android.content.Context;

import com.google.android.gms.internal.mlkit_smart_reply.zzms;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.nl.smartreply.api.zzf;

public final class zza implements ComponentFactory {
  public static final zza zza = new zza();

  private zza() {}

  @Override
  public final Object create(ComponentContainer componentContainer) {
    return new zzf(componentContainer.get(Context.class),
        componentContainer.get(zzms.class));
  }
}
