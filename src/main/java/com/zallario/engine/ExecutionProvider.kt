/*
 * Selects the compute backend, and the integer code is the form Preferences persists.
 */
package com.zallario.engine

enum class ExecutionProvider(val value: Int) {
    CPU(0),
    NNAPI(1);
}
