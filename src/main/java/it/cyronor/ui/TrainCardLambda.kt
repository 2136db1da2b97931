/*
 * Keeps the arguments of one TrainCard call so the composer can replay that call, by invoking this
 * object with a Composer, when the scope is recomposed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package it.cyronor.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import it.cyronor.api.ViaggiaTrenoApi.StationTrain

// Restarts TrainCard with the same arguments when its scope is recomposed.
class TrainCardLambda(
    private val train: StationTrain,
    private val departure: Pair<String, String>?,
    private val arrival: Pair<String, String>?,
    private val transfer: TransferPoint?,
    private val currentLocation: String?,
    private val onClick: () -> Unit,
    private val changed: Int,
    private val default: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The incoming p1 is ignored; the stored changed flags get bit 1 set and pass through
     * updateChangedFlags, while default is forwarded unchanged.
     */
    override operator fun invoke(composer: Composer, p1: Int) = TrainCard(
        train, departure, arrival, transfer, currentLocation, onClick, composer,
        updateChangedFlags(changed or 1), default
    )
}
