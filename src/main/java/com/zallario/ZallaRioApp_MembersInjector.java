/*
 * Injects ZallaRioApp's HiltWorkerFactory: injectMembers takes a factory from the provider and
 * hands it to the static injectWorkerFactory, which assigns the field.
 */
package com.zallario;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * This injector assigns ZallaRioApp.workerFactory directly, so that field must stay non-private
 * and non-final.
 */
public final class ZallaRioApp_MembersInjector implements MembersInjector<ZallaRioApp> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  public ZallaRioApp_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static MembersInjector<ZallaRioApp> create(
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new ZallaRioApp_MembersInjector(workerFactoryProvider);
  }

  @Override
  public void injectMembers(ZallaRioApp instance) {
    // get() is called again on every injection; whether it returns a shared or a fresh factory
    // depends on the provider's binding.
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  public static void injectWorkerFactory(ZallaRioApp instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}
