package com.zallario.ui.home;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps a reference to the keyed class so it survives shrinking
  static HomeViewModel keepFieldType;

  /**
   * Must match HomeViewModel's qualified name; update it if the class moves.
   */
  public static String lazyClassKeyName = "com.zallario.ui.home.HomeViewModel";
}
