/*
 * Fetches one Italo train's schedule by number and converts it into the ViaggiaTreno TrainDetail
 * shape the rest of the app shows. searchTrain calls the shared httpGet and parseJson helpers on
 * the IO dispatcher and unwraps the Answer envelope. toTrainDetail merges the departure, stopped
 * and upcoming station lists in travel order and turns their "HH:mm" strings into epoch
 * milliseconds on today's Rome midnight. It keeps actual times only for stations already stopped
 * at, and only when they are not later than now.
 */
package it.cyronor.api

import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar

/** Client of the public Italo train-status service (a train's schedule by number). */
object ItaloApi {
    private const val DEFAULT_URL = "https://italoinviaggio.italotreno.com"
    private const val PATH = "/api/RicercaTrenoService"

    /**
     * The system property cyronor.italo.url, when set, replaces the default host; trailing slashes
     * are stripped so the join with PATH has exactly one slash.
     */
    private fun base(): String = (System.getProperty("cyronor.italo.url") ?: DEFAULT_URL).trimEnd('/') + PATH

    /** The "TrainSchedule" of the answer; times are "HH:mm" of today. */
    class ItaloTrain(
        @SerializedName("TrainNumber") val trainNumber: String,
        @SerializedName("DepartureStationDescription") val departureStationDescription: String,
        @SerializedName("ArrivalStationDescription") val arrivalStationDescription: String,
        @SerializedName("Distruption") val disruption: Disruption?,
        @SerializedName("StazionePartenza") val departureStation: Station?,
        /** Stations where the train has already stopped. */
        @SerializedName("StazioniFerme") val stoppedStations: List<Station>?,
        /** Stations still to come. */
        @SerializedName("StazioniNonFerme") val nextStations: List<Station>?,
    )

    class Disruption(@SerializedName("DelayAmount") val delayAmount: Int?)

    class Station(
        @SerializedName("LocationCode") val locationCode: String?,
        @SerializedName("LocationDescription") val locationDescription: String?,
        @SerializedName("RfiLocationCode") val rfiLocationCode: String?,
        @SerializedName("EstimatedArrivalTime") val estimatedArrivalTime: String?,
        @SerializedName("EstimatedDepartureTime") val estimatedDepartureTime: String?,
        @SerializedName("ActualArrivalTime") val actualArrivalTime: String?,
        @SerializedName("ActualDepartureTime") val actualDepartureTime: String?,
        @SerializedName("ActualArrivalPlatform") val platform: String?,
    )

    private class Answer(
        @SerializedName("IsEmpty") val isEmpty: Boolean?,
        @SerializedName("TrainSchedule") val trainSchedule: ItaloTrain?,
    )

    /**
     * Returns null for a blank number, a blank body (a 204 included), a JSON null or an answer
     * flagged IsEmpty; HTTP failures and malformed JSON come out of httpGet and parseJson as
     * IOException.
     */
    suspend fun searchTrain(number: String): ItaloTrain? = withContext(Dispatchers.IO) {
        val n = number.trim()
        if (n.isEmpty()) return@withContext null
        val body = httpGet(base() + "?TrainNumber=" + pathSegment(n))
        if (body.isBlank()) return@withContext null
        val answer = parseJson(body, Answer::class.java) ?: return@withContext null
        // An absent IsEmpty counts as not empty, so the schedule itself, possibly null, is
        // returned.
        if (answer.isEmpty == true) null else answer.trainSchedule
    }

    /** The Italo schedule as a run of today in Europe/Rome, with origin code "ITALO". */
    fun toTrainDetail(t: ItaloTrain): ViaggiaTrenoApi.TrainDetail {
        // The one clock reading both fixes today's midnight and is the cutoff that keeps actual
        // times which lie in the future out of the result.
        val now = System.currentTimeMillis()
        val midnight = romeMidnight(now)
        val delay = t.disruption?.delayAmount ?: 0
        val stopped = t.stoppedStations.orEmpty()
        val stoppedKeys = stopped.map { key(it) }.toSet()
        // Concatenation keeps travel order (origin, stopped, still to come); distinctBy keeps the
        // first occurrence, so a departure station repeated in StazioniFerme appears once.
        val stations = (listOfNotNull(t.departureStation) + stopped + t.nextStations.orEmpty())
            .distinctBy { key(it) }
        // Times only say "HH:mm": one earlier than the time before it is on the next day.
        var last = Long.MIN_VALUE
        fun time(hhmm: String?): Long? {
            var ms = atTime(midnight, hhmm) ?: return null
            // Example: a stop at 23:50 and then a stop at 00:10. The second time parses to today's
            // 00:10, which is below last, so one day is added and it lands 20 minutes later.
            // Because last is shared, the calls must run in stop order, arrival before departure.
            while (ms < last) ms += 86_400_000L
            last = ms
            return ms
        }
        fun real(ms: Long?): Long? = ms?.takeIf { it <= now }

        var lastSeen: String? = null
        var lastSeenAt: Long? = null
        val stops = stations.mapIndexed { i, s ->
            val arrival = if (i == 0) null else time(s.estimatedArrivalTime)
            val departure = if (i == stations.lastIndex) null else time(s.estimatedDepartureTime)
            val passed = key(s) in stoppedKeys
            val realArrival = if (passed && arrival != null) {
                // The actual time is first parsed on today and then moved by sameDay to the day of
                // the scheduled time it belongs to.
                real(atTime(midnight, s.actualArrivalTime)?.let { sameDay(it, arrival) })
            } else null
            val realDeparture = if (passed && departure != null) {
                real(atTime(midnight, s.actualDepartureTime)?.let { sameDay(it, departure) })
            } else null
            // After the loop, lastSeen is the last station in order that has any real time, and
            // its time prefers departure over arrival.
            if (realArrival != null || realDeparture != null) {
                lastSeen = s.locationDescription
                lastSeenAt = realDeparture ?: realArrival
            }
            ViaggiaTrenoApi.TrainStop(
                stazione = s.locationDescription ?: "",
                id = s.rfiLocationCode?.takeIf { it.isNotBlank() } ?: s.locationCode ?: "",
                arrivoTeorico = arrival,
                partenzaTeorica = departure,
                arrivoReale = realArrival,
                partenzaReale = realDeparture,
                binario = s.platform?.trim()?.ifEmpty { null },
            )
        }
        return ViaggiaTrenoApi.TrainDetail(
            numeroTreno = t.trainNumber,
            categoria = "ITALO",
            origine = t.departureStationDescription,
            destinazione = t.arrivalStationDescription,
            fermate = stops,
            ritardo = delay,
            stazioneUltimoRilevamento = lastSeen,
            oraUltimoRilevamento = lastSeenAt,
        )
    }

    /**
     * Falls back from location code to RFI code to description; stations with all three null share
     * the key "" and collapse into one.
     */
    private fun key(s: Station): String = s.locationCode ?: s.rfiLocationCode ?: s.locationDescription ?: ""

    /** [hhmm] ("HH:mm") on the day starting at [midnight], or null when blank or malformed. */
    private fun atTime(midnight: Long, hhmm: String?): Long? {
        val parts = hhmm?.trim()?.split(':') ?: return null
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val m = parts.getOrNull(1)?.take(2)?.toIntOrNull() ?: return null
        // Setting HOUR_OF_DAY on a Rome calendar, rather than adding hours to midnight, keeps the
        // wall-clock time right on days when Rome changes its clock.
        val c = Calendar.getInstance(ROME)
        c.timeInMillis = midnight
        c.set(Calendar.HOUR_OF_DAY, h)
        c.set(Calendar.MINUTE, m)
        return c.timeInMillis
    }

    /** An actual time moved onto the day of its scheduled time (a delay may cross midnight). */
    private fun sameDay(actual: Long, scheduled: Long): Long {
        var a = actual
        // The actual time is shifted by whole days until it lies within 12 hours of the scheduled
        // one. Example: scheduled 23:50, actual "00:15" parsed today is 23h35m earlier, so one day
        // is added and the stop reads 25 minutes late.
        while (a < scheduled - 12 * 3_600_000L) a += 86_400_000L
        while (a > scheduled + 12 * 3_600_000L) a -= 86_400_000L
        return a
    }
}
