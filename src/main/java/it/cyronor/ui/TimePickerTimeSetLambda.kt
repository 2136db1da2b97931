/*
 * Zero-argument callback that passes one value to onTimeSet, chosen by classId.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package it.cyronor.ui

import androidx.compose.ui.node.NodeCoordinator
import kotlin.jvm.internal.Lambda

/** Calls [onTimeSet] with null for classId 0, otherwise with the shared graphics layer scope. */
class TimePickerTimeSetLambda(
  val classId: Int,
  val onTimeSet: (Any?) -> Unit
) : Lambda<Unit>(0), () -> Unit {
  override fun invoke() {
    // Any classId other than 0, negatives included, takes the else branch.
    when (classId) {
      0 -> onTimeSet(null)
      else -> onTimeSet(NodeCoordinator.graphicsLayerScope)
    }
  }
}
