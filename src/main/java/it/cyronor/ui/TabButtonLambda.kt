/*
 * Holds the arguments of one composable call so that call can be replayed later, with one instance
 * serving either TabButton or one of the two time picker layouts. Both constructors fill the same
 * fields, and the picker constructor reuses the text and onClick slots for the picker's state and
 * colors. invoke reads classId, casts those slots back to the types the chosen target needs, and
 * makes the call again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(ExperimentalMaterial3Api::class)

package it.cyronor.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerColors
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import kotlin.jvm.internal.Lambda

/**
 * Restart lambda shared by [TabButton] (classId 0), the horizontal time picker (classId 1)
 * and the vertical time picker (any other classId).
 */
class TabButtonLambda : Lambda<Unit>, (Composer, Int) -> Unit {
  val classId: Int
  /**
   * Holds a String when classId is 0 and a TimePickerState otherwise, so its type depends on
   * classId.
   */
  val `p$text`: Any?
  val `p$modifier`: Modifier
  /**
   * Holds the click callback when classId is 0 and TimePickerColors otherwise.
   */
  val `p$onClick`: Any?
  val `p$active`: Boolean
  val `p$$changed`: Int
  val `p$$default`: Int

  /**
   * Picker constructor: state goes into p$text and colors into p$onClick. The classId passed here
   * must not be 0, or invoke casts a TimePickerState to String and throws ClassCastException.
   */
  constructor(
    `$state`: TimePickerState,
    `$modifier`: Modifier,
    `$colors`: TimePickerColors,
    `$active`: Boolean,
    `$changed`: Int,
    `$default`: Int,
    classId: Int,
  ) : super(2) {
    this.classId = classId
    this.`p$text` = `$state`
    this.`p$modifier` = `$modifier`
    this.`p$onClick` = `$colors`
    this.`p$active` = `$active`
    this.`p$$changed` = `$changed`
    this.`p$$default` = `$default`
  }

  /**
   * TabButton constructor, which always sets classId to 0 so invoke takes the TabButton branch.
   */
  constructor(
    `$text`: String,
    `$active`: Boolean,
    `$onClick`: () -> Unit,
    `$modifier`: Modifier,
    `$changed`: Int,
    `$default`: Int,
  ) : super(2) {
    this.classId = 0
    this.`p$text` = `$text`
    this.`p$active` = `$active`
    this.`p$onClick` = `$onClick`
    this.`p$modifier` = `$modifier`
    this.`p$$changed` = `$changed`
    this.`p$$default` = `$default`
  }

  /**
   * The incoming $changed is ignored. Every branch sends the captured mask with bit 1 ORed in, so
   * a captured 0b100 is passed on as 0b101.
   */
  override fun invoke(`$composer`: Composer, `$changed`: Int) {
    val changedFlags = `p$$changed`
    val onClickOrColors = `p$onClick`
    val textOrState = `p$text`
    when (classId) {
      0 ->
        TabButton(
          textOrState as String,
          `p$active`,
          onClickOrColors as () -> Unit,
          `p$modifier`,
          `$composer`,
          updateChangedFlags(changedFlags or 1),
          `p$$default`,
        )
      // Only 1 selects the horizontal layout. Every other non-zero id, negatives included, falls
      // through to the vertical one.
      1 ->
        HorizontalTimePicker(
          textOrState as TimePickerState,
          `p$modifier`,
          onClickOrColors as TimePickerColors,
          `p$active`,
          `$composer`,
          updateChangedFlags(changedFlags or 1),
          `p$$default`,
        )
      else ->
        VerticalTimePicker(
          textOrState as TimePickerState,
          `p$modifier`,
          onClickOrColors as TimePickerColors,
          `p$active`,
          `$composer`,
          updateChangedFlags(changedFlags or 1),
          `p$$default`,
        )
    }
  }
}
