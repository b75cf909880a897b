package com.zallario.ui.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the keyed class so it survives shrinking
  static SettingsViewModel keepFieldType;

  /**
   * Must match SettingsViewModel's qualified name; update it if the class moves.
   */
  public static String lazyClassKeyName = "com.zallario.ui.settings.SettingsViewModel";
}
