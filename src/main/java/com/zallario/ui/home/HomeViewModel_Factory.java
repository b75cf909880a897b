/*
 * Creates HomeViewModel objects from four providers. The constructor only stores them. get
 * resolves Application, NativeEngine, ModelRepository and Preferences in that order at call time
 * and passes them to newInstance. Whether those dependencies are shared or fresh depends on how
 * each provider is bound, not on this class.
 */
package com.zallario.ui.home;

import android.app.Application;

import com.zallario.data.Preferences;
import com.zallario.engine.NativeEngine;
import com.zallario.model.ModelRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<NativeEngine> engineProvider;

  private final Provider<ModelRepository> repositoryProvider;

  private final Provider<Preferences> preferencesProvider;

  public HomeViewModel_Factory(Provider<Application> applicationProvider,
      Provider<NativeEngine> engineProvider, Provider<ModelRepository> repositoryProvider,
      Provider<Preferences> preferencesProvider) {
    this.applicationProvider = applicationProvider;
    this.engineProvider = engineProvider;
    this.repositoryProvider = repositoryProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each call fetches from all four providers, so if any provider throws, construction stops
    // before HomeViewModel is built, and nothing is cached between calls.
    return newInstance(applicationProvider.get(), engineProvider.get(), repositoryProvider.get(), preferencesProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<NativeEngine> engineProvider, Provider<ModelRepository> repositoryProvider,
      Provider<Preferences> preferencesProvider) {
    return new HomeViewModel_Factory(applicationProvider, engineProvider, repositoryProvider, preferencesProvider);
  }

  public static HomeViewModel newInstance(Application application, NativeEngine engine,
      ModelRepository repository, Preferences preferences) {
    // Takes objects that are already resolved and calls the constructor directly, skipping the
    // providers entirely.
    return new HomeViewModel(application, engine, repository, preferences);
  }
}
