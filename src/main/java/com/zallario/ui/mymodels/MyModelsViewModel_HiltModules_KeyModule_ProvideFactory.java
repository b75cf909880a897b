/*
 * Wraps KeyModule.provide as a Factory<Boolean>. create returns one shared instance, built when
 * InstanceHolder is first loaded, and get boxes the true that provide returns.
 */
package com.zallario.ui.mymodels;

import dagger.internal.Factory;

public final class MyModelsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MyModelsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MyModelsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder-class idiom: the JVM initializes INSTANCE once on first access, with no locking in this
   * code.
   */
  private static final class InstanceHolder {
    private static final MyModelsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MyModelsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
