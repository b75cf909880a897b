package com.zallario.ui.mymodels;

public final class MyModelsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the keyed class so it survives shrinking
  static MyModelsViewModel keepFieldType;

  /**
   * Must match MyModelsViewModel's qualified name; update it if the class moves.
   */
  public static String lazyClassKeyName = "com.zallario.ui.mymodels.MyModelsViewModel";
}
