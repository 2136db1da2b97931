/*
 * Stores the time, station, fill flag, color and changed mask of one TimelineEndpoint call and
 * replays that call with the given composer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package it.cyronor.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import kotlin.jvm.internal.Lambda

/** Restart lambda that re-invokes [TimelineEndpoint] on recomposition. */
class TimelineEndpointLambda(
  val `$time`: String,
  val `$station`: String,
  val `$filled`: Boolean,
  val `$color`: Color,
  val `$changed`: Int,
) : Lambda<Unit>(2), (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, changed: Int) {
    // Arguments go out in the same order they were captured. The incoming changed is unused, and
    // the captured mask is sent with bit 1 ORed in.
    TimelineEndpoint(
      `$time`,
      `$station`,
      `$filled`,
      `$color`,
      composer,
      updateChangedFlags(`$changed` or 1),
    )
  }
}
