/*
 * Confirm action for the time dialog: it passes the current picker state to the callback, then
 * closes the dialog.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package it.cyronor.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class TimePickerFieldConfirmLambda(
  private val pickerState: TimePickerState,
  private val onTimeSet: (TimePickerState) -> Unit,
  private val showDialog: MutableState<Boolean>
) : Lambda<Unit>(0), () -> Unit {
  override fun invoke() {
    onTimeSet(pickerState)
    // This runs after the callback, so onTimeSet runs while the dialog is still shown. If
    // onTimeSet throws, this line is never reached and the dialog stays open.
    showDialog.value = false
  }
}
