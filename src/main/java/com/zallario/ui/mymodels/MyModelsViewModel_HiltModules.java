/*
 * Registers MyModelsViewModel with Hilt's ViewModel maps under the MyModelsViewModel class key.
 * BindsModule maps that key to the injected instance, and KeyModule adds the same key to the key
 * set.
 */
package com.zallario.ui.mymodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MyModelsViewModel_HiltModules {
  private MyModelsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This abstract binding has no body: Dagger maps the class key straight to the injected
     * MyModelsViewModel, typed as ViewModel.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(MyModelsViewModel.class)
    public abstract ViewModel binds(MyModelsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(MyModelsViewModel.class)
    public static boolean provide() {
      // The entry's key is what registers the class; the boolean is the same for every entry.
      return true;
    }
  }
}
