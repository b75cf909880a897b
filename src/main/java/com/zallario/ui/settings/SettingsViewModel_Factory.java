/*
 * Creates SettingsViewModel objects. The constructor stores providers for Application, Preferences
 * and NativeEngine. Each get call resolves all three at call time and passes them to newInstance
 * in that order.
 */
package com.zallario.ui.settings;

import android.app.Application;

import com.zallario.data.Preferences;
import com.zallario.engine.NativeEngine;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<NativeEngine> engineProvider;

  public SettingsViewModel_Factory(Provider<Application> applicationProvider,
      Provider<Preferences> preferencesProvider, Provider<NativeEngine> engineProvider) {
    this.applicationProvider = applicationProvider;
    this.preferencesProvider = preferencesProvider;
    this.engineProvider = engineProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The order here is application, preferences, engine, which differs from
    // HomeViewModel_Factory's order. It must follow the SettingsViewModel constructor, and each
    // call makes a new view model.
    return newInstance(applicationProvider.get(), preferencesProvider.get(), engineProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<Preferences> preferencesProvider, Provider<NativeEngine> engineProvider) {
    return new SettingsViewModel_Factory(applicationProvider, preferencesProvider, engineProvider);
  }

  public static SettingsViewModel newInstance(Application application, Preferences preferences,
      NativeEngine engine) {
    // Calls the constructor directly with objects that are already resolved, so no providers are
    // involved.
    return new SettingsViewModel(application, preferences, engine);
  }
}
