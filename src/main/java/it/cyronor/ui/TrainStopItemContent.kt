/*
 * Draws one row of the stop list: for an index, StopRow gets the stop and the StopReached entry at
 * that position, along with the shared delay and click handler. Both lists are read at the same
 * index, so reached must be at least as long as items.
 */
package it.cyronor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import it.cyronor.api.ViaggiaTrenoApi.TrainStop

// Item content of the stop list: one StopRow per stop, paired with its reached state.
class TrainStopItemContent(
    private val items: List<TrainStop>,
    private val delay: Int,
    private val reached: List<StopReached>,
    private val onStationClick: Function2<String, Int?, Unit>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // When the caller's flags say nothing about the scope, the composer is asked: 4 marks it
        // changed and 2 unchanged, and the index check below uses 32 and 16 the same way.
        if ((changed and 0xe) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when the masked flags equal 146 and the composer is currently
        // skipping; otherwise StopRow is composed again.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            StopRow(
                items[index], delay, reached[index], onStationClick, composer,
                (((dirty and 0x70) or (dirty and 0xe)) shr 6) and 0xe
            )
        }
    }
}
