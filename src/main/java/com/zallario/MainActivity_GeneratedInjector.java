/*
 * Single-method injection contract for MainActivity, implemented by ActivityC.
 */
package com.zallario;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
