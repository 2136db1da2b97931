/*
 * Holds the HTTP, JSON and Rome-time helpers that both train clients use, plus the client for the
 * ViaggiaTreno REST service. Each request function switches to the IO dispatcher and builds its
 * URL from base(), a method name and pathSegment-encoded arguments. It fetches the URL with
 * httpGet, then either splits the plain-text answer into lines or maps Gson objects into the app's
 * data classes. Boards take a Rome-time JavaScript-style date, and a train run takes an origin
 * code, a number and its day's midnight in epoch ms. Network and JSON failures reach callers as
 * IOException.
 */
package it.cyronor.api

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The zone used by romeMidnight, the board date format and the calendars of the UI helpers, so
 * times read the same whatever the device zone is.
 */
internal val ROME: TimeZone = TimeZone.getTimeZone("Europe/Rome")

internal val gson = Gson()

/** Midnight in Europe/Rome of the day holding [millis]. */
internal fun romeMidnight(millis: Long): Long {
    // Fields are cleared on a Rome calendar instead of cutting the millis modulo one day, because
    // Rome's midnight is not at a UTC day boundary; any time of day maps to 00:00:00.000 of that
    // Rome date.
    val c = Calendar.getInstance(ROME)
    c.timeInMillis = millis
    c.set(Calendar.HOUR_OF_DAY, 0)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MILLISECOND, 0)
    return c.timeInMillis
}

/** One URL path segment, percent-encoded (spaces as %20, '+' as %2B). */
internal fun pathSegment(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/** Blocking GET; the body as text ("" for 204). Throws IOException on a non-2xx answer. */
internal fun httpGet(url: String): String {
    // disconnect runs in finally on every path, thrown errors included; the timeouts are 10 s to
    // connect and 20 s per read.
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 10_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json, text/plain, */*")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) CyroNor")
        val code = conn.responseCode
        // Any status outside 200..299 throws before the body is read. A 204 gives "", which each
        // caller treats as a blank body.
        if (code !in 200..299) throw IOException("HTTP $code from $url")
        if (code == 204) return ""
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } finally {
        conn.disconnect()
    }
}

/**
 * JsonParseException (Gson's syntax error included) is rethrown as IOException, so callers handle
 * one exception type; a JSON "null" body comes back as null.
 */
internal fun <T> parseJson(body: String, type: Class<T>): T? = try {
    gson.fromJson(body, type)
} catch (e: JsonParseException) {
    throw IOException("Bad JSON answer", e)
}

/** Client of the public ViaggiaTreno REST service: stations, boards, train numbers and runs. */
object ViaggiaTrenoApi {
    private const val DEFAULT_URL = "https://www.viaggiatreno.it"
    private const val PATH = "/infomobilita/resteasy/viaggiatreno/"

    /**
     * The property cyronor.viaggiatreno.url overrides the host. PATH ends with '/', so method
     * names are appended directly.
     */
    private fun base(): String =
        (System.getProperty("cyronor.viaggiatreno.url") ?: DEFAULT_URL).trimEnd('/') + PATH

    data class StationSuggestion(val name: String, val code: String)

    data class StationTrain(
        val numeroTreno: String,
        val codOrigine: String,
        val categoriaDescrizione: String?,
        val origine: String?,
        val destinazione: String?,
        val compOrarioPartenza: String?,
        val compOrarioArrivo: String?,
        val compOrarioPartenzaZeroEffettivo: String?,
        val compOrarioArrivoZeroEffettivo: String?,
        val codiceCliente: Int,
        val inStazione: Boolean,
        val binarioProgrammatoPartenzaDescrizione: String?,
        val binarioEffettivoPartenzaDescrizione: String?,
        val binarioProgrammatoArrivoDescrizione: String?,
        val binarioEffettivoArrivoDescrizione: String?,
        val ritardo: Int,
        val provvedimento: Int,
        val orarioPartenza: Long?,
        val dataPartenzaTreno: Long?,
    )

    data class TrainSuggestion(
        val number: String,
        val originCode: String,
        val label: String,
        val day: Long? = null,
    ) {
        /**
         * The older search lines carry no date, so the reference day falls back to today's Rome
         * midnight at the time of the call.
         */
        fun resolvedReferenceDay(): Long = day ?: romeMidnight(System.currentTimeMillis())
    }

    data class TrainStop(
        val stazione: String,
        val id: String,
        val arrivoTeorico: Long?,
        val partenzaTeorica: Long?,
        val arrivoReale: Long?,
        val partenzaReale: Long?,
        val binario: String?,
    )

    data class TrainDetail(
        val numeroTreno: String,
        val categoria: String?,
        val origine: String?,
        val destinazione: String?,
        val fermate: List<TrainStop>,
        val ritardo: Int,
        val stazioneUltimoRilevamento: String?,
        val oraUltimoRilevamento: Long?,
    )

    // andamentoTreno as the service sends it.
    private class RunJson(
        val numeroTreno: String?,
        val categoria: String?,
        val compNumeroTreno: String?,
        val origine: String?,
        val destinazione: String?,
        val ritardo: Int?,
        val stazioneUltimoRilevamento: String?,
        val oraUltimoRilevamento: Long?,
        val fermate: List<StopJson>?,
    )

    /**
     * The scheduled times use snake_case keys in the answer, hence the SerializedName on those two
     * fields only.
     */
    private class StopJson(
        val stazione: String?,
        val id: String?,
        @SerializedName("arrivo_teorico") val arrivoTeorico: Long?,
        @SerializedName("partenza_teorica") val partenzaTeorica: Long?,
        val arrivoReale: Long?,
        val partenzaReale: Long?,
        val binarioEffettivoPartenzaDescrizione: String?,
        val binarioProgrammatoPartenzaDescrizione: String?,
        val binarioEffettivoArrivoDescrizione: String?,
        val binarioProgrammatoArrivoDescrizione: String?,
        val actualFermataType: Int?,
    )

    /** Stations whose name starts with [name] (any case), as "NAME|CODE" lines. */
    suspend fun autocompleteStation(name: String): List<StationSuggestion> = withContext(Dispatchers.IO) {
        // A blank name returns an empty list without any request.
        val q = name.trim()
        if (q.isEmpty()) return@withContext emptyList()
        // Each line is split on '|'. A line without a non-blank name and code is dropped, and any
        // further fields are ignored; for example " A B|X1|z " gives ("A B", "X1").
        httpGet(base() + "autocompletaStazione/" + pathSegment(q)).lineSequence()
            .mapNotNull { line ->
                val parts = line.trim().split('|')
                if (parts.size >= 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                    StationSuggestion(parts[0].trim(), parts[1].trim())
                } else null
            }
            .toList()
    }

    suspend fun getDepartures(stationCode: String, time: Date?): List<StationTrain> =
        board("partenze", stationCode, time)

    suspend fun getArrivals(stationCode: String, time: Date?): List<StationTrain> =
        board("arrivi", stationCode, time)

    private suspend fun board(kind: String, stationCode: String, time: Date?): List<StationTrain> =
        withContext(Dispatchers.IO) {
            // The service takes a JavaScript Date string, e.g. "Tue Dec 17 2024 10:30:00 GMT+0100".
            val format = SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.US)
            // With the Rome zone, the 'Z' part prints Rome's offset for that date: +0100 in
            // winter, +0200 in summer.
            format.timeZone = ROME
            val date = format.format(time ?: Date())
            // The date holds spaces and '+', which pathSegment turns into %20 and %2B.
            val body = httpGet(base() + kind + "/" + pathSegment(stationCode) + "/" + pathSegment(date))
            if (body.isBlank()) return@withContext emptyList()
            // The body is an array of trains; a JSON null gives an empty board.
            val trains = parseJson(body, Array<StationTrain>::class.java) ?: return@withContext emptyList()
            // Some categories come with a leading space (" FR").
            trains.map { it.copy(categoriaDescrizione = it.categoriaDescrizione?.trim()?.ifEmpty { null }) }
        }

    /**
     * Runs of train [query] as "N - ORIGIN - dd/MM/yy|N-CODE-millis" lines (older form:
     * "N - ORIGIN|N-CODE").
     */
    suspend fun searchTrain(query: String): List<TrainSuggestion> = withContext(Dispatchers.IO) {
        val q = query.trim()
        if (q.isEmpty()) return@withContext emptyList()
        httpGet(base() + "cercaNumeroTrenoTrenoAutocomplete/" + pathSegment(q)).lineSequence()
            .mapNotNull { line ->
                val bar = line.indexOf('|')
                if (bar < 0) return@mapNotNull null
                // Only the part after the first '|' is the key, split on '-'. For example "9 - X -
                // 01/01/25|9-S1-1000" gives number "9", origin "S1", label "9 - X - 01/01/25" and
                // day 1000. A missing or non-numeric third part leaves day null.
                val key = line.substring(bar + 1).trim().split('-')
                if (key.size < 2 || key[0].isBlank() || key[1].isBlank()) return@mapNotNull null
                TrainSuggestion(
                    number = key[0],
                    originCode = key[1],
                    label = line.substring(0, bar).trim(),
                    day = key.getOrNull(2)?.toLongOrNull(),
                )
            }
            .toList()
    }

    /** The run of [trainNumber] from [originCode] on [day] (epoch ms of its midnight), with its stops. */
    suspend fun getTrainDetail(trainNumber: Int, day: Long, originCode: String): TrainDetail =
        withContext(Dispatchers.IO) {
            // The origin code is percent-encoded, while the number and the day go in as plain
            // decimals.
            val body = httpGet(
                base() + "andamentoTreno/" + pathSegment(originCode) + "/" + trainNumber + "/" + day,
            )
            // Unlike the list calls, a blank answer here is an error, since the caller expects a
            // run.
            if (body.isBlank()) throw IOException("No run of train $trainNumber from $originCode")
            val run = parseJson(body, RunJson::class.java)
                ?: throw IOException("No run of train $trainNumber")
            // An absent stop list gives a detail with no stops. When the filter below would drop
            // every stop, ifEmpty keeps them all instead.
            val all = run.fermate.orEmpty()
            // Stops cancelled on a partly cancelled run (actualFermataType 3) are left out.
            val served = all.filter { it.actualFermataType != 3 }.ifEmpty { all }
            // The number falls back to the one asked for. The category falls back to the first
            // word of compNumeroTreno, so "REG 1234" gives "REG". The platform is the first
            // non-blank of actual departure, scheduled departure, actual arrival and scheduled
            // arrival. A last-seen station of "--" or blank becomes null, and a missing delay
            // becomes 0.
            TrainDetail(
                numeroTreno = run.numeroTreno ?: trainNumber.toString(),
                categoria = run.categoria?.trim()?.ifEmpty { null }
                    ?: run.compNumeroTreno?.trim()?.substringBefore(' ')?.ifEmpty { null },
                origine = run.origine,
                destinazione = run.destinazione,
                fermate = served.map { s ->
                    TrainStop(
                        stazione = s.stazione ?: "",
                        id = s.id ?: "",
                        arrivoTeorico = s.arrivoTeorico,
                        partenzaTeorica = s.partenzaTeorica,
                        arrivoReale = s.arrivoReale,
                        partenzaReale = s.partenzaReale,
                        binario = listOf(
                            s.binarioEffettivoPartenzaDescrizione, s.binarioProgrammatoPartenzaDescrizione,
                            s.binarioEffettivoArrivoDescrizione, s.binarioProgrammatoArrivoDescrizione,
                        ).firstOrNull { !it.isNullOrBlank() }?.trim(),
                    )
                },
                ritardo = run.ritardo ?: 0,
                stazioneUltimoRilevamento = run.stazioneUltimoRilevamento
                    ?.takeIf { it.isNotBlank() && it != "--" },
                oraUltimoRilevamento = run.oraUltimoRilevamento,
            )
        }
}
