/*
 * Creates MyModelsViewModel objects. The constructor stores providers for ModelRepository,
 * NativeEngine and Preferences. Each get call resolves all three at that moment and passes them to
 * newInstance.
 */
package com.zallario.ui.mymodels;

import com.zallario.data.Preferences;
import com.zallario.engine.NativeEngine;
import com.zallario.model.ModelRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MyModelsViewModel_Factory implements Factory<MyModelsViewModel> {
  private final Provider<ModelRepository> repositoryProvider;

  private final Provider<NativeEngine> engineProvider;

  private final Provider<Preferences> preferencesProvider;

  public MyModelsViewModel_Factory(Provider<ModelRepository> repositoryProvider,
      Provider<NativeEngine> engineProvider, Provider<Preferences> preferencesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.engineProvider = engineProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public MyModelsViewModel get() {
    // Providers are queried in constructor parameter order. Nothing is cached between calls, so
    // two get calls produce two separate view models.
    return newInstance(repositoryProvider.get(), engineProvider.get(), preferencesProvider.get());
  }

  public static MyModelsViewModel_Factory create(Provider<ModelRepository> repositoryProvider,
      Provider<NativeEngine> engineProvider, Provider<Preferences> preferencesProvider) {
    return new MyModelsViewModel_Factory(repositoryProvider, engineProvider, preferencesProvider);
  }

  public static MyModelsViewModel newInstance(ModelRepository repository, NativeEngine engine,
      Preferences preferences) {
    // Takes resolved objects and calls the constructor directly, bypassing the providers.
    return new MyModelsViewModel(repository, engine, preferences);
  }
}
