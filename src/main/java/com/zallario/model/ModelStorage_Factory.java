/*
 * Builds ModelStorage instances for Dagger. Each get call pulls a Context from the stored provider
 * at that moment and hands it to newInstance, so every call yields a new ModelStorage.
 */
package com.zallario.model;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ModelStorage_Factory implements Factory<ModelStorage> {
  private final Provider<Context> contextProvider;

  public ModelStorage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ModelStorage get() {
    return newInstance(contextProvider.get());
  }

  public static ModelStorage_Factory create(Provider<Context> contextProvider) {
    return new ModelStorage_Factory(contextProvider);
  }

  public static ModelStorage newInstance(Context context) {
    return new ModelStorage(context);
  }
}
