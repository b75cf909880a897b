/*
 * Registers HomeViewModel in Hilt's ViewModel maps, keyed by HomeViewModel.class. BindsModule maps
 * that key to the injected instance as a ViewModel, and KeyModule puts the same key into the key
 * set.
 */
package com.zallario.ui.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HomeViewModel_HiltModules {
  private HomeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(HomeViewModel.class)
    public abstract ViewModel binds(HomeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(HomeViewModel.class)
    public static boolean provide() {
      // KeySet map entries need a value; only the key identifies the class here.
      return true;
    }
  }
}
