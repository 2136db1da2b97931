package it.cyronor

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import it.cyronor.api.ROME
import it.cyronor.viewmodel.TreniViewModel
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.Collections
import java.util.Date
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A view model as at a first start, or as after a restart (the saved preferences kept). */
fun newViewModel(restart: Boolean = false): TreniViewModel {
    val app = RuntimeEnvironment.getApplication()
    if (!restart) app.getSharedPreferences("cyronor", 0).edit().clear().commit()
    return TreniViewModel(app)
}

/** Today at [hour]:[minute] in Europe/Rome, shifted by [days]. */
fun romeTime(hour: Int, minute: Int, days: Int = 0): Date = Calendar.getInstance(ROME).run {
    add(Calendar.DAY_OF_MONTH, days)
    set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    time
}

/** A board answer: trains 100, 101, ... from S9, leaving at [times]. */
fun boardJson(vararg times: String) = times.withIndex().joinToString(",", "[", "]") { (i, t) ->
    """{"numeroTreno":${100 + i},"codOrigine":"S9","categoriaDescrizione":"REG","destinazione":"ALTROVE","compOrarioPartenza":"$t","codiceCliente":2}"""
}

/** Polls [value] (running the main looper between tries) until it is non-null and not false. */
fun <T> await(what: String = "condition", seconds: Int = 20, value: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val v = value()
        if (v != null && v != false) return v
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(50)
    }
}

/**
 * A scripted service for the error paths the stand-in never takes: answers each path by the first
 * rule whose prefix it starts with (else 404), records every request, and points both clients at
 * itself while in use.
 */
class FakeService(private val rules: List<Pair<String, (String) -> String?>>) : AutoCloseable {
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val saved = PROPS.map { System.getProperty(it) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            requests += path
            val body = rules.firstOrNull { path.contains(it.first) }?.second?.invoke(path)?.toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }

    init {
        PROPS.forEach { System.setProperty(it, "http://127.0.0.1:${server.address.port}") }
    }

    override fun close() {
        server.stop(0)
        PROPS.zip(saved).forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    private companion object {
        val PROPS = listOf("cyronor.viaggiatreno.url", "cyronor.italo.url")
    }
}
