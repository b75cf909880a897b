/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.zallario;

public final class ZallaRioApp_ComponentTreeDeps {
}
