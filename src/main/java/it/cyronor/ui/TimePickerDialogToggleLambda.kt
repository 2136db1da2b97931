/*
 * Click handler that sets a shared dialog-visibility state, choosing the value from classId.
 */
package it.cyronor.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/** Shows the dialog for classId 1 and 3, hides it for every other classId. */
class TimePickerDialogToggleLambda(
  val showDialog: MutableState<Boolean>,
  val classId: Int
) : Lambda<Unit>(0), () -> Unit {
  override fun invoke() {
    // Ids 0, 2 and anything outside 0..3 write false. The dismiss button uses id 4, so it always
    // hides the dialog.
    when (classId) {
      0 -> showDialog.value = false
      1 -> showDialog.value = true
      2 -> showDialog.value = false
      3 -> showDialog.value = true
      else -> showDialog.value = false
    }
  }
}
