/*
 * Routes values from several flows through one collector, with an integer selector picking the
 * behaviour. List indices page the station board, offsets drive an Animatable, interactions update
 * a ripple and its state layer, and subscriber counts start sharing. Both constructor values are
 * untyped and cast inside each branch, so a selector paired with other types fails with
 * ClassCastException on the first emit. For paging, loadMoreStationTrains feeds the last visible
 * row index here, and maybeLoadMore reads and writes the view model's state flow. It sets
 * isLoadingMore before launching a load, so later scroll events do not start a second one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package it.cyronor.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.material.ripple.DefaultTweenSpec
import androidx.compose.material.ripple.RippleIndicationInstance
import androidx.compose.material.ripple.StateLayer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.lifecycle.viewModelScope
import it.cyronor.api.ROME
import it.cyronor.viewmodel.LoadMoreTrains
import it.cyronor.viewmodel.StationListFilter
import it.cyronor.viewmodel.TreniViewModel
import it.cyronor.viewmodel.UiState
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.launch

/**
 * Collector carrying two captured values.
 * classId:
 *   0 -> last visible list index: state = UiState, vm = TreniViewModel; near the end of the list it loads the next page.
 *   1 -> Offset target: state = Animatable<Offset, AnimationVector2D>, vm = CoroutineScope.
 *   2 -> Interaction: state = RippleIndicationInstance, vm = CoroutineScope.
 *   otherwise -> subscriber count: state = Ref.BooleanRef, vm = FlowCollector<SharingCommand>; starts sharing once.
 */
class StationSearchCollector(private val state: Any?, private val classId: Int, private val vm: Any?) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        if (classId == 0) {
            // The index is null while the list shows no rows, because loadMoreStationTrains takes
            // lastOrNull of the visible items; such emissions are ignored.
            val index = value as Int?
            if (index != null) {
                maybeLoadMore(state as UiState, index, vm as TreniViewModel)
            }
        } else if (classId == 1) {
            emitOffset(value as Offset)
        } else if (classId == 2) {
            emitInteraction(value as Interaction)
        } else {
            // Taken as Number and narrowed to Int, so any numeric flow value is accepted.
            emitSubscriptionCount((value as Number).toInt())
        }
    }

    private suspend fun emitOffset(value: Offset) {
        @Suppress("UNCHECKED_CAST")
        val anim = state as Animatable<Offset, AnimationVector2D>
        // Animates only when both offsets are specified and the vertical position changed; a
        // change in x alone, or an unspecified offset on either side, jumps straight to the
        // target.
        if (anim.value.isSpecified && value.isSpecified && anim.value.y != value.y) {
            (this.vm as CoroutineScope).launch {
                anim.animateTo(value)
            }
        } else {
            anim.snapTo(value)
        }
    }

    private suspend fun emitInteraction(interaction: Interaction) {
        if (interaction is PressInteraction.Press) {
            (state as RippleIndicationInstance).addRipple(interaction, this.vm as CoroutineScope)
        } else if (interaction is PressInteraction.Release) {
            (state as RippleIndicationInstance).removeRipple(interaction.press)
        } else if (interaction is PressInteraction.Cancel) {
            (state as RippleIndicationInstance).removeRipple(interaction.press)
        } else {
            // Hover, focus and drag events do not draw ripples; they only change the state layer's
            // alpha.
            updateStateLayer((state as RippleIndicationInstance).stateLayer, this.vm as CoroutineScope, interaction)
        }
    }

    private suspend fun emitSubscriptionCount(count: Int) {
        if (count > 0) {
            val ref = state as Ref.BooleanRef
            // The flag makes START go out at most once per BooleanRef, even if the count drops to
            // zero and rises again; counts of zero or below do nothing.
            if (!ref.element) {
                ref.element = true
                @Suppress("UNCHECKED_CAST")
                (vm as FlowCollector<SharingCommand>).emit(SharingCommand.START)
            }
        }
    }

    private fun updateStateLayer(stateLayer: StateLayer, scope: CoroutineScope, interaction: Interaction) {
        // Entered interactions are kept in order, so the newest still active one is last.
        val interactions = stateLayer.interactions
        val isHover = interaction is HoverInteraction.Enter
        if (isHover) {
            interactions.add(interaction)
        } else if (interaction is HoverInteraction.Exit) {
            interactions.remove(interaction.enter)
        } else if (interaction is FocusInteraction.Focus) {
            interactions.add(interaction)
        } else if (interaction is FocusInteraction.Unfocus) {
            interactions.remove(interaction.focus)
        } else if (interaction is DragInteraction.Start) {
            interactions.add(interaction)
        } else if (interaction is DragInteraction.Stop) {
            interactions.remove(interaction.start)
        } else {
            // Any interaction not listed above returns here, leaving the layer and its alpha as
            // they were.
            if (interaction !is DragInteraction.Cancel) {
                return
            }
            interactions.remove(interaction.start)
        }
        val last = interactions.lastOrNull()
        val currentInteraction = stateLayer.currentInteraction
        if (currentInteraction != last) {
            if (last != null) {
                val rippleAlpha = stateLayer.rippleAlpha
                // The target comes from the event just received, not from last; e.g. with focus
                // still held, a hover exit leaves focus as last but animates to 0f.
                val targetAlpha = if (isHover) {
                    rippleAlpha().hoveredAlpha
                } else if (interaction is FocusInteraction.Focus) {
                    rippleAlpha().focusedAlpha
                } else if (interaction is DragInteraction.Start) {
                    rippleAlpha().draggedAlpha
                } else {
                    0f
                }
                // Focus and drag enter with a 45 ms linear tween, while hover uses
                // DefaultTweenSpec.
                val enterAnimationSpec: TweenSpec<Float> = if (last is HoverInteraction.Enter) {
                    DefaultTweenSpec
                } else if (last is FocusInteraction.Focus) {
                    TweenSpec(45, 0, LinearEasing)
                } else if (last is DragInteraction.Start) {
                    TweenSpec(45, 0, LinearEasing)
                } else {
                    DefaultTweenSpec
                }
                scope.launch {
                    stateLayer.animatedAlpha.animateTo(targetAlpha, enterAnimationSpec)
                }
            } else {
                // The layer is being cleared, so the exit curve follows the interaction that was
                // showing; only a drag uses its own 150 ms linear fade.
                val previous = stateLayer.currentInteraction
                val exitAnimationSpec: TweenSpec<Float> = if (previous is HoverInteraction.Enter) {
                    DefaultTweenSpec
                } else if (previous is FocusInteraction.Focus) {
                    DefaultTweenSpec
                } else if (previous is DragInteraction.Start) {
                    TweenSpec(150, 0, LinearEasing)
                } else {
                    DefaultTweenSpec
                }
                scope.launch {
                    stateLayer.animatedAlpha.animateTo(0f, exitAnimationSpec)
                }
            }
            // Stored after the animation is launched so the next event compares against the
            // interaction now shown.
            stateLayer.currentInteraction = last
        }
    }
}


/**
 * When the last visible row is within three rows of the end of the board, loads the next page
 * starting one minute after the last loaded train.
 */
private fun maybeLoadMore(
    state: UiState,
    lastVisibleIndex: Int,
    viewModel: TreniViewModel,
) {
    // Uses the UiState captured when collection started. With 20 displayed trains, indices up to
    // 16 return and index 17 or later goes on.
    if (state.displayedTrains.isEmpty() || lastVisibleIndex < state.displayedTrains.size - 3) {
        return
    }
    // From here on the live view-model state is read, since the captured snapshot may be stale.
    val stateFlow = viewModel._state
    val selectedStation = stateFlow.value.selectedStation
    // These flags stop a new page while the first load or a previous page is running, or after the
    // end was reached.
    if (selectedStation != null &&
        !stateFlow.value.isLoading &&
        !stateFlow.value.isLoadingMore &&
        !stateFlow.value.noMoreTrainsToLoad
    ) {
        val stationTrains = stateFlow.value.stationTrains
        val lastTrain = stationTrains.lastOrNull()
        if (lastTrain != null) {
            val filter = stateFlow.value.filter
            val isDeparturesTab = filter == StationListFilter.DEPARTURES
            // Departures page by the last train's departure time, arrivals by its arrival time;
            // the value is expected as "HH:mm".
            val timeForPagination = if (isDeparturesTab) lastTrain.compOrarioPartenza else lastTrain.compOrarioArrivo
            // Without an effective board date the current time serves as the board start.
            val selectedDate = stateFlow.value.effectiveBoardDate ?: Date()
            var nextBoardDate: Date? = null
            if (timeForPagination != null && timeForPagination.isNotBlank()) {
                val parts = timeForPagination.split(":")
                if (parts.size == 2) {
                    val hour = parts[0].toIntOrNull()
                    if (hour != null) {
                        val minute = parts[1].toIntOrNull()
                        if (minute != null) {
                            val calendar = Calendar.getInstance(ROME)
                            calendar.time = selectedDate
                            calendar.set(Calendar.HOUR_OF_DAY, hour)
                            calendar.set(Calendar.MINUTE, minute)
                            calendar.set(Calendar.SECOND, 0)
                            // One minute is added so the next page starts after the last loaded
                            // train; e.g. "18:42" on the board date gives 18:43:00 there.
                            calendar.add(Calendar.MINUTE, 1)
                            // A time before the board's start, even with the train's delay, is on
                            // the next day: the board has crossed midnight.
                            if (calendar.timeInMillis + lastTrain.ritardo * 60_000L < selectedDate.time) {
                                // E.g. board start 22:00 and last train "00:10" with no delay
                                // gives 00:11 on the same day, before 22:00, so it moves to the
                                // next day.
                                calendar.add(Calendar.DAY_OF_MONTH, 1)
                            }
                            nextBoardDate = calendar.time
                        }
                    }
                }
            }
            if (nextBoardDate == null) {
                // A blank, missing or unparsable time (e.g. "18.42" or "18:42:00") marks the board
                // as finished, and loadMoreStationTrains then returns early.
                stateFlow.value = stateFlow.value.copy(noMoreTrainsToLoad = true)
            } else {
                // Set before launching so scroll events arriving while the page loads are stopped
                // by the isLoadingMore check.
                stateFlow.value = stateFlow.value.copy(isLoadingMore = true)
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    // The load runs on the IO dispatcher in the view model's scope, so it is not
                    // tied to the composable that collected the scroll.
                    LoadMoreTrains(filter, selectedStation, nextBoardDate, stationTrains, viewModel, selectedDate)()
                }
            }
        }
    }
}
