/*
 * Routes one composable call by kind, casting the untyped stop, reached and onStationClick fields
 * to whatever the chosen composable takes: StopRow for kind 0, LazyLayoutPinnableItem for 2,
 * SubcomposeLayout for 4 and Dialog for any other value. The caller must pair each kind with
 * arguments of matching types, since the casts are unchecked; changed is never read.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package it.cyronor.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnedItemList
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import it.cyronor.api.ViaggiaTrenoApi.TrainStop

@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
class StopRowContent(
    private val kind: Int,
    private val stop: Any?,
    private val currentDelay: Int,
    private val reached: Any?,
    private val onStationClick: Any?,
    private val changed: Int
) {
    @Composable
    fun Content() {
        // Kinds 0, 2 and 4 are listed; any other value shows a Dialog.
        when (kind) {
            // For StopRow, stop must be a TrainStop, reached a StopReached and onStationClick a
            // two-argument function.
            0 -> StopRow(stop as TrainStop, currentDelay, reached as StopReached, onStationClick as (Any?, Any?) -> Unit)
            2 -> {
                // Here stop is the item key and currentDelay is the item index.
                LazyLayoutPinnableItem(stop, currentDelay, reached as LazyLayoutPinnedItemList, onStationClick as @Composable () -> Unit)
            }
            4 -> {
                // The three fields map to state, modifier and measure policy, in that order.
                SubcomposeLayout(
                    stop as SubcomposeLayoutState,
                    reached as Modifier,
                    onStationClick as SubcomposeMeasureScope.(Constraints) -> MeasureResult
                )
            }
            else -> {
                // stop serves as the dismiss request and onStationClick as the dialog content.
                Dialog(stop as () -> Unit, reached as DialogProperties, onStationClick as @Composable () -> Unit)
            }
        }
    }
}
