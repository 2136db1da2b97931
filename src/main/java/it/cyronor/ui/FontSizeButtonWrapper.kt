/*
 * Stores untyped arguments and picks a composable by kind, casting them at call time, so the
 * caller must pass types that match the kind.
 */
package it.cyronor.ui

import androidx.compose.runtime.Composable
import it.cyronor.viewmodel.FontSizeOption
import java.util.Date

/** Calls FontSizeButton (kind 0) or TimePickerField (any other kind) with the stored arguments. */
class FontSizeButtonWrapper(
  kind: Int,
  current: Any?,
  onSelect: Any?
) {
  private val kind: Int = kind
  private val current: Any? = current
  private val onSelect: Any? = onSelect

  /**
   * Casts to function types are unchecked at runtime, so a callback of the wrong type fails only
   * when it is invoked.
   */
  @Suppress("UNCHECKED_CAST")
  @Composable
  operator fun invoke() {
    when (kind) {
      0 -> FontSizeButton(
        current as FontSizeOption,
        onSelect as (FontSizeOption) -> Unit
      )
      else -> TimePickerField(
        current as Date?,
        onSelect as (Date?) -> Unit
      )
    }
  }
}
