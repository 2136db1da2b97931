package it.cyronor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TimePickerColors
import androidx.compose.material3.TimePickerKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.Shape
import it.cyronor.api.ViaggiaTrenoApi.TrainDetail

// Restart lambda for TrainDetailScreen (classId 0) or ToggleItem (classId 1).
class TrainDetailScreenLambda private constructor(
    private val classId: Int,
    private val detail: Any?,
    private val isLoading: Boolean,
    private val onBack: () -> Unit,
    private val onRefresh: Any?,
    private val onStationClick: Function<*>,
    private val changed: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Screen restart, classId 0. Each argument keeps its own field.
     */
    constructor(
        detail: TrainDetail,
        isLoading: Boolean,
        onBack: () -> Unit,
        onRefresh: () -> Unit,
        onStationClick: Function2<String, Int?, Unit>,
        changed: Int
    ) : this(0, detail, isLoading, onBack, onRefresh, onStationClick, changed)

    /**
     * ToggleItem reuses the fields: shape goes in detail, checked in isLoading, colors in
     * onRefresh and content in onStationClick.
     */
    constructor(
        checked: Boolean,
        shape: Shape,
        onClick: () -> Unit,
        colors: TimePickerColors,
        content: Function3<RowScope, Composer, Int, Unit>,
        changed: Int
    ) : this(1, shape, checked, onClick, colors, content, changed)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(composer: Composer, p1: Int) {
        when (classId) {
            0 -> TrainDetailScreen(
                detail as TrainDetail, isLoading, onBack, onRefresh as () -> Unit,
                onStationClick as Function2<String, Int?, Unit>, composer,
                Updater.updateChangedFlags(changed or 1)
            )
            else -> TimePickerKt.ToggleItem(
                isLoading, detail as Shape, onBack, onRefresh as TimePickerColors,
                onStationClick as Function3<RowScope, Composer, Int, Unit>, composer,
                Updater.updateChangedFlags(changed or 1)
            )
        }
    }
}
