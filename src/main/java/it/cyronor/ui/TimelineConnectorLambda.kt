/*
 * Stores the color and changed mask of one TimelineConnector call and replays that call when
 * invoked with a composer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package it.cyronor.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import kotlin.jvm.internal.Lambda

/** Restart lambda that re-invokes [TimelineConnector] on recomposition. */
class TimelineConnectorLambda(
  val `$color`: Color,
  val `$changed`: Int,
) : Lambda<Unit>(2), (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, changed: Int) {
    // The changed argument is ignored. The captured mask is passed on with bit 1 set, so 0 becomes
    // 1.
    TimelineConnector(`$color`, composer, updateChangedFlags(`$changed` or 1))
  }
}
