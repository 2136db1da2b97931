/*
 * Stores the arguments of one TimeLine call and calls TimeLine again with them when invoked with a
 * composer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package it.cyronor.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Lambda

/** Restart lambda that re-invokes [TimeLine] on recomposition. */
class TimeLineLambda(
  val `$label`: String,
  val `$sdf`: SimpleDateFormat,
  val `$schedMillis`: Long,
  val `$realMillis`: Long,
  val `$delay`: Int,
  val `$reached`: Boolean,
  val `$changed`: Int,
) : Lambda<Unit>(2), (Composer, Int) -> Unit {
  /**
   * The changed argument is not used. The captured $changed with bit 1 ORed in is passed on
   * instead.
   */
  override fun invoke(composer: Composer, changed: Int) {
    TimeLine(
      `$label`,
      `$sdf`,
      `$schedMillis`,
      `$realMillis`,
      `$delay`,
      `$reached`,
      composer,
      updateChangedFlags(`$changed` or 1),
    )
  }
}
