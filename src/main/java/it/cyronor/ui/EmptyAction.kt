/*
 * A shared no-op callback that takes no arguments and does nothing.
 */
package it.cyronor.ui

internal val EmptyAction: () -> Unit = {}
