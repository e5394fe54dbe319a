/*
 * A small working replacement for the app's backend (a Supabase-style service: auth, PostgREST tables and
 * RPCs, storage, edge functions), for tests and the start command. It is NOT the real service: it keeps
 * everything in memory, binds 127.0.0.1 on a free port, and its sign-in part is a plain stand-in
 * (email + password, one-time codes it makes itself and that a test reads with lastCode, no outside
 * identity providers). Only the paths, RPCs and fields the app's client code uses are served.
 *
 *     val stub = BackendStub.start()   // stub.url, stub.anonKey
 *     stub.lastCode("ana@example.com") // or a phone number: the last one-time code sent there
 *     stub.seed("home_notices", row)   // rows no client call writes: home_notices, guest_results, app_flags
 *     stub.appVersion = obj("versionCode" to 7) // the update feed at <url>/android/version.json (404 while null)
 *     stub.stop()
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.Clock
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

typealias Row = MutableMap<String, JsonElement>

/** A refusal: the HTTP status and the error body the client reads. */
internal class Fail(val status: Int, val body: JsonObject) : Exception(body.toString())

/** PostgREST-style error: {code, message, details, hint}. RAISE EXCEPTION is P0001 / 400. */
internal fun pgFail(message: String, code: String = "P0001", status: Int = 400): Nothing =
    throw Fail(status, obj("code" to code, "message" to message, "details" to null, "hint" to null))

internal class Reply(val status: Int, val bytes: ByteArray = ByteArray(0), val type: String = "application/json") {
    constructor(status: Int, json: JsonElement) : this(status, json.toString().encodeToByteArray())
}

// ── JSON helpers ─────────────────────────────────────────────────────────────

internal fun j(v: Any?): JsonElement = when (v) {
    null, Unit -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> error("not JSON: $v")
}

internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to j(it.second) })
internal fun row(vararg pairs: Pair<String, Any?>): Row = pairs.associateTo(LinkedHashMap()) { it.first to j(it.second) }

private fun JsonElement?.prim() = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }
internal fun Map<String, JsonElement>.s(k: String): String? = this[k].prim()?.content
internal fun Map<String, JsonElement>.i(k: String): Int? = s(k)?.toDoubleOrNull()?.toInt()
internal fun Map<String, JsonElement>.l(k: String): Long? = s(k)?.toDoubleOrNull()?.toLong()
internal fun Map<String, JsonElement>.d(k: String): Double? = s(k)?.toDoubleOrNull()
internal fun Map<String, JsonElement>.b(k: String): Boolean? = s(k)?.toBooleanStrictOrNull()
internal fun Map<String, JsonElement>.has(k: String): Boolean = k in this
internal fun Map<String, JsonElement>.strs(k: String): List<String> =
    (this[k] as? JsonArray).orEmpty().mapNotNull { it.prim()?.content }
internal fun Map<String, JsonElement>.objs(k: String): List<JsonObject> =
    (this[k] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

/** Ids and share tokens are uuids: lower-cased as Postgres prints them, so any spelling the client sends matches. */
internal fun normIds(e: JsonElement, key: String = ""): JsonElement = when (e) {
    is JsonObject -> JsonObject(e.mapValues { (k, v) ->
        if (k == "configuration" || k == "p_payload" || k == "result" || k == "texts") v else normIds(v, k)
    })
    is JsonArray -> JsonArray(e.map { normIds(it, key) })
    is JsonPrimitive -> if (e.isString && isIdKey(key)) JsonPrimitive(e.content.trim().lowercase()) else e
}

private fun isIdKey(k: String) = k == "id" || k.endsWith("_id") || k.endsWith("_ids") || k.endsWith("share_token")

// ── time and text ────────────────────────────────────────────────────────────

private val isoMillis = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
internal fun iso(i: Instant): String = isoMillis.format(i)
internal fun inst(s: String?): Instant? =
    s?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

internal fun newId(): String = UUID.randomUUID().toString()

/** The roster name key the client also computes: cleaned, accents stripped, lower case. */
internal fun cleanName(name: String?) = name.orEmpty().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
internal fun nameKey(name: String?) =
    Normalizer.normalize(cleanName(name), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()
internal fun codePoints(s: String?) = s?.let { it.codePointCount(0, it.length) } ?: 0

// ── the store ────────────────────────────────────────────────────────────────

/** Every table as a list of rows, in insertion order (which is also queue order for waitlists). */
internal class Db {
    private val tables = HashMap<String, MutableList<Row>>()
    operator fun get(name: String): MutableList<Row> = tables.getOrPut(name) { mutableListOf() }
}

/** One RPC call: who calls (null = anon key) and the store. */
internal class Ctx(val stub: BackendStub, val uid: String?) {
    val db get() = stub.db
    val now: Instant get() = stub.clock.instant()
    fun me(): String = uid ?: pgFail("not authenticated")
}

internal typealias Handler = Ctx.(JsonObject) -> Any?

class BackendStub private constructor(private val server: HttpServer) {
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val anonKey: String = "anon." + UUID.randomUUID().toString().replace("-", "")

    /** The server's clock; a test may replace it to move time (registration windows, code expiry, timers). */
    @Volatile var clock: Clock = Clock.systemUTC()

    /** What the update feed `android/version.json` serves (versionCode, apkUrl, playStore); null answers 404. */
    @Volatile var appVersion: JsonObject? = null

    internal val db = Db()
    internal val auth = StubAuth(this)
    internal val rpcs = HashMap<String, Handler>()
    private val tables = StubTables(this)
    private val storage = StubStorage(this)
    private var lastStamp = Instant.EPOCH

    init {
        installSeriesRpcs(this)
        installPeopleRpcs(this)
    }

    /** The last one-time code sent to this email or phone number, or null. */
    fun lastCode(emailOrPhone: String): String? = synchronized(this) { auth.lastCode(emailOrPhone) }

    /** Adds a row to a table that no client call writes (home_notices, guest_results, app_flags). */
    fun seed(table: String, row: JsonObject): Unit = synchronized(this) {
        db[table].add(LinkedHashMap((normIds(row) as JsonObject)))
    }

    fun stop() = server.stop(0)

    /** Strictly increasing server timestamps, so created_at orders rows as they were made. */
    internal fun stamp(): String {
        var t = clock.instant().truncatedTo(java.time.temporal.ChronoUnit.MILLIS)
        // Postgres now() returns the transaction start, so rows made in one transaction can share
        // a timestamp; here each stamp is forced at least 1 ms past the last.
        if (t <= lastStamp) t = lastStamp.plusMillis(1)
        lastStamp = t
        return iso(t)
    }

    private fun handle(x: HttpExchange) {
        val reply = try {
            synchronized(this) { route(x) }
        } catch (f: Fail) {
            Reply(f.status, f.body)
        } catch (e: Exception) {
            Reply(500, obj("code" to "XX000", "message" to (e.message ?: e.toString())))
        }
        x.responseHeaders.add("Content-Type", reply.type)
        x.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) x.responseBody.use { it.write(reply.bytes) }
        x.close()
    }

    private fun route(x: HttpExchange): Reply {
        val path = x.requestURI.rawPath
        val query = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body = x.requestBody.readBytes()
        if (path.startsWith("/storage/v1/object/public/")) return storage.publicObject(path.removePrefix("/storage/v1/object/public/"))
        if (path == "/android/version.json") return appVersion?.let { Reply(200, it) } ?: Reply(404, obj("message" to "no version published"))
        // Only the anon key passes here, whereas Supabase also accepts the service_role key as
        // apikey.
        if (x.requestHeaders.getFirst("apikey") != anonKey) {
            return Reply(401, obj("message" to "Invalid API key", "hint" to "Double check your Supabase `anon` or `service_role` API key."))
        }
        val bearer = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return when {
            path.startsWith("/auth/v1/") -> auth.handle(x.requestMethod, path.removePrefix("/auth/v1"), query, body, bearer)
            path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), body, caller(bearer))
            path.startsWith("/rest/v1/") ->
                tables.handle(
                    x.requestMethod, path.removePrefix("/rest/v1/"), query, body, caller(bearer),
                    x.requestHeaders.getFirst("Prefer").orEmpty(),
                )
            path.startsWith("/storage/v1/") ->
                storage.handle(x.requestMethod, path.removePrefix("/storage/v1/"), body, caller(bearer), x.requestHeaders)
            path.startsWith("/functions/v1/") -> functions(path.removePrefix("/functions/v1/"), body, bearer)
            else -> Reply(404, obj("message" to "no route for $path"))
        }
    }

    /** The caller of a REST request: null for the anon key (or no token); 401 for a bad or expired token. */
    private fun caller(bearer: String?): String? {
        if (bearer == null || bearer == anonKey) return null
        return auth.userOf(bearer) ?: pgFail("JWT expired or invalid", "PGRST301", 401)
    }

    private fun rpc(name: String, body: ByteArray, uid: String?): Reply {
        val handler = rpcs[name]
            ?: pgFail("Could not find the function public.$name in the schema cache", "PGRST202", 404)
        val text = body.decodeToString().ifBlank { "{}" }
        val args = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
            ?: pgFail("Could not parse the request body as JSON", "PGRST102")
        val result = Ctx(this, uid).handler(normIds(args) as JsonObject)
        return if (result == Unit) Reply(204) else Reply(200, j(result))
    }

    private fun functions(name: String, body: ByteArray, bearer: String?): Reply {
        val uid = bearer?.let { auth.userOf(it) } ?: return Reply(401, obj("msg" to "Invalid JWT"))
        return when (name) {
            "delete-account" -> { deleteAccount(uid); Reply(200, obj("deleted" to true)) }
            // No Facebook link can be made here, so friend matching is honestly unavailable.
            "social-friends" -> Reply(200, obj("status" to "unavailable"))
            // Accounts here come from email or phone only: no provider holds a photo for them.
            "provider-photo" -> Reply(404, obj("error" to "no_photo"))
            else -> Reply(404, obj("msg" to "Function not found"))
        }
    }

    /** The account and everything it owns goes; its person stays (others' results name it) but unlinked. */
    private fun deleteAccount(uid: String) {
        val ctx = Ctx(this, uid)
        val person = ctx.myPerson()
        db["tournament_series"].filter { it.s("organizer_user_id") == uid }.forEach { ctx.deleteSeries(it) }
        for ((table, column) in listOf(
            "users" to "id", "user_settings" to "user_id", "occurrence_registrations" to "user_id",
            "series_follows" to "user_id", "friend_marks" to "user_id", "blocks" to "user_id", "reports" to "user_id",
            "push_devices" to "user_id", "tournaments" to "host_user_id", "hosted_records" to "user_id",
            "guest_claims" to "user_id",
        )) db[table].removeAll { it.s(column) == uid }
        if (person != null) {
            db["friend_marks"].removeAll { it.s("person_id") == person }
            db["persons"].filter { it.s("id") == person }.forEach { it["user_id"] = JsonNull }
        }
        storage.removeOwner(uid)
        auth.remove(uid)
    }

    companion object {
        /** Starts a fresh, empty backend on 127.0.0.1 at a free port. */
        fun start(): BackendStub {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val stub = BackendStub(server)
            server.createContext("/") { stub.handle(it) }
            server.start()
            return stub
        }
    }
}

// ── PostgREST tables: the six the client reads or writes directly, scoped to the caller as RLS would ─────

internal class StubTables(private val stub: BackendStub) {
    private val db get() = stub.db

    fun handle(method: String, table: String, query: List<Pair<String, String>>, body: ByteArray, uid: String?, prefer: String): Reply {
        val ctx = Ctx(stub, uid)
        val scope: (Row) -> Boolean = when (table) {
            "users" -> { r -> r.s("id") == uid }
            "tournament_series" -> { r -> uid != null && r.s("organizer_user_id") == uid }
            "series_occurrences" -> { r -> uid != null && ctx.series(r.s("series_id"))?.s("organizer_user_id") == uid }
            "occurrence_registrations", "series_follows" -> { r -> uid != null && r.s("user_id") == uid }
            "home_notices" -> { r ->
                uid != null && (inst(r.s("starts_at"))?.let { it <= ctx.now } ?: true) &&
                    (inst(r.s("ends_at"))?.let { it > ctx.now } ?: true)
            }
            else -> pgFail("Could not find the table 'public.$table' in the schema cache", "PGRST205", 404)
        }
        val filters = query.filter { it.first !in setOf("select", "order", "limit", "offset") }
        val rows = db[table].filter { r -> scope(r) && filters.all { (col, f) -> matches(r, col, f) } }
        // Only GET, POST and DELETE are served; PATCH gets 405 here, unlike PostgREST, which
        // updates the matching rows.
        return when (method) {
            "GET" -> Reply(200, select(ordered(rows, query), query))
            "POST" -> {
                val parsed = runCatching { Json.parseToJsonElement(body.decodeToString()) }.getOrNull()
                    ?: pgFail("Could not parse the request body as JSON", "PGRST102")
                val items = (if (parsed is JsonArray) parsed.toList() else listOf(parsed)).map { normIds(it) as JsonObject }
                // merge-duplicates only takes effect for users; tournament_series and
                // series_occurrences answer a repeated id with 409 anyway, unlike PostgREST, which
                // would upsert.
                val upsert = "merge-duplicates" in prefer
                val written = items.map { insert(ctx, table, LinkedHashMap(it), upsert) }
                if ("return=representation" in prefer) Reply(201, JsonArray(written.map { JsonObject(it) })) else Reply(201)
            }
            "DELETE" -> {
                if (table !in setOf("tournament_series", "series_occurrences", "series_follows")) {
                    pgFail("permission denied for table $table", "42501", 403)
                }
                rows.forEach { r ->
                    when (table) {
                        "tournament_series" -> ctx.deleteSeries(r)
                        "series_occurrences" -> ctx.deleteOccurrence(r)
                        else -> db[table].remove(r)
                    }
                }
                if ("return=representation" in prefer) Reply(200, JsonArray(rows.map { JsonObject(it) })) else Reply(204)
            }
            else -> pgFail("method not allowed", "PGRST117", 405)
        }
    }

    private fun matches(r: Row, col: String, filter: String): Boolean {
        val op = filter.substringBefore('.')
        val value = filter.substringAfter('.', "")
        // Only eq and cs are served, and any other operator fails with PGRST100, unlike PostgREST,
        // which also serves neq, gt, lt, in, is and more. eq here also compares
        // case-insensitively, while PostgREST's eq on text is case-sensitive.
        return when (op) {
            "eq" -> r.s(col)?.lowercase() == value.lowercase()
            "cs" -> value.trim('{', '}').split(',').filter { it.isNotEmpty() }.all { it.trim('"') in r.strs(col) }
            else -> pgFail("unsupported filter $op", "PGRST100")
        }
    }

    private fun ordered(rows: List<Row>, query: List<Pair<String, String>>): List<Row> {
        // Only the first order column is used, and .desc anywhere in the value reverses the whole
        // sort, unlike PostgREST, which sorts by each listed column in turn and honours nullsfirst
        // and nullslast.
        val order = query.firstOrNull { it.first == "order" }?.second ?: return rows
        val col = order.substringBefore('.')
        val cmp = Comparator<Row> { a, b -> compareCells(a.s(col), b.s(col)) }
        return rows.sortedWith(if (order.contains(".desc")) cmp.reversed() else cmp)
    }

    private fun select(rows: List<Row>, query: List<Pair<String, String>>): JsonArray {
        val cols = query.firstOrNull { it.first == "select" }?.second?.split(',')?.map { it.trim() }
        // offset is kept out of the filters but never applied, unlike PostgREST, which skips that
        // many rows. select matches plain column names only, without PostgREST's embedded
        // resources or renaming.
        val limit = query.firstOrNull { it.first == "limit" }?.second?.toIntOrNull() ?: Int.MAX_VALUE
        return JsonArray(rows.take(limit).map { r ->
            if (cols == null || cols == listOf("*")) JsonObject(r) else JsonObject(r.filterKeys { it in cols })
        })
    }

    private fun insert(ctx: Ctx, table: String, r: Row, upsert: Boolean): Row {
        val uid = ctx.uid ?: pgFail("new row violates row-level security policy for table \"$table\"", "42501", 401)
        val denied = { pgFail("new row violates row-level security policy for table \"$table\"", "42501", 403) }
        val existing = db[table].firstOrNull { it.s("id") == r.s("id") }
        when (table) {
            "users" -> {
                if (r.s("id") != uid) denied()
                if (existing != null) {
                    if (!upsert) pgFail("duplicate key value violates unique constraint \"users_pkey\"", "23505", 409)
                    existing.putAll(r)
                    return existing
                }
            }
            "tournament_series" -> {
                if (r.s("organizer_user_id") != uid) denied()
                if (existing != null) pgFail("duplicate key value violates unique constraint \"tournament_series_pkey\"", "23505", 409)
                for ((k, v) in listOf("schedule_rule" to null, "venue_name" to null, "venue_address" to null, "venue_lat" to null,
                    "venue_lng" to null, "notes" to null, "registration_opens_days_before" to null, "registration_opens_time" to null,
                    "priority_enabled" to false, "schedule_anchor" to null, "schedule_time" to null, "default_capacity" to null,
                    "invites_organizer_only" to false, "follow_policy" to "open", "open_to_public" to false,
                    "open_entry_mode" to null, "open_court_cost" to null)) r.putIfAbsent(k, j(v))
                r["created_at"] = j(stub.stamp())
            }
            "series_occurrences" -> {
                val series = ctx.series(r.s("series_id"))
                if (series?.s("organizer_user_id") != uid) denied()
                if (existing != null) pgFail("duplicate key value violates unique constraint \"series_occurrences_pkey\"", "23505", 409)
                if ((r.i("capacity") ?: 0) <= 0) pgFail("capacity must be positive")
                return ctx.addOccurrence(series, r)
            }
            else -> pgFail("permission denied for table $table", "42501", 403)
        }
        db[table].add(r)
        return r
    }
}

/** Timestamps compare as instants, numbers as numbers, the rest as text; nulls last. */
internal fun compareCells(a: String?, b: String?): Int {
    if (a == null || b == null) return compareValues(a == null, b == null)
    val ia = inst(a)
    val ib = inst(b)
    if (ia != null && ib != null) return ia.compareTo(ib)
    val na = a.toDoubleOrNull()
    val nb = b.toDoubleOrNull()
    if (na != null && nb != null) return na.compareTo(nb)
    return a.compareTo(b)
}

// ── storage: the public `avatars` bucket ─────────────────────────────────────

internal class StubStorage(private val stub: BackendStub) {
    private class Obj(val bytes: ByteArray, val type: String, val owner: String, val at: String)
    private val objects = LinkedHashMap<String, Obj>() // key: "<bucket>/<path>"

    fun handle(method: String, path: String, body: ByteArray, uid: String?, headers: com.sun.net.httpserver.Headers): Reply {
        fun denied(): Nothing =
            throw Fail(403, obj("statusCode" to "403", "error" to "Unauthorized", "message" to "new row violates row-level security policy"))
        val json = { runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }.getOrNull() ?: JsonObject(emptyMap()) }
        return when {
            method == "POST" && path.startsWith("object/list/") -> {
                val bucket = path.removePrefix("object/list/")
                val args = json()
                val prefix = args.s("prefix").orEmpty().trimStart('/')
                val names = objects.filterKeys { it.startsWith("$bucket/$prefix") }.mapNotNull { (k, o) ->
                    val name = k.removePrefix("$bucket/$prefix")
                    // Keys inside a subfolder of the prefix are dropped here, whereas Supabase
                    // Storage lists each subfolder once as an entry whose id is null.
                    if ('/' in name) null else obj("name" to name, "id" to k, "updated_at" to o.at, "created_at" to o.at,
                        "metadata" to obj("size" to o.bytes.size, "mimetype" to o.type))
                }
                // offset and sortBy in the body are ignored here, unlike Supabase Storage's list,
                // which pages and sorts by them.
                Reply(200, JsonArray(names.take(args.i("limit") ?: 100)))
            }
            method == "POST" && path.startsWith("object/") -> {
                val key = path.removePrefix("object/")
                val ownerDir = key.substringAfter('/').substringBefore('/')
                if (uid == null || !ownerDir.equals(uid, ignoreCase = true)) denied()
                if (key in objects && headers.getFirst("x-upsert") != "true") {
                    throw Fail(400, obj("statusCode" to "409", "error" to "Duplicate", "message" to "The resource already exists"))
                }
                objects[key] = Obj(body, headers.getFirst("Content-Type") ?: "application/octet-stream", uid, stub.stamp())
                Reply(200, obj("Key" to key, "Id" to newId()))
            }
            method == "DELETE" && path.startsWith("object/") -> {
                val bucket = path.removePrefix("object/")
                val gone = json().strs("prefixes").mapNotNull { p ->
                    val key = "$bucket/$p"
                    val o = objects[key] ?: return@mapNotNull null
                    if (o.owner != uid) denied()
                    objects.remove(key)
                    obj("name" to p, "bucket_id" to bucket)
                }
                Reply(200, JsonArray(gone))
            }
            else -> Reply(404, obj("statusCode" to "404", "error" to "not_found", "message" to "Object not found"))
        }
    }

    /**
     * Any bucket's object is served here, whereas Supabase serves this path only for buckets
     * marked public.
     */
    fun publicObject(path: String): Reply {
        val o = objects[path] ?: return Reply(404, obj("statusCode" to "404", "error" to "not_found", "message" to "Object not found"))
        return Reply(200, o.bytes, o.type)
    }

    fun removeOwner(uid: String) {
        objects.entries.removeAll { it.value.owner == uid }
    }
}
