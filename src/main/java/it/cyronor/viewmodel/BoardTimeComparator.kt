/*
 * Orders two values in a way chosen by classId. With 0, o1 and o2 are station-board trains
 * compared by minute of day, using departure time under DEPARTURES and arrival time otherwise,
 * with owner as the view model and filterInlined as the filter. Any other classId treats owner as
 * the main comparator and filterInlined as a tie-breaker applied to each node's layoutNode.
 * Mismatched arguments fail with ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package it.cyronor.viewmodel

import androidx.compose.ui.semantics.SemanticsNode
import it.cyronor.api.ViaggiaTrenoApi.StationTrain
import java.util.Comparator

class BoardTimeComparator(
    private val owner: Any, private val classId: Int, private val filterInlined: Any
) : Comparator<Any?> {

    override fun compare(o1: Any?, o2: Any?): Int {
        when (classId) {
            0 -> {
                val t = o1 as StationTrain
                val filter = filterInlined as StationListFilter
                val model = owner as TreniViewModel
                // A time that minutesOfDay cannot resolve becomes Int.MAX_VALUE, so that train
                // sorts after every timed one.
                val minutes = model.minutesOfDay(
                    if (filter == StationListFilter.DEPARTURES) t.compOrarioPartenza else t.compOrarioArrivo
                ) ?: Int.MAX_VALUE
                val other = o2 as StationTrain
                return compareValues(
                    minutes, model.minutesOfDay(
                        if (filter == StationListFilter.DEPARTURES) other.compOrarioPartenza
                        else other.compOrarioArrivo
                    ) ?: Int.MAX_VALUE
                )
            }

            else -> {
                val comparator = owner as Comparator<Any?>
                val cmp = comparator.compare(o1, o2)
                return if (cmp != 0) cmp else (filterInlined as Comparator<Any?>).compare(
                    (o1 as SemanticsNode).layoutNode, (o2 as SemanticsNode).layoutNode
                )
            }
        }
    }
}
