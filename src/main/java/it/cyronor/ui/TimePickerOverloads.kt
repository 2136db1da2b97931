@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(ExperimentalMaterial3Api::class)

package it.cyronor.ui

import androidx.compose.material3.AnalogTimePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalTimePicker
import androidx.compose.material3.TimePickerColors
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.VerticalTimePicker
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/*
 * Entry points taking a Composer for the library's two time picker layouts, restarted by
 * TabButtonLambda (classIds 1 and 2); like ComposerOverloads, each runs the composable as a lambda.
 */

@Suppress("UNUSED_PARAMETER")
fun HorizontalTimePicker(
    state: TimePickerState, modifier: Modifier, colors: TimePickerColors, autoSwitchToMinute: Boolean,
    composer: Composer, changed: Int, default: Int
) = runComposable(composer) { HorizontalTimePicker(AnalogTimePickerState(state), modifier, colors, autoSwitchToMinute) }

@Suppress("UNUSED_PARAMETER")
fun VerticalTimePicker(
    state: TimePickerState, modifier: Modifier, colors: TimePickerColors, autoSwitchToMinute: Boolean,
    composer: Composer, changed: Int, default: Int
) = runComposable(composer) { VerticalTimePicker(AnalogTimePickerState(state), modifier, colors, autoSwitchToMinute) }
