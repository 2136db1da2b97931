/*
 * Checks the view model's rules directly rather than through taps: how board pages merge, the
 * next-day retry for an empty board at a past time, where the next page starts, which trains a
 * destination leaves, and how station, train and Italo searches treat their answers. Tests that
 * need set answers run inside a FakeService block. The service points both clients at itself only
 * until it is closed, so each check on its requests list covers just that block. Request times are
 * checked by parsing the request path back into a Rome date with boardTime.
 */
package it.cyronor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import it.cyronor.api.ItaloApi
import it.cyronor.api.ViaggiaTrenoApi
import it.cyronor.api.ROME
import it.cyronor.api.ViaggiaTrenoApi.StationSuggestion
import it.cyronor.api.ViaggiaTrenoApi.StationTrain
import it.cyronor.ui.StationSearchReference
import it.cyronor.viewmodel.StationListFilter
import it.cyronor.viewmodel.StationQueryChanged
import it.cyronor.viewmodel.TrainQueryChanged
import it.cyronor.viewmodel.TreniViewModel
import it.cyronor.viewmodel.UiMessage
import java.io.IOException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: board merge and order, next-day fallback, paging anchor, filters, searches. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Starts MainActivity for every test, but only the paging test uses its view model; the others
     * build their own with newViewModel or use no view model.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val station = StationSuggestion("STAZIONE", "S1")

    /**
     * Only the number, origin code and time vary. The origin lets two trains share a number, as
     * the two trains 3 do below.
     */
    private fun train(number: String, time: String, origin: String = "S9") = StationTrain(
        number, origin, "REG", null, "ALTROVE", time, null, null, null, 2, false,
        null, null, null, null, 0, 0, null, null,
    )

    /** The time a board request asked for. */
    private fun boardTime(path: String): Date = SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.US)
        .apply { timeZone = ROME }.parse(URLDecoder.decode(path.substringAfterLast('/'), "UTF-8"))!!

    @Test
    fun theBoardMergesPagesOfOneDayInTimeOrderAndStartsAfreshOnAnotherDay() {
        val vm = newViewModel()
        val today = romeTime(10, 0)
        // The first page, for today at 10:00, holds trains 3 and 1 out of time order.
        vm.mergeBoard(listOf(train("3", "12:10"), train("1", "09:05")), "S1", StationListFilter.DEPARTURES, today)
        // Train 3 from S9 at 12:10 comes again and is kept once, while train 3 from S8 at 11:00 is
        // a separate train. The result is in time order, 09:05, 10:30, 11:00, 12:10, with the
        // unparseable time x last.
        val merged = vm.mergeBoard(listOf(train("2", "10:30"), train("3", "12:10"), train("3", "11:00", "S8"), train("4", "x")),
            "S1", StationListFilter.DEPARTURES, today)
        assertEquals(listOf("1", "2", "3", "3", "4"), merged.map { it.numeroTreno })
        assertEquals("11:00", merged[2].compOrarioPartenza)
        // A date one day later drops every page merged so far, so only train 5 remains, even
        // though 08:00 is earlier than all of them.
        assertEquals(listOf("5"), vm.mergeBoard(listOf(train("5", "08:00")), "S1", StationListFilter.DEPARTURES, romeTime(10, 0, 1)).map { it.numeroTreno })
    }

    @Test
    fun aPastTimeWithAnEmptyBoardShowsTheNextDayWithItsNotice() {
        val vm = newViewModel()
        var boards = 0
        // The first board request gets an empty answer, and every later one gets train 100 at
        // 07:10.
        FakeService(listOf("partenze/" to { _ -> if (boards++ == 0) "[]" else boardJson("07:10") })).use { fake ->
            StationSearchReference(0, vm)(romeTime(6, 0, -1))
            vm.selectStation(station)
            await("board") { !vm.state.value.isLoading }
            assertEquals(UiMessage(R.string.info_past_time_tomorrow), vm.state.value.error)
            // The retry keeps the time of day and moves one day on: yesterday 06:00 becomes today
            // 06:00, both as the shown date and as the second request's time.
            assertEquals(romeTime(6, 0).time, vm.state.value.effectiveBoardDate!!.time)
            assertEquals(romeTime(6, 0), boardTime(fake.requests[1]))
            assertEquals(listOf("100"), vm.state.value.stationTrains.map { it.numeroTreno })
        }
        // A new FakeService starts a new request list, so the count below covers only the reload
        // with the null reference.
        FakeService(listOf("partenze/" to { _ -> "[]" })).use { fake ->
            StationSearchReference(0, vm)(null)
            await("board") { !vm.state.value.isLoading }
            // From now, an empty board is just empty: no next-day request.
            assertEquals(UiMessage(R.string.error_no_trains), vm.state.value.error)
            assertEquals(1, fake.requests.size)
        }
    }

    @Test
    fun pagingAsksFromOneMinuteAfterTheLastTrainRollingOverMidnight() {
        // Takes the view model the running screen shows, not a fresh one, so the board is on
        // screen while its pages load.
        val vm = ViewModelProvider(rule.activity)[TreniViewModel::class.java]
        // 21:00 is answered with trains at 21:15 and 23:59, and 23:50 with trains at 00:10 and
        // 00:40. Any other time gets an empty page, which ends paging.
        FakeService(listOf("partenze/" to { p ->
            when (boardTime(p)) {
                romeTime(21, 0) -> boardJson("21:15", "23:59")
                romeTime(23, 50) -> boardJson("00:10", "00:40")
                else -> "[]"
            }
        })).use { fake ->
            rule.runOnUiThread {
                StationSearchReference(0, vm)(romeTime(21, 0))
                vm.selectStation(station)
            }
            rule.waitUntil(20_000) { vm.state.value.noMoreTrainsToLoad }
            val asked = fake.requests.filter { "partenze/" in it }.map { boardTime(it) }
            // The second page starts one minute after the last train: 23:59 plus one minute
            // crosses midnight to 00:00 on the next day.
            assertEquals(listOf(romeTime(21, 0), romeTime(0, 0, 1)), asked)
            assertEquals(listOf("100", "101"), vm.state.value.stationTrains.map { it.numeroTreno })
            // A board past midnight from its start: its last train, early in the morning, is on the next day.
            fake.requests.clear()
            rule.runOnUiThread { StationSearchReference(0, vm)(romeTime(23, 50)) }
            rule.waitUntil(20_000) { vm.state.value.noMoreTrainsToLoad }
            // With trains at 00:10 and 00:40, the next page starts from 00:41 tomorrow, not today.
            assertEquals(listOf(romeTime(23, 50), romeTime(0, 41, 1)), fake.requests.filter { "partenze/" in it }.map { boardTime(it) })
        }
    }

    @Test
    fun withADestinationOnlyMatchedTrainsShowUnlessStopsCannotBeVerified() {
        // Only the fields that displayedTrains reads are set, on a copy of a first-start state.
        val base = newViewModel().state.value.copy(stationTrains = listOf(train("1", "08:00"), train("2", "09:00")))
        assertEquals(base.stationTrains, base.displayedTrains)
        val filtered = base.copy(selectedDestination = station, stopMatchedTrains = listOf(train("2", "09:00")))
        assertEquals(listOf("2"), filtered.displayedTrains.map { it.numeroTreno })
        // Matches that are not yet known (null) show nothing rather than the unfiltered board.
        assertEquals(emptyList<StationTrain>(), filtered.copy(stopMatchedTrains = null).displayedTrains)
        // The whole board comes back only when no train matched and the stops could not be
        // verified. A non-empty match list still wins, as the next check shows.
        assertEquals(base.stationTrains, filtered.copy(stopMatchedTrains = emptyList(), stopVerificationUnavailable = true).displayedTrains)
        assertEquals(listOf("2"), filtered.copy(stopVerificationUnavailable = true).displayedTrains.map { it.numeroTreno })
    }

    @Test
    fun staleQueriesAreDroppedAndOnlyAnExactNameSelects() = runBlocking {
        val vm = newViewModel()
        // The field already holds roma, so the answer for milano is dropped as stale.
        vm._state.value = vm.state.value.copy(stationQuery = "roma")
        StationQueryChanged(vm, "milano")()
        assertTrue(vm.state.value.stationSuggestions.isEmpty())
        vm._state.value = vm.state.value.copy(stationQuery = "bres")
        // bres is only a prefix, not an exact name, so it lists BRESCIA but selects nothing.
        StationQueryChanged(vm, "bres")()
        assertEquals(listOf("BRESCIA"), vm.state.value.stationSuggestions.map { it.name })
        assertNull(vm.state.value.selectedStation)
        vm._state.value = vm.state.value.copy(trainQuery = "2631")
        TrainQueryChanged(vm, "9511").invoke()
        assertTrue(vm.state.value.trainSuggestions.isEmpty())
    }

    @Test
    fun theItaloFallbackIsOnlyForNumbers() = runBlocking {
        val vm = newViewModel()
        val italo = """{"IsEmpty":false,"TrainSchedule":{"TrainNumber":"9915","DepartureStationDescription":"Milano","ArrivalStationDescription":"Napoli"}}"""
        // The main number search answers with an empty body, and the Italo search is tried only
        // after that.
        FakeService(listOf("cercaNumeroTreno" to { _ -> "" }, "RicercaTrenoService" to { _ -> italo })).use { fake ->
            vm._state.value = vm.state.value.copy(trainQuery = "99a")
            TrainQueryChanged(vm, "99a").invoke()
            // 99a holds a letter, so the Italo service is never asked.
            assertTrue(fake.requests.none { "RicercaTrenoService" in it } && vm.state.value.trainSuggestions.isEmpty())
            vm._state.value = vm.state.value.copy(trainQuery = "9915")
            TrainQueryChanged(vm, "9915").invoke()
            // The Italo answer becomes one suggestion with origin code ITALO and a label built
            // from its departure and arrival names.
            assertEquals(listOf("9915" to "ITALO"), vm.state.value.trainSuggestions.map { it.number to it.originCode })
            assertEquals("Italo — Milano → Napoli", vm.state.value.trainSuggestions[0].label)
        }
    }

    @Test
    fun clientsGiveNoTrainOrAnErrorForWhatCannotBeAnswered() = runBlocking {
        // Outside any FakeService the clients use their configured addresses. There, an unanswered
        // number gives null from the Italo client but an IOException from the train detail.
        assertNull(ItaloApi.searchTrain("4242"))
        val failed = try {
            ViaggiaTrenoApi.getTrainDetail(4242, romeTime(0, 0).time, "S01700")
            false
        } catch (e: IOException) {
            true
        }
        assertTrue(failed)
    }
}
