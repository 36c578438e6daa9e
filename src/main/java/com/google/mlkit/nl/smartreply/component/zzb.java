/*
 * Stateless singleton component factory: create gets the api-package zzf and an ExecutorSelector
 * from the container and passes both to the smartreply-package zzf.
 */
package com.google.mlkit.nl.smartreply.component;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.nl.smartreply.zzf;

public final class zzb implements ComponentFactory {

  public static final zzb zza = new zzb();

  private zzb() {}

  @Override
  public final Object create(ComponentContainer componentContainer) {
    return new zzf(componentContainer.get(com.google.mlkit.nl.smartreply.api.zzf.class),
            componentContainer.get(ExecutorSelector.class));
  }
}
