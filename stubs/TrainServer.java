// Stand-in for two public services, for tests and local runs: the ViaggiaTreno REST service
// (/infomobilita/resteasy/viaggiatreno/...) and the Italo train-status service
// (/api/RicercaTrenoService). It answers only the endpoints the app calls, with only the fields its
// clients read, computing every answer from the request, the clock (Europe/Rome) and a data file of
// stations and daily trains.
//
//   java stubs/TrainServer.java [port] [datafile]      (defaults: 8765, stubs/data.txt)
//
// GET /infomobilita/resteasy/viaggiatreno/autocompletaStazione/{prefix}      text: NAME|CODE lines
// GET /infomobilita/resteasy/viaggiatreno/partenze/{code}/{date}             JSON array
// GET /infomobilita/resteasy/viaggiatreno/arrivi/{code}/{date}               JSON array
// GET /infomobilita/resteasy/viaggiatreno/cercaNumeroTrenoTrenoAutocomplete/{number}
//                                        text: "N - ORIGIN - dd/MM/yy|N-CODE-midnightMillis" lines
// GET /infomobilita/resteasy/viaggiatreno/andamentoTreno/{originCode}/{number}/{dayMillis}  JSON
// GET /api/RicercaTrenoService?TrainNumber={number}                          JSON
// {date} is a JavaScript Date string such as "Tue Dec 17 2024 10:30:00 GMT+0100" (URL-encoded);
// a board holds the first BOARD_SIZE trains of the WINDOW_MINUTES from it that have not gone yet (a
// late train goes at its expected time), so a past time can give an empty board. Anything else: 400 or 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads stations and trains from the data file into the static stations map and trains list, which
 * every handler reads, so load must finish before the server starts. Along each train, stop
 * minutes are pushed forward by whole days until they never decrease, so a run may pass midnight.
 * Each request goes through serve, which allows only GET and turns an HttpError into its status
 * and any other runtime exception into 500. serve then writes the body built by text or writeJson.
 * The delay reported in a board, run or Italo answer stays 0 until that day's run has left its
 * first stop.
 */
public class TrainServer {
    static final ZoneId ROME = ZoneId.of("Europe/Rome");
    static final int WINDOW_MINUTES = 720;
    static final int BOARD_SIZE = 10;
    static final String VT = "/infomobilita/resteasy/viaggiatreno/";
    static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");

    record Station(String code, String italoCode, String name) {}

    static final class Stop {
        String code;
        Integer arr, dep;            // minutes after the run day's midnight (may pass 24:00)
        String platform, actualPlatform;
        boolean suppressed;
    }

    static final class Train {
        int number, client, delay;
        String category;
        boolean cancelled, italo;
        final List<Stop> stops = new ArrayList<>();

        Stop first() { return stops.get(0); }
        Stop last() { return stops.get(stops.size() - 1); }
        boolean partial() { return stops.stream().anyMatch(s -> s.suppressed); }
        int provvedimento() { return cancelled ? 1 : partial() ? 2 : 0; }
    }

    static final Map<String, Station> stations = new LinkedHashMap<>();
    static final List<Train> trains = new ArrayList<>();

    static class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Path.of(args.length > 1 ? args[1]
                : Files.exists(Path.of("stubs/data.txt")) ? "stubs/data.txt" : "data.txt");
        load(Files.readAllLines(data, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(VT, TrainServer::handleViaggiaTreno);
        server.createContext("/api/RicercaTrenoService", TrainServer::handleItalo);
        server.start();
        System.out.println("TrainServer on http://127.0.0.1:" + port + " with " + stations.size()
                + " stations and " + trains.size() + " trains from " + data);
    }

    // ---- data file

    static void load(List<String> lines) {
        Train current = null;
        int lastMinute = 0;
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            if (f[0].equals("station")) {
                stations.put(
                        f[1],
                        new Station(f[1], f[2], String.join(" ", List.of(f).subList(3, f.length)))
                );
            } else if (f[0].equals("train")) {
                current = new Train();
                current.number = Integer.parseInt(f[1]);
                current.category = f[2];
                current.client = Integer.parseInt(f[3]);
                current.delay = Integer.parseInt(f[4]);
                current.cancelled = line.endsWith(" cancelled");
                current.italo = line.endsWith(" italo");
                trains.add(current);
                lastMinute = 0;
            } else {
                if (current == null || !stations.containsKey(f[0]) || f.length < 4) {
                    throw new IllegalArgumentException("bad data line: " + raw);
                }
                Stop s = new Stop();
                s.code = f[0];
                s.arr = f[1].equals("-") ? null : minutes(f[1]);
                s.dep = f[2].equals("-") ? null : minutes(f[2]);
                if (s.arr != null) {
                    while (s.arr < lastMinute) s.arr += 1440;
                    lastMinute = s.arr;
                }
                if (s.dep != null) {
                    while (s.dep < lastMinute) s.dep += 1440;
                    lastMinute = s.dep;
                }
                String[] p = f[3].split(">");
                s.platform = p[0];
                s.actualPlatform = p.length > 1 ? p[1] : p[0];
                s.suppressed = f.length > 4 && f[4].equals("soppressa");
                current.stops.add(s);
            }
        }
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    // ---- time helpers

    static long at(LocalDate day, int minutes) {
        return day.atStartOfDay().plusMinutes(minutes).atZone(ROME).toInstant().toEpochMilli();
    }

    static String hhmm(long ms) { return HHMM.format(Instant.ofEpochMilli(ms).atZone(ROME)); }

    static LocalDate dayOf(long ms) { return Instant.ofEpochMilli(ms).atZone(ROME).toLocalDate(); }

    static final Pattern JS_DATE = Pattern.compile(
            "(?:[A-Za-z]{3},?\\s+)?([A-Za-z]{3})\\s+(\\d{1,2}),?\\s+(\\d{4})"
                    + "\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?"
                    + "(?:\\s*(?:GMT|UTC)\\s*([+-])(\\d{2}):?(\\d{2}))?.*");
    static final List<String> MONTHS = List.of("jan", "feb", "mar", "apr", "may", "jun",
            "jul", "aug", "sep", "oct", "nov", "dec");

    /** A JavaScript Date string ("Tue Dec 17 2024 10:30:00 GMT+0100"); without an offset it is Rome time. */
    static long parseJsDate(String s) {
        Matcher m = JS_DATE.matcher(s.strip());
        if (!m.matches()) throw new HttpError(400, "bad date: " + s);
        int month = MONTHS.indexOf(m.group(1).toLowerCase(Locale.ROOT)) + 1;
        if (month == 0) throw new HttpError(400, "bad month: " + s);
        LocalDateTime local = LocalDateTime.of(
                Integer.parseInt(m.group(3)),
                month,
                Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6))
        );
        if (m.group(7) == null) return local.atZone(ROME).toInstant().toEpochMilli();
        int sign = m.group(7).equals("-") ? -1 : 1;
        ZoneOffset offset = ZoneOffset.ofHoursMinutes(
                sign * Integer.parseInt(m.group(8)),
                sign * Integer.parseInt(m.group(9))
        );
        return local.atOffset(offset).toInstant().toEpochMilli();
    }

    // ---- a train's run on one day

    static boolean started(Train t, LocalDate day, long now) {
        return !t.cancelled && now >= at(day, t.first().dep);
    }

    static Long realArrival(Train t, LocalDate day, Stop s, long now) {
        if (t.cancelled || s.suppressed || s.arr == null) return null;
        long ms = at(day, s.arr + t.delay);
        return ms <= now ? ms : null;
    }

    static Long realDeparture(Train t, LocalDate day, Stop s, long now) {
        if (t.cancelled || s.suppressed || s.dep == null) return null;
        // A partly cancelled run ends at its last served stop.
        if (t.stops.subList(t.stops.indexOf(s) + 1, t.stops.size()).stream().allMatch(x -> x.suppressed)) {
            return null;
        }
        long ms = at(day, s.dep + t.delay);
        return ms <= now ? ms : null;
    }

    static String name(String code) { return stations.get(code).name(); }

    // ---- ViaggiaTreno

    static void handleViaggiaTreno(HttpExchange ex) throws IOException {
        serve(ex, () -> {
            String rest = ex.getRequestURI().getRawPath().substring(VT.length());
            List<String> p = new ArrayList<>();
            for (String seg : rest.split("/", -1)) {
                p.add(URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            long now = System.currentTimeMillis();
            switch (p.get(0)) {
                case "autocompletaStazione":
                    need(p, 2);
                    return text(autocomplete(p.get(1)));
                case "partenze":
                case "arrivi":
                    need(p, 3);
                    return json(board(p.get(1), parseJsDate(p.get(2)), p.get(0).equals("partenze"), now));
                case "cercaNumeroTrenoTrenoAutocomplete":
                    need(p, 2);
                    return text(searchNumber(p.get(1).strip(), now));
                case "andamentoTreno":
                    need(p, 4);
                    return json(run(p.get(1), p.get(2), p.get(3), now));
                default:
                    throw new HttpError(404, "unknown endpoint " + p.get(0));
            }
        });
    }

    static void need(List<String> p, int n) {
        if (p.size() != n || p.stream().anyMatch(String::isBlank)) {
            throw new HttpError(400, "expected " + (n - 1) + " parameters");
        }
    }

    static String autocomplete(String prefix) {
        String q = prefix.strip().toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (Station s : stations.values()) {
            if (s.name().startsWith(q)) sb.append(s.name()).append('|').append(s.code()).append('\n');
        }
        return sb.toString();
    }

    record BoardEntry(Train train, LocalDate day, Stop stop, long time) {}

    static List<Map<String, Object>> board(String code, long from, boolean departures, long now) {
        if (!stations.containsKey(code)) throw new HttpError(404, "unknown station " + code);
        List<BoardEntry> entries = new ArrayList<>();
        LocalDate d = dayOf(from);
        for (LocalDate day = d.minusDays(1); !day.isAfter(d.plusDays(1)); day = day.plusDays(1)) {
            for (Train t : trains) {
                if (t.italo) continue;
                for (Stop s : t.stops) {
                    Integer minute = departures ? s.dep : s.arr;
                    if (!s.code.equals(code) || minute == null) continue;
                    long ms = at(day, minute);
                    // A live board: a train leaves it once gone, a late one at its expected time.
                    long expected = ms + (started(t, day, now) ? t.delay * 60_000L : 0);
                    if (expected >= Math.max(from, now) && ms < from + WINDOW_MINUTES * 60_000L) {
                        entries.add(new BoardEntry(t, day, s, ms));
                    }
                }
            }
        }
        entries.sort(Comparator.comparingLong(BoardEntry::time).thenComparingInt(e -> e.train().number));
        List<Map<String, Object>> out = new ArrayList<>();
        for (BoardEntry e : entries.subList(0, Math.min(BOARD_SIZE, entries.size()))) {
            out.add(boardItem(e, departures, now));
        }
        return out;
    }

    static Map<String, Object> boardItem(BoardEntry e, boolean departures, long now) {
        Train t = e.train();
        Stop s = e.stop();
        boolean started = started(t, e.day(), now);
        int delay = started ? t.delay : 0;
        boolean isOrigin = s == t.first(), isLast = s == t.last();
        // At the station from (real or expected) arrival until departure; at the origin from 15 minutes
        // before departure, at the last stop until 10 minutes after arrival.
        long inFrom = isOrigin ? at(e.day(), s.dep) - 15 * 60_000L : at(e.day(), s.arr + delay);
        long inTo = isLast ? at(e.day(), s.arr + delay) + 10 * 60_000L : at(e.day(), s.dep + delay);
        boolean inStazione = started && !s.suppressed && now >= inFrom && now < inTo;

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("numeroTreno", t.number);
        m.put("categoriaDescrizione", t.category);
        m.put("codOrigine", t.first().code);
        m.put("origine", departures ? null : name(t.first().code));
        m.put("destinazione", departures ? name(t.last().code) : null);
        m.put("codiceCliente", t.client);
        m.put("dataPartenzaTreno", at(e.day(), 0));
        m.put("orarioPartenza", departures ? e.time() : null);
        m.put("compOrarioPartenza", departures ? hhmm(e.time()) : null);
        m.put("compOrarioArrivo", departures ? null : hhmm(e.time()));
        m.put(
                "compOrarioPartenzaZeroEffettivo",
                departures && started ? hhmm(e.time() + delay * 60_000L) : null
        );
        m.put(
                "compOrarioArrivoZeroEffettivo",
                !departures && started ? hhmm(e.time() + delay * 60_000L) : null
        );
        m.put("binarioProgrammatoPartenzaDescrizione", departures ? s.platform : null);
        m.put("binarioEffettivoPartenzaDescrizione", departures && started ? s.actualPlatform : null);
        m.put("binarioProgrammatoArrivoDescrizione", departures ? null : s.platform);
        m.put("binarioEffettivoArrivoDescrizione", !departures && started ? s.actualPlatform : null);
        m.put("ritardo", delay);
        m.put("provvedimento", t.provvedimento());
        m.put("inStazione", inStazione);
        return m;
    }

    static final DateTimeFormatter DDMMYY = DateTimeFormatter.ofPattern("dd/MM/yy");

    static String searchNumber(String number, long now) {
        StringBuilder sb = new StringBuilder();
        LocalDate today = dayOf(now);
        for (LocalDate day = today.minusDays(1); !day.isAfter(today); day = day.plusDays(1)) {
            for (Train t : trains) {
                if (t.italo || !String.valueOf(t.number).equals(number)) continue;
                // Yesterday's run is listed only while it is still on its way.
                if (day.isBefore(today) && at(day, t.last().arr + t.delay) <= now) continue;
                long midnight = at(day, 0);
                sb.append(t.number).append(" - ").append(name(t.first().code)).append(" - ")
                        .append(DDMMYY.format(day)).append('|')
                        .append(t.number).append('-').append(t.first().code).append('-')
                        .append(midnight).append('\n');
            }
        }
        return sb.toString();
    }

    static Map<String, Object> run(String origin, String number, String dayMillis, long now) {
        LocalDate day;
        try {
            day = dayOf(Long.parseLong(dayMillis));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad day " + dayMillis);
        }
        Train t = trains.stream()
                .filter(x -> !x.italo && String.valueOf(x.number).equals(number)
                        && x.first().code.equals(origin))
                .findFirst().orElseThrow(() -> new HttpError(404, "no train " + number + " from " + origin));
        boolean started = started(t, day, now);
        List<Map<String, Object>> stops = new ArrayList<>();
        String lastSeen = "--";
        Long lastSeenAt = null;
        for (Stop s : t.stops) {
            Long arrSched = s.arr == null ? null : at(day, s.arr);
            Long depSched = s.dep == null ? null : at(day, s.dep);
            Long arrReal = realArrival(t, day, s, now);
            Long depReal = realDeparture(t, day, s, now);
            if (arrReal != null || depReal != null) {
                lastSeen = name(s.code);
                lastSeenAt = depReal != null ? depReal : arrReal;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("stazione", name(s.code));
            m.put("id", s.code);
            m.put("arrivo_teorico", arrSched);
            m.put("partenza_teorica", depSched);
            m.put("arrivoReale", arrReal);
            m.put("partenzaReale", depReal);
            m.put("binarioProgrammatoArrivoDescrizione", s.arr == null ? null : s.platform);
            m.put("binarioEffettivoArrivoDescrizione", s.arr == null || !started ? null : s.actualPlatform);
            m.put("binarioProgrammatoPartenzaDescrizione", s.dep == null ? null : s.platform);
            m.put("binarioEffettivoPartenzaDescrizione", s.dep == null || !started ? null : s.actualPlatform);
            m.put("actualFermataType", s.suppressed ? 3 : 0);
            stops.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("numeroTreno", t.number);
        m.put("categoria", t.category);
        m.put("compNumeroTreno", t.category + " " + t.number);
        m.put("origine", name(t.first().code));
        m.put("destinazione", name(t.last().code));
        m.put("ritardo", started ? t.delay : 0);
        m.put("stazioneUltimoRilevamento", lastSeen);
        m.put("oraUltimoRilevamento", lastSeenAt);
        m.put("fermate", stops);
        return m;
    }

    // ---- Italo

    static void handleItalo(HttpExchange ex) throws IOException {
        serve(ex, () -> {
            if (!ex.getRequestURI().getPath().equals("/api/RicercaTrenoService")) {
                throw new HttpError(404, "not found");
            }
            String number = null;
            String query = ex.getRequestURI().getRawQuery();
            for (String kv : query == null ? new String[0] : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0 && kv.substring(0, eq).equalsIgnoreCase("TrainNumber")) {
                    number = URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8).strip();
                }
            }
            if (number == null || number.isEmpty()) throw new HttpError(400, "TrainNumber is required");
            return json(italo(number, System.currentTimeMillis()));
        });
    }

    static Map<String, Object> italo(String number, long now) {
        Map<String, Object> out = new LinkedHashMap<>();
        Train t = trains.stream()
                .filter(x -> x.italo && String.valueOf(x.number).equals(number))
                .findFirst().orElse(null);
        out.put("IsEmpty", t == null);
        if (t == null) {
            out.put("TrainSchedule", null);
            return out;
        }
        LocalDate day = dayOf(now);
        boolean started = started(t, day, now);
        List<Map<String, Object>> stopped = new ArrayList<>(), toCome = new ArrayList<>();
        for (Stop s : t.stops) {
            Map<String, Object> st = italoStation(t, day, s, started);
            boolean passed = (s.arr != null
                    ? realArrival(t, day, s, now)
                    : realDeparture(t, day, s, now)) != null;
            if (passed) {
                stopped.add(st);
            } else {
                toCome.add(st);
            }
        }
        Map<String, Object> disruption = new LinkedHashMap<>();
        disruption.put("DelayAmount", started ? t.delay : 0);
        Map<String, Object> sched = new LinkedHashMap<>();
        sched.put("TrainNumber", String.valueOf(t.number));
        sched.put("DepartureStationDescription", titleCase(name(t.first().code)));
        sched.put("ArrivalStationDescription", titleCase(name(t.last().code)));
        sched.put("Distruption", disruption);
        sched.put("StazionePartenza", italoStation(t, day, t.first(), started));
        sched.put("StazioniFerme", stopped);
        sched.put("StazioniNonFerme", toCome);
        out.put("TrainSchedule", sched);
        return out;
    }

    static Map<String, Object> italoStation(Train t, LocalDate day, Stop s, boolean started) {
        int delay = started ? t.delay : 0;
        Station st = stations.get(s.code);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("LocationCode", st.italoCode());
        m.put("LocationDescription", titleCase(st.name()));
        m.put("RfiLocationCode", st.code());
        m.put("EstimatedArrivalTime", s.arr == null ? "" : hhmm(at(day, s.arr)));
        m.put("EstimatedDepartureTime", s.dep == null ? "" : hhmm(at(day, s.dep)));
        m.put("ActualArrivalTime", s.arr == null ? "" : hhmm(at(day, s.arr + delay)));
        m.put("ActualDepartureTime", s.dep == null ? "" : hhmm(at(day, s.dep + delay)));
        m.put("ActualArrivalPlatform", s.actualPlatform);
        return m;
    }

    static String titleCase(String s) {
        StringBuilder sb = new StringBuilder();
        for (String w : s.toLowerCase(Locale.ITALIAN).split(" ")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    // ---- HTTP and JSON

    record Reply(String contentType, String body) {}

    interface Answer { Reply get(); }

    static Reply text(String body) { return new Reply("text/plain; charset=utf-8", body); }

    static Reply json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return new Reply("application/json; charset=utf-8", sb.toString());
    }

    static void serve(HttpExchange ex, Answer answer) throws IOException {
        int status = 200;
        Reply reply;
        try {
            if (!ex.getRequestMethod().equals("GET")) throw new HttpError(405, "GET only");
            reply = answer.get();
        } catch (HttpError e) {
            status = e.status;
            reply = text(e.getMessage() + "\n");
        } catch (RuntimeException e) {
            status = 500;
            reply = text(e + "\n");
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        System.out.println(status + " " + ex.getRequestURI());
    }

    static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List<?> list) {
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(',');
                writeJson(sb, list.get(i));
            }
            sb.append(']');
        } else {
            throw new IllegalArgumentException("not JSON: " + v);
        }
    }
}
