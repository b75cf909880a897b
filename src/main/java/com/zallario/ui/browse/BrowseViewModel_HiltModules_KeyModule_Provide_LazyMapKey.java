package com.zallario.ui.browse;

public final class BrowseViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps a reference to the keyed class so it survives shrinking
  static BrowseViewModel keepFieldType;

  /**
   * Must match BrowseViewModel's qualified name; update it if the class moves.
   */
  public static String lazyClassKeyName = "com.zallario.ui.browse.BrowseViewModel";
}
