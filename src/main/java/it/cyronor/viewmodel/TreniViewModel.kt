/*
 * Holds the whole UI state in one MutableStateFlow, exposed read-only, and turns user actions into
 * a state change followed by background work on Dispatchers.IO in viewModelScope. Much of that
 * work runs in helper classes that receive this model and write back into _state themselves, so
 * the state flow is the one channel between them and the screens. Fetched board pages are merged
 * into a cache tied to station, filter and Rome day. With a destination set, each board train's
 * run is fetched to keep the trains that serve it, or reach it with one change. Recent trips and
 * trains are kept newest first in SharedPreferences as Gson JSON and read back at start with the
 * theme and font settings.
 */
package it.cyronor.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import it.cyronor.R
import it.cyronor.api.ItaloApi
import it.cyronor.api.ViaggiaTrenoApi
import it.cyronor.api.ViaggiaTrenoApi.StationSuggestion
import it.cyronor.api.ViaggiaTrenoApi.StationTrain
import it.cyronor.api.ViaggiaTrenoApi.TrainDetail
import it.cyronor.api.ViaggiaTrenoApi.TrainSuggestion
import it.cyronor.api.romeMidnight
import it.cyronor.ui.StationSearchReference
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TreniViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The init block reads dark_theme and font_size_option from it; the recent lists are written
     * to it under KEY_TRIPS and KEY_TRAINS.
     */
    val prefs: SharedPreferences = application.getSharedPreferences("cyronor", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Internal so the helper classes of this module can write the state; screens observe state
     * instead.
     */
    internal val _state: MutableStateFlow<UiState>
    val state: StateFlow<UiState>
    /**
     * The running destination check; refreshStopCheck cancels it before starting another, so an
     * older check cannot finish after a newer one begins.
     */
    var stopCheckJob: Job? = null
    var stationSearchJob: Job? = null
    var destinationSearchJob: Job? = null
    var trainSearchJob: Job? = null
    /**
     * Names the station, filter and day whose pages board holds; null makes the next merge start
     * from the fetched page alone.
     */
    var boardCacheKey: String? = null
    private var board: List<StationTrain> = emptyList()

    init {
        // A stored name that matches no FontSizeOption, or no stored name, falls back to NORMALE.
        val font = prefs.getString("font_size_option", null)
        // loadRecent uses prefs and gson, which are already set because property initializers and
        // init blocks run in declaration order.
        _state = MutableStateFlow(
            UiState(
                stationQuery = "",
                stationSuggestions = emptyList(),
                selectedStation = null,
                stationTrains = emptyList(),
                inStazioneLocations = emptyMap(),
                filter = StationListFilter.DEPARTURES,
                timeOverride = null,
                effectiveBoardDate = null,
                isLoading = false,
                trainQuery = "",
                trainSuggestions = emptyList(),
                trainDetail = null,
                showDetail = false,
                mode = "station",
                error = null,
                trainError = null,
                destinationQuery = "",
                destinationSuggestions = emptyList(),
                selectedDestination = null,
                isCheckingStops = false,
                stopMatchedTrains = null,
                connectionInfo = emptyMap(),
                destinationTimes = emptyMap(),
                stopVerificationUnavailable = false,
                isLoadingMore = false,
                noMoreTrainsToLoad = false,
                recentTrips = loadRecent(KEY_TRIPS, RecentTripsType),
                recentTrains = loadRecent(KEY_TRAINS, RecentTrainsType),
                currentTrainOriginCode = null,
                currentTrainNumber = null,
                currentTrainReferenceDay = 0L,
                isDarkTheme = prefs.getBoolean("dark_theme", false),
                fontSizeOption = FontSizeOption.entries.find { it.name == font } ?: FontSizeOption.NORMALE,
                showHelp = false,
                showAboutDialog = false,
            )
        )
        state = _state.asStateFlow()
    }

    /**
     * The station name fills the query field and the suggestion list closes; a trip is recorded
     * only when a destination is already chosen.
     */
    fun selectStation(s: StationSuggestion) {
        _state.update {
            it.copy(
                selectedStation = s,
                stationQuery = s.name,
                stationSuggestions = emptyList(),
            )
        }
        loadStationTrains()
        _state.value.selectedDestination?.let { recordRecentTrip(s, it) }
    }

    /**
     * Earlier matches, connections and times are cleared first so none from the previous
     * destination show while the new check runs.
     */
    fun selectDestination(s: StationSuggestion) {
        _state.update {
            it.copy(
                selectedDestination = s,
                destinationQuery = s.name,
                destinationSuggestions = emptyList(),
                stopMatchedTrains = null,
                connectionInfo = emptyMap(),
                destinationTimes = emptyMap(),
                stopVerificationUnavailable = false,
            )
        }
        // A check starts only when a board is loaded; with no trains there is nothing to verify.
        if (_state.value.stationTrains.isNotEmpty()) refreshStopCheck()
        _state.value.selectedStation?.let { recordRecentTrip(it, s) }
    }

    fun setFilter(f: StationListFilter) {
        _state.update { it.copy(filter = f) }
        // Without a selected station only the filter flag changes.
        if (_state.value.selectedStation != null) loadStationTrains()
    }

    /**
     * The bound references the time field and the font size menu call (StationSearchReference) hold
     * these bodies.
     */
    fun setTimeOverride(time: Date?) {
        StationSearchReference(0, this)(time)
    }

    fun setFontSizeOption(option: FontSizeOption) {
        StationSearchReference(2, this)(option)
    }

    fun loadStationTrains() {
        // The snapshot is taken before the update, so the loader gets the time override and filter
        // as they were at this call.
        val s = _state.value
        val station = s.selectedStation ?: return
        // A new board starts afresh, with paging enabled again.
        boardCacheKey = null
        _state.update {
            it.copy(
                isLoading = true,
                error = null,
                noMoreTrainsToLoad = false,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            LoadStationTrains(s.timeOverride, s.filter, station, this@TreniViewModel)()
        }
    }

    /** Merges a fetched page into the cached board of the same station, filter and day. */
    @Synchronized
    fun mergeBoard(
        fetched: List<StationTrain>, stationCode: String, filter: StationListFilter, referenceDate: Date,
    ): List<StationTrain> {
        // Pages of the same station, filter and Rome day share a key such as S1|DEPARTURES|<that
        // day's midnight>, since any time of the day maps to the same midnight.
        val key = "$stationCode|$filter|${romeMidnight(referenceDate.time)}"
        val union = LinkedHashMap<Pair<String, String>, StationTrain>()
        // The cached board counts only for the same key; another station, filter or day drops it
        // and the board becomes just this page.
        if (key == boardCacheKey) board.forEach { union[it.numeroTreno to it.codOrigine] = it }
        // Trains are keyed by number and origin code, and fetched ones go in after cached ones:
        // cached 123/S1 and 456/S2 plus fetched 123/S1 give two trains, with the fetched 123.
        fetched.forEach { union[it.numeroTreno to it.codOrigine] = it }
        boardCacheKey = key
        // Sorted by board time: departure time for departures, arrival time otherwise, unparsable
        // times last. The @Synchronized lock keeps concurrent merges from mixing board and
        // boardCacheKey.
        board = union.values.sortedWith(BoardTimeComparator(this, 0, filter))
        return board
    }

    /**
     * Reads the first two colon-separated fields: "07:45" gives 465, "7:5" gives 425 and
     * "07:45:30" gives 465; null, no colon, non-numbers, "24:00" or "12:60" give null.
     */
    fun minutesOfDay(hhmm: String?): Int? {
        val parts = hhmm?.trim()?.split(":") ?: return null
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }

    fun refreshStopCheck() {
        val s = _state.value
        val origin = s.selectedStation ?: return
        val dest = s.selectedDestination ?: return
        stopCheckJob?.cancel()
        _state.update { it.copy(isCheckingStops = true) }
        stopCheckJob = viewModelScope.launch(Dispatchers.IO) {
            // The check uses the board as it was at the call, and the current time when there is
            // no board date.
            val time = s.effectiveBoardDate ?: Date()
            RefreshStopCheck(
                model = this@TreniViewModel,
                trains = s.stationTrains,
                origin = origin,
                dest = dest,
                listFilter = s.filter,
                time = time,
            ).invoke()
        }
    }

    /** Checks the trains of a new page only and appends what matches, while the pair is unchanged. */
    fun appendStopCheck(newTrains: List<StationTrain>) {
        val s = _state.value
        val origin = s.selectedStation ?: return
        val dest = s.selectedDestination ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // No job is kept, so refreshStopCheck doesn't cancel this; the guard below drops its
            // result if station, destination or filter changed meanwhile.
            val r = verifyCandidates(newTrains, origin, dest, s.filter, s.effectiveBoardDate ?: Date())
            _state.update {
                if (it.selectedStation != origin || it.selectedDestination != dest || it.filter != s.filter) {
                    it
                } else {
                    // Matches are appended unsorted; a null list becomes just the new matches. The
                    // unavailable flag stays true only if both the earlier check and this page
                    // fetched nothing.
                    it.copy(
                        stopMatchedTrains = it.stopMatchedTrains.orEmpty() + r.matched,
                        connectionInfo = it.connectionInfo + r.connections,
                        destinationTimes = it.destinationTimes + r.destinationTimes,
                        stopVerificationUnavailable =
                            it.stopVerificationUnavailable && r.verificationUnavailable,
                    )
                }
            }
        }
    }

    /**
     * Keeps the board trains whose run also serves [dest]: after the origin for departures (time
     * there = its scheduled arrival), before it for arrivals (time = its scheduled departure). A
     * departure that misses it may still reach it with one change at one of its next stops.
     */
    suspend fun verifyCandidates(
        trains: List<*>,
        origin: StationSuggestion,
        dest: StationSuggestion,
        filter: StationListFilter,
        time: Date,
    ): StopCheckResult {
        // Fallback day for trains that don't carry their own departure day.
        val boardDay = romeMidnight(time.time)
        // One cache of runs for the whole call, shared with findConnection, so a train met twice
        // is fetched once; getOrPut treats a stored null as absent, so a failed lookup is tried
        // again.
        val runs = HashMap<String, TrainDetail?>()
        val boards = HashMap<String, List<StationTrain>>()
        val matched = mutableListOf<StationTrain>()
        val connections = mutableMapOf<String, TrainConnection>()
        val times = mutableMapOf<String, Long>()
        var fetched = 0
        val candidates = trains.filterIsInstance<StationTrain>()
        for (t in candidates) {
            val run = runOf(t, boardDay, runs) ?: continue
            fetched++
            val o = run.fermate.indexOfFirst { sameCode(it.id, origin.code) }
            val d = run.fermate.indexOfFirst { sameCode(it.id, dest.code) }
            if (o < 0) continue
            // For stops A, B, C, D with origin B (o = 1): destination D (d = 3) matches a
            // departure and stores D's scheduled arrival under the train number; destination A (d
            // = 0) matches an arrival and stores A's scheduled departure.
            if (filter == StationListFilter.DEPARTURES && d > o) {
                matched += t
                run.fermate[d].arrivoTeorico?.let { times[t.numeroTreno] = it }
            } else if (filter == StationListFilter.ARRIVALS && d in 0 until o) {
                matched += t
                run.fermate[d].partenzaTeorica?.let { times[t.numeroTreno] = it }
            } else if (filter == StationListFilter.DEPARTURES) {
                val c = findConnection(run.fermate.drop(o + 1), dest, t, runs, boards) ?: continue
                matched += t
                connections[t.numeroTreno] = c
            }
        }
        // Unavailable means there were candidates but no run could be fetched; an empty list gives
        // false.
        return StopCheckResult(matched, connections, times, candidates.isNotEmpty() && fetched == 0)
    }

    /** The earliest arrival at [dest] changing at one of the first next stops, within 3 hours. */
    private suspend fun findConnection(
        nextStops: List<ViaggiaTrenoApi.TrainStop>, dest: StationSuggestion, train: StationTrain,
        runs: HashMap<String, TrainDetail?>, boards: HashMap<String, List<StationTrain>>,
    ): TrainConnection? {
        var best: TrainConnection? = null
        // Only the first MAX_TRANSFER_STOPS stops after the origin are tried; a stop without a
        // scheduled arrival is skipped.
        for (stop in nextStops.take(MAX_TRANSFER_STOPS)) {
            val arrival = stop.arrivoTeorico ?: continue
            // Boards are cached per station and hour, fetched from the start of that hour.
            val departures = boards.getOrPut("${stop.id}|${arrival / HOUR}") {
                // A failed fetch is stored as an empty board, so that station and hour isn't asked
                // again during this call.
                guarded { ViaggiaTrenoApi.getDepartures(stop.id, Date(arrival / HOUR * HOUR)) } ?: emptyList()
            }.filter {
                val dep = it.orarioPartenza
                dep != null && dep >= arrival && dep <= arrival + 3 * HOUR &&
                    it.numeroTreno != train.numeroTreno
            }.sortedBy { it.orarioPartenza }.take(MAX_CONNECTING)
            for (c in departures) {
                // The connecting run is looked up for the Rome day of the transfer arrival.
                val stops = runOf(c, romeMidnight(arrival), runs)?.fermate ?: continue
                val at = stops.indexOfFirst { sameCode(it.id, stop.id) }
                val d = stops.indexOfFirst { sameCode(it.id, dest.code) }
                val final = stops.getOrNull(d)?.arrivoTeorico
                // The connecting train must serve the transfer stop, then the destination with a
                // scheduled arrival, and arrive strictly earlier than the best so far; on a tie
                // the first one found stays.
                if (at < 0 || d <= at || final == null || (best != null && final >= best.finalTime)) continue
                // orarioPartenza is non-null here because the filter kept only trains that have
                // one.
                best = TrainConnection(
                    transferStationName = stop.stazione,
                    transferArrivalTime = arrival,
                    transferDepartureTime = c.orarioPartenza!!,
                    connectingCategory = c.categoriaDescrizione ?: "",
                    connectingNumber = c.numeroTreno,
                    finalTime = final,
                )
            }
        }
        return best
    }

    private suspend fun runOf(
        t: StationTrain,
        boardDay: Long,
        cache: HashMap<String, TrainDetail?>,
    ): TrainDetail? {
        // A non-numeric train number gives no run.
        val number = t.numeroTreno.toIntOrNull() ?: return null
        // The train's own departure day wins over the board day, so a train that began the day
        // before is looked up under its start day.
        val day = t.dataPartenzaTreno ?: boardDay
        return cache.getOrPut("$number|${t.codOrigine}|$day") {
            guarded { ViaggiaTrenoApi.getTrainDetail(number, day, t.codOrigine) }
        }
    }

    /** Runs [block], giving null on a failure; cancellation still propagates. */
    private suspend fun <T> guarded(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures are only logged as warnings; callers read null as no data.
        Log.w("CyroNor", "Lookup failed", e)
        null
    }

    /**
     * Codes match ignoring surrounding spaces and case; a null on either side never matches.
     */
    private fun sameCode(a: String?, b: String?) =
        a != null && b != null && a.trim().equals(b.trim(), ignoreCase = true)

    /** The last-seen station of each in-station train, keyed by train number. */
    suspend fun fetchInStazioneLocations(trains: List<StationTrain>): Map<String, String> {
        // Runs are looked up for the board's day, or today when there is no board date.
        val boardDay = romeMidnight((_state.value.effectiveBoardDate ?: Date()).time)
        val runs = HashMap<String, TrainDetail?>()
        // Only trains flagged inStazione are looked up; one without a run or a last-seen station
        // is left out, and for a repeated number the last one wins.
        return trains.filter { it.inStazione }.mapNotNull { t ->
            runOf(t, boardDay, runs)?.stazioneUltimoRilevamento?.let { t.numeroTreno to it }
        }.toMap()
    }

    fun selectTrain(s: TrainSuggestion) {
        _state.update { it.copy(isLoading = true, trainError = null) }
        viewModelScope.launch(Dispatchers.IO) { SelectTrain(s, this@TreniViewModel).invoke() }
    }

    fun showTrainDetail(
        originCode: String,
        trainNumber: Int,
        referenceDay: Long,
        suggestion: TrainSuggestion?,
    ) {
        _state.update { it.copy(isLoading = true) }
        // The suggestion enters the recents before loading, so it is recorded even if the detail
        // then fails.
        suggestion?.let { recordRecentTrain(it) }
        viewModelScope.launch(Dispatchers.IO) {
            LoadTrainDetail(originCode, trainNumber, referenceDay, this@TreniViewModel)()
        }
    }

    /**
     * Runs in the caller's coroutine. A thrown search sets the general error, a null result sets
     * trainError with the number, and only a found train is recorded and shown.
     */
    suspend fun showItaloTrainDetail(number: String, suggestion: TrainSuggestion) {
        _state.update { it.copy(isLoading = true) }
        val train = try {
            ItaloApi.searchTrain(number)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("CyroNor", "Error loading Italo train detail", e)
            _state.update {
                it.copy(
                    isLoading = false,
                    error = UiMessage(R.string.error_loading),
                )
            }
            return
        }
        if (train == null) {
            _state.update {
                it.copy(
                    isLoading = false,
                    trainError = UiMessage(R.string.error_train_not_found, listOf(number)),
                )
            }
            return
        }
        recordRecentTrain(suggestion)
        // The current fields let refreshTrainDetail reload it, with the ITALO origin sending that
        // refresh to the Italo lookup; a non-numeric number leaves currentTrainNumber null and
        // refresh then does nothing.
        _state.update {
            it.copy(
                isLoading = false,
                trainDetail = ItaloApi.toTrainDetail(train),
                showDetail = true,
                currentTrainOriginCode = "ITALO",
                currentTrainNumber = number.trim().toIntOrNull(),
                currentTrainReferenceDay = suggestion.resolvedReferenceDay(),
            )
        }
    }

    fun refreshTrainDetail() {
        val s = _state.value
        // Nothing to refresh until a train detail has set both number and origin.
        val number = s.currentTrainNumber ?: return
        val origin = s.currentTrainOriginCode ?: return
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch(Dispatchers.IO) {
            RefreshTrainDetail(
                trainNumber = number,
                referenceDay = s.currentTrainReferenceDay,
                model = this@TreniViewModel,
                originCode = origin,
            ).invoke()
        }
    }

    fun recordRecentTrip(origin: StationSuggestion, destination: StationSuggestion) {
        val trip = RecentTrip(origin, destination)
        // Newest first, an equal trip moves to the front instead of repeating, and at most
        // MAX_RECENTS stay: [X, Y, Z, W, V] plus Y gives [Y, X, Z, W, V], plus a new U gives [U,
        // X, Y, Z, W].
        val trips = (listOf(trip) + _state.value.recentTrips.filter { it != trip }).take(MAX_RECENTS)
        _state.update { it.copy(recentTrips = trips) }
        // apply writes in the background; the state already holds the new list.
        prefs.edit().putString(KEY_TRIPS, gson.toJson(trips)).apply()
    }

    private fun recordRecentTrain(s: TrainSuggestion) {
        // Sameness is number plus origin code only, so a suggestion with other text for the same
        // train replaces the stored one.
        val others = _state.value.recentTrains.filter {
            it.number != s.number || it.originCode != s.originCode
        }
        val trains = (listOf(s) + others).take(MAX_RECENTS)
        _state.update { it.copy(recentTrains = trains) }
        prefs.edit().putString(KEY_TRAINS, gson.toJson(trains)).apply()
    }

    private fun <T> loadRecent(key: String, type: TypeToken<List<T>>): List<T> = try {
        // A missing key gives an empty list; type.type carries the element type into Gson.
        // Unreadable JSON is logged and also gives an empty list.
        prefs.getString(key, null)?.let { gson.fromJson<List<T>>(it, type.type) }.orEmpty()
    } catch (e: Exception) {
        Log.w("CyroNor", "Unreadable $key", e)
        emptyList()
    }

    private companion object {
        const val KEY_TRIPS = "recent_trips"
        const val KEY_TRAINS = "recent_trains"
        const val MAX_RECENTS = 5
        const val MAX_TRANSFER_STOPS = 6
        const val MAX_CONNECTING = 4
        /**
         * One hour in milliseconds.
         */
        const val HOUR = 3_600_000L
    }
}
