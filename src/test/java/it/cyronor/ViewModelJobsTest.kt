/*
 * Drives TreniViewModel through the entry points the screen uses (query callbacks, tab actions,
 * StationSearchReference calls and selections) under Robolectric, then polls its state with await
 * until a background job has settled. Each test builds its own view model with newViewModel. The
 * board helper clears the origin and sets the time before selecting a station, so a board left
 * over from an earlier step cannot satisfy the wait. Expected numbers, times and codes come from
 * the data the server answers with, so they change when that data changes.
 */
package it.cyronor

import it.cyronor.api.ViaggiaTrenoApi.StationSuggestion
import it.cyronor.api.ViaggiaTrenoApi.TrainSuggestion
import it.cyronor.ui.StationSearchReference
import it.cyronor.ui.TrainSearchTabAction
import it.cyronor.ui.destinationQueryChanged
import it.cyronor.ui.recentTrainSelected
import it.cyronor.ui.stationQueryChanged
import it.cyronor.ui.trainQueryChanged
import it.cyronor.viewmodel.FontSizeOption
import it.cyronor.viewmodel.StationListFilter
import it.cyronor.viewmodel.TreniViewModel
import it.cyronor.viewmodel.UiMessage
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's jobs, as the screen drives them, against the stand-in server (README). */
@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {
    private val milano = StationSuggestion("MILANO CENTRALE", "S01700")
    private val brescia = StationSuggestion("BRESCIA", "S01717")
    private val bologna = StationSuggestion("BOLOGNA CENTRALE", "S05043")

    /** Selects [station] with its board from [hour]:00 tomorrow (no train gone yet), afresh, and waits for it. */
    private fun TreniViewModel.board(station: StationSuggestion, hour: Int): List<String> {
        // Action 6 clears the origin, its board and its query, as swapAndTheTwoClears asserts. The
        // next wait relies on that empty list.
        TrainSearchTabAction(this, 6)()
        StationSearchReference(0, this)(romeTime(hour, 0, 1))
        selectStation(station)
        // A non-empty list is required as well as !isLoading, because isLoading may still be false
        // before the new job starts. The list was emptied above, so only the new board can pass.
        await("board") { state.value.stationTrains.takeIf { !state.value.isLoading && it.isNotEmpty() } }
        return state.value.stationTrains.map { it.numeroTreno }
    }

    @Test
    fun stationSearchListsSuggestionsAndSelectsAnExactName() {
        val vm = newViewModel()
        vm.stationQueryChanged("milano")
        // Names are sorted because the test does not fix the order of the suggestions.
        val names = await("suggestions") { vm.state.value.stationSuggestions.takeIf { it.isNotEmpty() } }.map { it.name }
        assertEquals(listOf("MILANO CENTRALE", "MILANO ROGOREDO"), names.sorted())
        vm.stationQueryChanged("brescia")
        // An exact station name is selected without a click, and the query takes the station's own
        // upper-case spelling.
        assertEquals(brescia, await("selection") { vm.state.value.selectedStation })
        assertEquals("BRESCIA", vm.state.value.stationQuery)
    }

    @Test
    fun departuresAndArrivalsAreSortedByTheirTime() {
        val vm = newViewModel()
        assertEquals(listOf("9511", "9527", "2621", "583"), vm.board(milano, 6))
        vm.setFilter(StationListFilter.ARRIVALS)
        // The wait looks for 9512 rather than a non-empty list, because the departure board is
        // still filled while the arrivals load.
        await("arrivals") { vm.state.value.stationTrains.takeIf { !vm.state.value.isLoading && it.any { t -> t.numeroTreno == "9512" } } }
        assertEquals(listOf("2609", "9512", "2622", "9544"), vm.state.value.stationTrains.map { it.numeroTreno })
    }

    @Test
    fun aPastTimeWithNoTrainLeftShowsTomorrowsBoardWithItsNotice() {
        val vm = newViewModel()
        // Yesterday, an hour later than now: every train of the 12 hours from then has gone.
        val past = Date(System.currentTimeMillis() - 23 * 3_600_000L)
        // The server keeps only trains not yet gone that fall within 12 hours of the given time.
        // For now−23h that window ends at now−11h, so the board is empty and the view model moves
        // a day ahead, to now+1h.
        StationSearchReference(0, vm)(past)
        vm.selectStation(milano)
        assertEquals(UiMessage(R.string.info_past_time_tomorrow), await("notice") { vm.state.value.error })
        assertEquals(past.time + 86_400_000L, vm.state.value.effectiveBoardDate!!.time)
        assertTrue(vm.state.value.stationTrains.isNotEmpty())
    }

    @Test
    fun aDestinationKeepsTrainsThatReachItDirectlyOrWithAChange() {
        val vm = newViewModel()
        vm.board(milano, 6)
        vm.selectDestination(bologna)
        await("stop check") { !vm.state.value.isCheckingStops && vm.state.value.stopMatchedTrains != null }
        // 2621 is dropped from the Milano board because it does not reach Bologna.
        assertEquals(listOf("9511", "9527", "583"), vm.state.value.displayedTrains.map { it.numeroTreno })
        assertEquals(romeTime(7, 55, 1).time, vm.state.value.destinationTimes["9511"])

        vm.board(brescia, 5)
        vm.selectDestination(bologna)
        // The wait compares the exact list, because the Milano result from the step above is still
        // displayed until the new check ends.
        await("stop check") { vm.state.value.displayedTrains.map { it.numeroTreno }.takeIf { it == listOf("2609", "2622") } }
        val change = vm.state.value.connectionInfo.getValue("2609")
        assertEquals("MILANO CENTRALE" to "9511", change.transferStationName to change.connectingNumber)
        assertEquals(romeTime(7, 55, 1).time, change.finalTime)
        // The most recent trip comes first.
        assertEquals(listOf(brescia to bologna, milano to bologna), vm.state.value.recentTrips.map { it.origin to it.destination })
    }

    @Test
    fun swapAndTheTwoClears() {
        val vm = newViewModel()
        vm.board(milano, 6)
        vm.selectDestination(bologna)
        TrainSearchTabAction(vm, 2)()
        assertEquals(bologna to milano, vm.state.value.selectedStation to vm.state.value.selectedDestination)
        // Waiting for the swapped board's load to end keeps it from finishing after the clears
        // below.
        await("swapped board") { vm.state.value.stationTrains.takeIf { !vm.state.value.isLoading } }
        TrainSearchTabAction(vm, 7)()
        assertNull(vm.state.value.selectedDestination)
        assertEquals(bologna, vm.state.value.selectedStation)
        TrainSearchTabAction(vm, 6)()
        assertTrue(vm.state.value.selectedStation == null && vm.state.value.stationTrains.isEmpty() && vm.state.value.stationQuery == "")
    }

    @Test
    fun trainSearchByNumberWithTheItaloFallback() {
        val vm = newViewModel()
        vm.trainQueryChanged("2631")
        val runs = await("results") { vm.state.value.trainSuggestions.takeIf { it.isNotEmpty() } }
        assertTrue(runs.map { it.originCode }.containsAll(listOf("S01700", "S05043")))
        vm.trainQueryChanged("9915")
        // 9915 is not found by the number search, so the single suggestion comes from the Italo
        // fallback, whose origin code is "ITALO".
        val italo = await("italo") { vm.state.value.trainSuggestions.singleOrNull() }
        assertEquals("9915" to "ITALO", italo.number to italo.originCode)
    }

    @Test
    fun trainDetailAndItsRefresh() {
        val vm = newViewModel()
        vm.selectTrain(TrainSuggestion("9511", "S01700", "9511 - MILANO CENTRALE"))
        await("detail") { vm.state.value.showDetail && !vm.state.value.isLoading }
        assertEquals("MILANO CENTRALE", vm.state.value.trainDetail!!.fermate.first().stazione)
        assertEquals("NAPOLI CENTRALE", vm.state.value.trainDetail!!.fermate.last().stazione)
        // The detail is emptied directly, so only refreshTrainDetail can fill it again.
        vm._state.value = vm.state.value.copy(trainDetail = null)
        vm.refreshTrainDetail()
        assertEquals(6, await("refresh") { vm.state.value.trainDetail }.fermate.size)

        vm.selectTrain(TrainSuggestion("9915", "ITALO", "Italo"))
        await("italo detail") { vm.state.value.currentTrainOriginCode == "ITALO" && !vm.state.value.isLoading }
        // Italo station names arrive title-cased, hence uppercase().
        assertEquals("NAPOLI CENTRALE", vm.state.value.trainDetail!!.fermate.last().stazione.uppercase())
    }

    @Test
    fun recentsThemeAndFontSizeSurviveARestart() {
        val vm = newViewModel()
        vm.selectStation(milano)
        vm.selectDestination(bologna)
        vm.selectTrain(TrainSuggestion("9511", "S01700", "9511 - MILANO CENTRALE"))
        await("detail") { vm.state.value.showDetail }
        // Action 8 turns on the dark theme, and reference 2 sets the font size. The restart below
        // reads both back from storage.
        TrainSearchTabAction(vm, 8)()
        StationSearchReference(2, vm)(FontSizeOption.GRANDE)
        val again = newViewModel(restart = true).state.value
        assertEquals(listOf(milano to bologna), again.recentTrips.map { it.origin to it.destination })
        assertEquals(listOf("9511"), again.recentTrains.map { it.number })
        assertTrue(again.isDarkTheme)
        assertEquals(FontSizeOption.GRANDE, again.fontSizeOption)
    }

    @Test
    fun theBoardsRefreshLoadsItAfresh() {
        val vm = newViewModel()
        var loads = 0
        // The post-increment makes only the first request see 0. Two trains come back first, and a
        // single one at 10:05 on every later request.
        FakeService(listOf("partenze/" to { _ -> if (loads++ == 0) boardJson("10:00", "10:30") else boardJson("10:05") })).use {
            vm.selectStation(milano)
            assertEquals(listOf("100", "101"), await("board") { vm.state.value.stationTrains.takeIf { !vm.state.value.isLoading && it.isNotEmpty() } }.map { it.numeroTreno })
            TrainSearchTabAction(vm, 5)()
            await("refresh") { !vm.state.value.isLoading }
            // Only "100" at 10:05 is left, so the refresh (action 5) replaces the list rather than
            // merging into it.
            assertEquals(listOf("100" to "10:05"), vm.state.value.stationTrains.map { it.numeroTreno to it.compOrarioPartenza })
        }
    }

    @Test
    fun unknownTrainsGiveTheirMessages() {
        val vm = newViewModel()
        vm.trainQueryChanged("")
        // An empty query starts no search job.
        assertTrue(vm.trainSearchJob == null && vm.state.value.trainSuggestions.isEmpty())
        vm.recentTrainSelected(TrainSuggestion("4242", "S01700", "4242"))
        assertEquals(UiMessage(R.string.error_train_not_found_today, listOf("4242")), await("message") { vm.state.value.trainError })
        // Picking a recent train switches the screen to train mode even when the train is not
        // running today.
        assertEquals("train", vm.state.value.mode)
        vm.selectTrain(TrainSuggestion("R?", "S01700", "?"))
        // The wait filters on the arguments, because the 4242 message is still in trainError until
        // this one replaces it.
        assertEquals(UiMessage(R.string.error_train_not_found, listOf("R?")), await("message") { vm.state.value.trainError?.takeIf { it.args == listOf("R?") } })
    }
}
