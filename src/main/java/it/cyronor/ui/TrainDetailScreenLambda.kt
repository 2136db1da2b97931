/*
 * Stores the arguments of one TrainDetailScreen call so the composer can replay that call when its
 * scope is recomposed. The public constructor only ever creates classId 0, and invoke does nothing
 * for any other id.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package it.cyronor.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import it.cyronor.api.ViaggiaTrenoApi.TrainDetail

// Restart lambda for TrainDetailScreen (classId 0).
class TrainDetailScreenLambda private constructor(
    private val classId: Int,
    private val detail: Any?,
    private val isLoading: Boolean,
    private val onBack: () -> Unit,
    private val onRefresh: Any?,
    private val onStationClick: Function<*>,
    private val changed: Int
) : Function2<Composer, Int, Unit> {
    constructor(
        detail: TrainDetail,
        isLoading: Boolean,
        onBack: () -> Unit,
        onRefresh: () -> Unit,
        onStationClick: Function2<String, Int?, Unit>,
        changed: Int
    ) : this(0, detail, isLoading, onBack, onRefresh, onStationClick, changed)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(composer: Composer, p1: Int) {
        when (classId) {
            // p1 is ignored; the stored changed flags get bit 1 set before updateChangedFlags, and
            // the untyped fields are cast back to their callback types.
            0 -> TrainDetailScreen(
                detail as TrainDetail, isLoading, onBack, onRefresh as () -> Unit,
                onStationClick as Function2<String, Int?, Unit>, composer,
                updateChangedFlags(changed or 1)
            )
        }
    }
}
