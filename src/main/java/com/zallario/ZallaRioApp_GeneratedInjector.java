/*
 * Single-method injection contract for ZallaRioApp, implemented by SingletonC.
 */
package com.zallario;

public interface ZallaRioApp_GeneratedInjector {
  void injectZallaRioApp(ZallaRioApp zallaRioApp);
}
