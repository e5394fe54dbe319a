/*
 * BackendStub's convocatorias: series, their dates (occurrences), registrations with capacity and
 * waitlist, registration openings and the priority group, manual entries and same-name conflicts,
 * invitations and following, and open retas.
 */
package stubs

import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal val ACTIVE = setOf("confirmed", "waitlisted", "requested")

/** With the priority group on, everyone outside it may register this long after the group. */
private val PRIORITY_HEAD_START: Duration = Duration.ofHours(24)

private val PUBLIC_SERIES = setOf(
    "id", "title", "schedule_rule", "time_zone", "venue_name", "venue_address", "venue_lat", "venue_lng", "notes",
    "registration_opens_days_before", "registration_opens_time", "schedule_anchor", "schedule_time",
    "default_capacity", "invites_organizer_only", "priority_enabled",
)

// ── lookups ──────────────────────────────────────────────────────────────────

internal fun Ctx.series(id: String?): Row? = db["tournament_series"].firstOrNull { it.s("id") == id }
internal fun Ctx.occ(id: String?): Row? = db["series_occurrences"].firstOrNull { it.s("id") == id }
internal fun Ctx.occOrFail(id: String?): Row = occ(id) ?: pgFail("occurrence not found")
internal fun Ctx.seriesOf(o: Row): Row = series(o.s("series_id"))!!
internal fun Ctx.organizes(s: Row) = uid != null && s.s("organizer_user_id") == uid
internal fun Ctx.organizesOcc(o: Row) = organizes(seriesOf(o))
internal fun Ctx.occurrencesOf(s: Row) = db["series_occurrences"].filter { it.s("series_id") == s.s("id") }
internal fun Ctx.regs(o: Row) = db["occurrence_registrations"].filter { it.s("occurrence_id") == o.s("id") }
internal fun Ctx.regsIn(o: Row, vararg status: String) = regs(o).filter { it.s("status") in status }
internal fun Ctx.manuals(o: Row) = db["manual_entries"].filter { it.s("occurrence_id") == o.s("id") }
internal fun Ctx.taken(o: Row) = regsIn(o, "confirmed").size + manuals(o).size
internal fun Ctx.myReg(o: Row) = uid?.let { u -> regs(o).firstOrNull { it.s("user_id") == u } }
internal fun Ctx.myActiveReg(o: Row) = myReg(o)?.takeIf { it.s("status") in ACTIVE }
internal fun Ctx.startsAt(o: Row): Instant = inst(o.s("starts_at")) ?: Instant.EPOCH
internal fun Ctx.isUpcoming(o: Row) = o.s("status") == "scheduled" && startsAt(o) > now

internal fun Ctx.ownSeries(id: String?): Row {
    me()
    val s = series(id) ?: pgFail("series not found")
    if (!organizes(s)) pgFail("series not authorized for this user", "42501", 403)
    return s
}

internal fun Ctx.ownOcc(id: String?): Row {
    me()
    val o = occOrFail(id)
    if (!organizesOcc(o)) pgFail("occurrence not authorized for this user", "42501", 403)
    return o
}

// ── people ───────────────────────────────────────────────────────────────────

internal fun Ctx.personOfUser(u: String?) = u?.let { db["persons"].firstOrNull { p -> p.s("user_id") == u }?.s("id") }
internal fun Ctx.myPerson() = personOfUser(uid)
internal fun Ctx.needPerson(): String {
    me()
    return myPerson() ?: pgFail("account has no linked person")
}
internal fun Ctx.userOfPerson(p: String?) = p?.let { db["persons"].firstOrNull { r -> r.s("id") == p }?.s("user_id") }
internal fun Ctx.profile(u: String?) = u?.let { db["users"].firstOrNull { r -> r.s("id") == u } }
internal fun Ctx.personName(p: String?): String? =
    profile(userOfPerson(p))?.s("display_name") ?: p?.let { db["persons"].firstOrNull { r -> r.s("id") == p }?.s("display_name") }
internal fun Ctx.personPhoto(p: String?) = profile(userOfPerson(p))?.s("photo_url")
internal fun firstName(name: String?) = cleanName(name).substringBefore(' ').ifEmpty { null }

internal fun Ctx.setting(u: String?, key: String, default: Boolean) =
    db["user_settings"].firstOrNull { it.s("user_id") == u }?.b(key) ?: default

internal fun Ctx.putSetting(key: String, value: Boolean?) {
    val u = me()
    val r = db["user_settings"].firstOrNull { it.s("user_id") == u } ?: row("user_id" to u).also { db["user_settings"].add(it) }
    r[key] = j(value ?: pgFail("p_enabled is required"))
}

/** A block between the caller and person [p], whichever side made it. */
internal fun Ctx.blocked(p: String?): Boolean {
    if (uid == null || p == null) return false
    val mine = myPerson()
    val theirs = userOfPerson(p)
    return db["blocks"].any {
        (it.s("user_id") == uid && it.s("person_id") == p) ||
            (theirs != null && mine != null && it.s("user_id") == theirs && it.s("person_id") == mine)
    }
}

// ── access ───────────────────────────────────────────────────────────────────

internal fun Ctx.isPriorityMember(s: Row, p: String?) =
    p != null && db["priority_members"].any { it.s("series_id") == s.s("id") && it.s("person_id") == p }

internal fun Ctx.seriesInvited(s: Row, p: String?) =
    p != null && db["series_invites"].any {
        it.s("series_id") == s.s("id") && it.s("invitee_person_id") == p && it.s("status") != "declined"
    }

internal fun Ctx.follows(s: Row) = uid != null && db["series_follows"].any { it.s("series_id") == s.s("id") && it.s("user_id") == uid }

/** Followers, series invitees and the priority group are the series' members. */
internal fun Ctx.isMember(s: Row) = follows(s) || seriesInvited(s, myPerson()) || isPriorityMember(s, myPerson())

internal fun Ctx.invitedTo(o: Row, p: String?) =
    p != null && db["occurrence_invites"].any {
        it.s("occurrence_id") == o.s("id") && it.s("invitee_person_id") == p && it.s("status") != "declined"
    }

/** Organizer, registered, written in by hand, invited, or a member of a series whose new dates go to every member. */
internal fun Ctx.related(o: Row): Boolean {
    if (uid == null) return false
    val s = seriesOf(o)
    val p = myPerson()
    return organizes(s) || myReg(o) != null || (p != null && manuals(o).any { it.s("person_id") == p }) ||
        invitedTo(o, p) || (s.s("follow_policy") != "invited" && isMember(s))
}

internal fun Ctx.isPublic(o: Row) = o.b("open_to_public") == true && o.s("status") == "scheduled" &&
    (inst(o.s("public_opens_at"))?.let { it <= now } ?: true)

internal fun Ctx.canSee(o: Row, token: String?) = related(o) || (token != null && token == o.s("share_token")) || isPublic(o)
internal fun Ctx.canSeeSeries(s: Row, token: String?) = organizes(s) || isMember(s) || occurrencesOf(s).any { canSee(it, token) }
internal fun Ctx.needsApproval(o: Row) = o.b("open_to_public") == true && o.s("open_entry_mode") != "instant"

// ── occurrences ──────────────────────────────────────────────────────────────

private fun zoneOf(o: Row, s: Row): ZoneId =
    runCatching { ZoneId.of(o.s("time_zone") ?: s.s("time_zone")) }.getOrDefault(ZoneOffset.UTC)

/** registration_opens_at = local start date − days, at the series' opening time; public_opens_at follows the priority group. */
internal fun Ctx.applyOpening(s: Row, o: Row) {
    val days = s.i("registration_opens_days_before")
    val time = s.s("registration_opens_time")
    val opens = if (days == null || time == null) null else {
        val zone = zoneOf(o, s)
        startsAt(o).atZone(zone).toLocalDate().minusDays(days.toLong()).atTime(LocalTime.parse(time.take(5))).atZone(zone).toInstant()
    }
    o["registration_opens_at"] = j(opens?.let(::iso))
    o["public_opens_at"] = j(opens?.let { iso(if (s.b("priority_enabled") == true) it.plus(PRIORITY_HEAD_START) else it) })
}

internal fun Ctx.addOccurrence(s: Row, r: Row): Row {
    listOf("confirmed_count", "series_slot", "roster_hidden", "needs_approval", "public_opens_at").forEach { r.remove(it) }
    r.putIfAbsent("status", j("scheduled"))
    listOf("title", "venue_name", "venue_address", "venue_lat", "venue_lng", "notes").forEach { r.putIfAbsent(it, JsonNull) }
    r["share_token"] = j(newId())
    r["live_token"] = j(newId())
    r["own_fields"] = j(emptyList<String>())
    r["open_to_public"] = j(s.b("open_to_public") == true)
    r["open_entry_mode"] = j(s["open_entry_mode"])
    r["open_court_cost"] = j(s["open_court_cost"])
    r["created_at"] = j(stub.stamp())
    if (s.s("schedule_anchor") == null) {
        val local = startsAt(r).atZone(zoneOf(r, s))
        s["schedule_anchor"] = j(local.toLocalDate().toString())
        s["schedule_time"] = j("%02d:%02d".format(local.hour, local.minute))
        s["default_capacity"] = j(r["capacity"])
    }
    applyOpening(s, r)
    db["series_occurrences"].add(r)
    return r
}

internal fun Ctx.occJson(o: Row) = JsonObject(
    o.filterKeys { it != "share_token" && it != "live_token" } +
        mapOf("confirmed_count" to j(taken(o)), "needs_approval" to j(needsApproval(o))),
)

internal fun publicSeries(s: Row) = JsonObject(s.filterKeys { it in PUBLIC_SERIES })

/** The occurrence's own venue when it has one, else the series'; notes likewise. */
private fun Ctx.venue(o: Row): List<Pair<String, Any?>> {
    val s = seriesOf(o)
    val v = if (o.s("venue_name") != null) o else s
    return listOf("venue_name" to v["venue_name"], "venue_address" to v["venue_address"], "venue_lat" to v["venue_lat"],
        "venue_lng" to v["venue_lng"], "notes" to (o["notes"]?.takeIf { it != JsonNull } ?: s["notes"]))
}

internal fun Ctx.deleteOccurrence(o: Row) {
    db["series_occurrences"].remove(o)
    for (t in listOf("occurrence_registrations", "manual_entries", "occurrence_invites", "live_snapshots", "live_timers")) {
        db[t].removeAll { it.s("occurrence_id") == o.s("id") }
    }
}

internal fun Ctx.deleteSeries(s: Row) {
    occurrencesOf(s).forEach { deleteOccurrence(it) }
    db["tournament_series"].remove(s)
    for (t in listOf("series_follows", "series_invites", "priority_members")) db[t].removeAll { it.s("series_id") == s.s("id") }
}

// ── registrations ────────────────────────────────────────────────────────────

internal fun Ctx.placeStatus(o: Row) = if (taken(o) < (o.i("capacity") ?: 0)) "confirmed" else "waitlisted"

/** The caller's registration; a cancelled one comes back to the end of the queue. Pending invitations are accepted. */
internal fun Ctx.register(o: Row, status: String): Row {
    myActiveReg(o)?.let { return it }
    val old = myReg(o)?.also { db["occurrence_registrations"].remove(it) }
    val r = row("id" to (old?.s("id") ?: newId()), "occurrence_id" to o.s("id"), "user_id" to uid, "person_id" to myPerson(),
        "status" to status, "homonym_mark" to null, "created_at" to stub.stamp())
    db["occurrence_registrations"].add(r)
    db["occurrence_invites"]
        .filter { it.s("occurrence_id") == o.s("id") && it.s("invitee_person_id") == myPerson() && it.s("status") == "pending" }
        .forEach { it["status"] = j("accepted"); it["responded_at"] = j(iso(now)) }
    return r
}

/** Fills free places from the waitlist, first come first served. */
internal fun Ctx.promote(o: Row) {
    while (taken(o) < (o.i("capacity") ?: 0)) {
        val next = regsIn(o, "waitlisted").firstOrNull() ?: break
        next["status"] = j("confirmed")
    }
}

internal fun Ctx.leave(r: Row) {
    r["status"] = j("cancelled")
    promote(occ(r.s("occurrence_id"))!!)
}

// ── faces, roster, name conflicts ────────────────────────────────────────────

internal fun Ctx.faces(o: Row): List<JsonObject> {
    var slot = 0
    val me = myPerson()
    fun face(p: String?, name: String?, isMe: Boolean, waitlisted: Boolean, manual: Boolean) = obj(
        "occurrence_id" to o.s("id"), "slot" to ++slot, "first_name" to firstName(name), "photo_url" to personPhoto(p),
        "is_me" to isMe, "is_waitlisted" to waitlisted, "avatar_key" to null, "person_id" to p,
        "manual_without_account" to (manual && userOfPerson(p) == null),
    )
    return regsIn(o, "confirmed").map { face(it.s("person_id"), personName(it.s("person_id")), it.s("user_id") == uid, false, false) } +
        manuals(o).map { face(it.s("person_id"), it.s("display_name"), me != null && it.s("person_id") == me, false, true) } +
        regsIn(o, "waitlisted").map { face(it.s("person_id"), personName(it.s("person_id")), it.s("user_id") == uid, true, false) }
}

private fun marked(name: String?, mark: Int?) = if (mark != null) "${name.orEmpty()} ($mark)" else name.orEmpty()

private fun Ctx.roster(o: Row): List<JsonObject> =
    regsIn(o, "confirmed").map {
        obj("person_id" to it.s("person_id"), "display_name" to marked(personName(it.s("person_id")), it.i("homonym_mark")),
            "registration_id" to it.s("id"), "manual_entry_id" to null, "is_manual" to false,
            "homonym_mark" to it.i("homonym_mark"), "has_account" to true)
    } + manuals(o).map {
        obj("person_id" to it.s("person_id"), "display_name" to marked(it.s("display_name"), it.i("homonym_mark")),
            "registration_id" to null, "manual_entry_id" to it.s("id"), "is_manual" to true,
            "homonym_mark" to it.i("homonym_mark"), "has_account" to (userOfPerson(it.s("person_id")) != null))
    }

/** Everyone on the list of a date: active registrations and manual entries (rows with a display_name). */
private fun Ctx.members(o: Row): List<Row> = regsIn(o, "confirmed", "waitlisted") + manuals(o)
private fun Ctx.memberName(m: Row) = if (m.has("display_name")) m.s("display_name") else personName(m.s("person_id"))

/** Groups of two or more members with the same name key, unless each already carries its own mark. */
private fun Ctx.conflicts(o: Row): List<JsonObject> =
    members(o).groupBy { nameKey(memberName(it)) }.filter { (key, group) ->
        key.isNotEmpty() && group.size >= 2 && group.mapNotNull { it.i("homonym_mark") }.toSet().size != group.size
    }.map { (key, group) ->
        obj("name_key" to key, "display_name" to cleanName(memberName(group.first())),
            "kind" to if (group.any { it.has("display_name") }) "manual" else "accounts",
            "members" to group.map { m ->
                val manual = m.has("display_name")
                obj("registration_id" to m.s("id").takeIf { !manual }, "manual_entry_id" to m.s("id").takeIf { manual },
                    "person_id" to m.s("person_id"), "display_name" to cleanName(memberName(m)),
                    "has_account" to (!manual || userOfPerson(m.s("person_id")) != null),
                    "has_photo" to (personPhoto(m.s("person_id")) != null), "homonym_mark" to m.i("homonym_mark"),
                    "status" to m.s("status").takeIf { !manual })
            })
    }

private fun Ctx.checkManualName(o: Row, raw: String?, except: String?): String {
    val name = cleanName(raw)
    if (name.isEmpty()) pgFail("manual_name_required")
    if (codePoints(name) > 60) pgFail("manual_name_too_long")
    if (members(o).any { it.s("id") != except && nameKey(memberName(it)) == nameKey(name) }) pgFail("manual_name_taken")
    return name
}

private fun entryJson(e: Row) =
    obj("id" to e.s("id"), "occurrence_id" to e.s("occurrence_id"), "display_name" to e.s("display_name"), "person_id" to e.s("person_id"))
private fun Ctx.entryOrFail(id: String?) = db["manual_entries"].firstOrNull { it.s("id") == id } ?: pgFail("manual_entry_not_found")

// ── venue ────────────────────────────────────────────────────────────────────

/** Checks the five venue arguments and writes them (explicit nulls clear) onto [target]. */
private fun writeSite(target: Row, a: JsonObject) {
    val name = a.s("p_venue_name")?.trim()?.ifEmpty { null }
    val address = a.s("p_venue_address")?.trim()?.ifEmpty { null }
    val notes = a.s("p_notes")?.trim()?.ifEmpty { null }
    val lat = a.d("p_venue_lat")
    val lng = a.d("p_venue_lng")
    if (name == null && (address != null || lat != null || lng != null)) pgFail("site_name_required")
    if (codePoints(name) > 80) pgFail("site_name_too_long")
    if (codePoints(address) > 160) pgFail("site_address_too_long")
    if (codePoints(notes) > 500) pgFail("site_notes_too_long")
    if ((lat == null) != (lng == null) || (lat != null && lat !in -90.0..90.0) || (lng != null && lng !in -180.0..180.0)) {
        pgFail("site_coordinates_invalid")
    }
    val columns = listOf("venue_name" to name, "venue_address" to address, "venue_lat" to lat, "venue_lng" to lng, "notes" to notes)
    for ((k, v) in columns) target[k] = j(v)
}

private fun Ctx.hasLocation(o: Row) = venue(o).toMap().let { it["venue_lat"] != JsonNull && it["venue_lat"] != null }

private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.toRadians(1.0)
    val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

// ── series settings ──────────────────────────────────────────────────────────

/** Pushes series settings to its future dates, leaving alone what a date overrides or cannot take. */
private fun Ctx.seriesSettings(a: JsonObject, report: Boolean): Any? {
    val s = ownSeries(a.s("p_series_id"))
    val capacity = a.i("p_capacity")
    val hour = a.i("p_hour")
    val minute = a.i("p_minute")
    val weekday = a.i("p_weekday")
    if (capacity != null && capacity <= 0) pgFail("capacity must be positive")
    val upcoming = occurrencesOf(s).filter { isUpcoming(it) }
    if (!report && capacity != null && upcoming.any { "capacity" !in it.strs("own_fields") && capacity < taken(it) }) {
        pgFail("capacity below the confirmed registrations of at least one future date")
    }
    a.s("p_title")?.trim()?.takeIf { it.isNotEmpty() }?.let { s["title"] = j(it) }
    if (a.b("p_clear_schedule_rule") == true) s["schedule_rule"] = JsonNull else a.s("p_schedule_rule")?.let { s["schedule_rule"] = j(it) }
    capacity?.let { s["default_capacity"] = j(it) }
    var applied = 0
    val kept = mutableListOf<JsonObject>()
    val capacityConflicts = mutableListOf<String>()
    val weekdayConflicts = mutableListOf<String>()
    for (o in upcoming) {
        val own = o.strs("own_fields")
        val keptFields = mutableListOf<String>()
        var changed = false
        if (capacity != null && capacity != o.i("capacity")) {
            when {
                "capacity" in own -> keptFields += "capacity"
                capacity < taken(o) -> capacityConflicts += o.s("id")!!
                else -> { o["capacity"] = j(capacity); promote(o); changed = true }
            }
        }
        if (hour != null || minute != null || weekday != null) {
            val local = startsAt(o).atZone(zoneOf(o, s))
            var moved = local.withHour(hour ?: local.hour).withMinute(minute ?: local.minute)
            if (weekday != null) moved = moved.plusDays((weekday - local.dayOfWeek.value).toLong())
            when {
                moved.toInstant() == local.toInstant() -> Unit
                "starts_at" in own -> keptFields += "starts_at"
                moved.toInstant() <= now -> weekdayConflicts += o.s("id")!!
                else -> { o["starts_at"] = j(iso(moved.toInstant())); applyOpening(s, o); changed = true }
            }
        }
        if (keptFields.isNotEmpty()) kept += obj("occurrence_id" to o.s("id"), "fields" to keptFields)
        if (changed) applied++
    }
    if (hour != null && minute != null) s["schedule_time"] = j("%02d:%02d".format(hour, minute))
    if (weekday != null) {
        upcoming.minByOrNull { startsAt(it) }?.let { s["schedule_anchor"] = j(startsAt(it).atZone(zoneOf(it, s)).toLocalDate().toString()) }
    }
    if (!report) return Unit
    return obj("applied" to applied, "kept_own" to kept, "capacity_conflicts" to capacityConflicts, "weekday_conflicts" to weekdayConflicts)
}

// ── invitations and following ────────────────────────────────────────────────

/** Outcomes that end an invitation before it is looked up: self, blocked, no account. */
private fun Ctx.inviteRefusal(target: String?): String? = when {
    target == null || target == myPerson() -> "not_allowed"
    blocked(target) -> "blocked"
    userOfPerson(target) == null -> "no_account"
    else -> null
}

private fun Ctx.addSeriesInvite(s: Row, target: String) = db["series_invites"].add(
    row("id" to newId(), "series_id" to s.s("id"), "inviter_user_id" to uid, "inviter_person_id" to myPerson(),
        "invitee_person_id" to target, "status" to "pending", "sent_at" to iso(now)),
)

private fun Ctx.followAccess(s: Row, token: String?): JsonObject {
    val p = myPerson()
    val policy = s.s("follow_policy") ?: "open"
    val canFollow = organizes(s) || seriesInvited(s, p) || isPriorityMember(s, p) ||
        occurrencesOf(s).any { invitedTo(it, p) || myReg(it) != null } || (policy == "open" && canSeeSeries(s, token))
    return obj("policy" to policy, "can_follow" to (uid != null && canFollow), "is_following" to follows(s))
}

private fun Ctx.occurrenceSeriesRow(o: Row) = seriesOf(o).let { s ->
    obj("occurrence_id" to o.s("id"), "series_id" to s.s("id"), "title" to s.s("title"), "schedule_rule" to s.s("schedule_rule"),
        "time_zone" to (o.s("time_zone") ?: s.s("time_zone")), "starts_at" to o.s("starts_at"))
}

internal fun installSeriesRpcs(stub: BackendStub) {
    val r = stub.rpcs

    // ── organizer writes ──
    r["create_future_occurrence"] = { a ->
        val s = ownSeries(a.s("p_series_id"))
        val starts = inst(a.s("p_starts_at")) ?: pgFail("invalid p_starts_at")
        if (starts <= now) pgFail("a recurrence date must be in the future")
        if ((a.i("p_capacity") ?: 0) <= 0) pgFail("capacity must be positive")
        a.s("p_schedule_rule")?.let { s["schedule_rule"] = j(it) }
        occJson(addOccurrence(s, row("id" to newId(), "series_id" to s.s("id"), "starts_at" to iso(starts),
            "time_zone" to (a.s("p_time_zone") ?: s.s("time_zone")), "capacity" to a.i("p_capacity"))))
    }
    r["update_series_settings"] = { a -> seriesSettings(a, report = false) }
    r["update_series_settings_report"] = { a -> seriesSettings(a, report = true) }
    r["update_occurrence_settings"] = { a ->
        val o = ownOcc(a.s("p_occurrence_id"))
        if (!isUpcoming(o)) pgFail("this occurrence cannot be edited")
        val starts = a.s("p_starts_at")?.let { inst(it) ?: pgFail("invalid p_starts_at") }
        if (starts != null && starts <= now) pgFail("a recurrence date must be in the future")
        val capacity = a.i("p_capacity")
        val over = capacity?.let { taken(o) - it } ?: 0
        if (capacity != null) {
            if (capacity <= 0) pgFail("capacity must be positive")
            if (capacity < manuals(o).size) pgFail("capacity_below_manual_entries")
            if (over > 0 && a.b("p_demote_overflow") != true) pgFail("capacity below the confirmed registrations")
        }
        val own = o.strs("own_fields").toMutableSet()
        if (a.has("p_title") && a["p_title"] != JsonNull) {
            o["title"] = j(cleanName(a.s("p_title")).ifEmpty { null })
            own += "title"
        }
        if (starts != null) {
            o["starts_at"] = j(iso(starts))
            applyOpening(seriesOf(o), o)
            own += "starts_at"
        }
        if (capacity != null) {
            // The latest confirmed go back to the head of the waitlist (they still precede later sign-ups).
            if (over > 0) regsIn(o, "confirmed").takeLast(over).forEach { it["status"] = j("waitlisted") }
            o["capacity"] = j(capacity)
            promote(o)
            own += "capacity"
        }
        o["own_fields"] = j(own.toList())
        occJson(o)
    }
    r["preview_occurrence_capacity"] = { a ->
        val o = ownOcc(a.s("p_occurrence_id"))
        val over = (taken(o) - (a.i("p_capacity") ?: 0)).coerceAtLeast(0)
        regsIn(o, "confirmed").takeLast(over).mapIndexed { i, reg ->
            obj("person_id" to reg.s("person_id"), "display_name" to personName(reg.s("person_id")), "position" to i + 1)
        }
    }
    r["cancel_occurrence"] = { a ->
        val o = ownOcc(a.s("p_occurrence_id"))
        o["status"] = j("cancelled")
        occJson(o)
    }
    r["series_deletion_summary"] = { a ->
        val upcoming = occurrencesOf(ownSeries(a.s("p_series_id"))).filter { isUpcoming(it) }
        val people = upcoming.flatMap { o ->
            regsIn(o, *ACTIVE.toTypedArray()).map { it.s("person_id") } + manuals(o).map { it.s("person_id") ?: it.s("id") }
        }
        obj("upcoming_dates" to upcoming.size, "people" to people.toSet().size)
    }
    r["update_series_venue"] = { a ->
        me()
        val s = series(a.s("p_series_id")) ?: pgFail("site_forbidden")
        if (!organizes(s)) pgFail("site_forbidden")
        writeSite(s, a)
        Unit
    }
    r["update_occurrence_venue"] = { a ->
        me()
        val o = occ(a.s("p_occurrence_id")) ?: pgFail("site_forbidden")
        if (!organizesOcc(o)) pgFail("site_forbidden")
        if (!isUpcoming(o)) pgFail("site_occurrence_closed")
        writeSite(o, a)
        val own = o.strs("own_fields").toMutableSet()
        if (o.s("venue_name") != null) own += "venue" else own -= "venue"
        if (o.s("notes") != null) own += "notes" else own -= "notes"
        o["own_fields"] = j(own.toList())
        Unit
    }
    r["update_series_registration_opening"] = { a ->
        val s = ownSeries(a.s("p_series_id"))
        val days = a.i("p_days_before")
        val time = a.s("p_time")
        val valid = (days == null && time == null) || (days != null && days in 0..6 && time != null &&
            Regex("([01]\\d|2[0-3]):[0-5]\\d(:[0-5]\\d)?").matches(time))
        if (!valid) pgFail("registration_opening_invalid")
        s["registration_opens_days_before"] = j(days)
        s["registration_opens_time"] = j(time?.take(5))
        if (days == null) s["priority_enabled"] = j(false)
        occurrencesOf(s).filter { isUpcoming(it) }.forEach { applyOpening(s, it) }
        Unit
    }

    // ── reads ──
    r["get_occurrence"] = fn@{ a ->
        val o = occ(a.s("p_occurrence_id")) ?: return@fn null
        val token = a.s("p_share_token")
        if (!canSee(o, token)) return@fn null
        val s = seriesOf(o)
        JsonObject(mapOf(
            "occurrence" to occJson(o), "series" to publicSeries(s), "confirmed_count" to j(taken(o)),
            "is_organizer" to j(organizes(s)),
            "share_token" to j(o.s("share_token").takeIf { related(o) || token == it }),
        ) + venue(o).associate { it.first to j(it.second) })
    }
    r["list_series_occurrences"] = fn@{ a ->
        val s = series(a.s("p_series_id")) ?: return@fn null
        val token = a.s("p_share_token")
        if (!canSeeSeries(s, token)) return@fn null
        val dates = occurrencesOf(s)
            .filter { a.b("p_include_past") == true || startsAt(it) >= now }
            .filter { organizes(s) || s.s("follow_policy") != "invited" || canSee(it, token) }
            .sortedBy { startsAt(it) }
        obj("series" to publicSeries(s), "occurrences" to dates.map { occJson(it) })
    }
    r["list_occurrence_faces"] = { a ->
        occ(a.s("p_occurrence_id"))?.takeIf { canSee(it, a.s("p_share_token")) }?.let { faces(it) }.orEmpty()
    }
    r["list_occurrences_faces_preview"] = { a ->
        a.strs("p_occurrence_ids").mapNotNull { occ(it) }.filter { canSee(it, null) }.flatMap { faces(it) }
    }
    r["list_occurrences_organizers"] = { a ->
        a.strs("p_occurrence_ids").mapNotNull { occ(it) }.filter { canSee(it, a.s("p_share_token")) }.map { o ->
            val organizer = seriesOf(o).s("organizer_user_id")
            val p = personOfUser(organizer)
            obj("occurrence_id" to o.s("id"), "first_name" to firstName(profile(organizer)?.s("display_name") ?: personName(p)),
                "photo_url" to profile(organizer)?.s("photo_url"), "is_me" to (organizer == uid), "avatar_key" to null, "person_id" to p)
        }
    }
    r["list_occurrence_roster"] = { a ->
        me()
        val o = occOrFail(a.s("p_occurrence_id"))
        if (related(o)) roster(o) else emptyList<JsonObject>()
    }
    r["occurrence_series"] = { a ->
        val p = myPerson()
        a.strs("p_occurrence_ids").mapNotNull { occ(it) }.filter { o ->
            canSee(o, null) || (p != null && db["tournaments"].any { t -> t.s("occurrence_id") == o.s("id") && participates(t, p) })
        }.map { occurrenceSeriesRow(it) }
    }
    r["my_series_occurrences"] = { _ ->
        me()
        db["tournament_series"].filter { s -> organizes(s) || isMember(s) || occurrencesOf(s).any { related(it) } }
            .flatMap { s -> occurrencesOf(s).filter { organizes(s) || s.s("follow_policy") != "invited" || related(it) } }
            .map { occurrenceSeriesRow(it) }
    }
    r["invitation_preview"] = fn@{ a ->
        val o = occ(a.s("p_occurrence_id"))?.takeIf { it.s("share_token") == a.s("p_share_token") } ?: return@fn emptyList<Any>()
        val s = seriesOf(o)
        val organizer = profile(s.s("organizer_user_id"))
        val capacity = o.i("capacity") ?: 0
        val status = when {
            o.s("status") == "cancelled" -> "cancelled"
            startsAt(o) <= now || o.s("status") == "completed" -> "past"
            taken(o) >= capacity -> "full"
            else -> "open"
        }
        listOf(obj("organizer_first_name" to firstName(organizer?.s("display_name")), "organizer_photo_url" to organizer?.s("photo_url"),
            "title" to (o.s("title") ?: s.s("title")), "starts_at" to o.s("starts_at"), "time_zone" to o.s("time_zone"),
            "venue_name" to venue(o).first().second, "format_name" to null, "capacity" to capacity, "going_count" to taken(o),
            "spots_left" to (capacity - taken(o)).coerceAtLeast(0), "status" to status))
    }

    // ── registration and following ──
    r["register_for_occurrence"] = fn@{ a ->
        val p = needPerson()
        val o = occOrFail(a.s("p_occurrence_id"))
        val s = seriesOf(o)
        val viaToken = a.s("p_share_token") != null && a.s("p_share_token") == o.s("share_token")
        if (!related(o) && !viaToken && !isPublic(o)) pgFail("registration requires a valid invitation")
        if (blocked(personOfUser(s.s("organizer_user_id")))) pgFail("blocked")
        if (o.s("status") != "scheduled" || startsAt(o) <= now) pgFail("occurrence is not open for registration")
        val opens = inst(if (isPriorityMember(s, p)) o.s("registration_opens_at") else o.s("public_opens_at"))
        if (opens != null && now < opens) pgFail("registration_not_open")
        myActiveReg(o)?.let { return@fn it }
        register(o, if (!related(o) && !viaToken && needsApproval(o)) "requested" else placeStatus(o))
    }
    r["cancel_occurrence_registration"] = { a ->
        me()
        val reg = myActiveReg(occOrFail(a.s("p_occurrence_id"))) ?: pgFail("active registration not found")
        leave(reg)
        reg
    }
    r["remove_occurrence_registration"] = { a ->
        me()
        val reg = db["occurrence_registrations"].firstOrNull { it.s("id") == a.s("p_registration_id") && it.s("status") in ACTIVE }
            ?: pgFail("manual_registration_not_found")
        if (!organizesOcc(occ(reg.s("occurrence_id"))!!)) pgFail("manual_not_organizer")
        leave(reg)
        Unit
    }
    r["follow_series"] = { a ->
        val u = me()
        val s = series(a.s("p_series_id")) ?: pgFail("series not found")
        val existing = db["series_follows"].firstOrNull { it.s("series_id") == s.s("id") && it.s("user_id") == u }
        if (existing == null && followAccess(s, a.s("p_share_token")).b("can_follow") != true) {
            pgFail("following this series requires a valid invitation")
        }
        val f = existing ?: row("series_id" to s.s("id"), "user_id" to u).also { db["series_follows"].add(it) }
        f["notifications_enabled"] = j(a.b("p_notifications_enabled") ?: true)
        JsonObject(f)
    }

    // ── manual entries and name conflicts ──
    r["add_occurrence_manual_entry"] = { a ->
        me()
        val o = occOrFail(a.s("p_occurrence_id"))
        if (!organizesOcc(o)) pgFail("manual_not_organizer")
        if (!isUpcoming(o)) pgFail("manual_not_open")
        val p = a.s("p_person_id")
        if (p != null && (regsIn(o, *ACTIVE.toTypedArray()).any { it.s("person_id") == p } || manuals(o).any { it.s("person_id") == p })) {
            pgFail("manual_already_listed")
        }
        val name = checkManualName(o, a.s("p_display_name"), null)
        if (taken(o) >= (o.i("capacity") ?: 0)) pgFail("manual_occurrence_full")
        val e = row("id" to newId(), "occurrence_id" to o.s("id"), "display_name" to name, "person_id" to p,
            "homonym_mark" to null, "created_by" to uid, "created_at" to stub.stamp())
        db["manual_entries"].add(e)
        entryJson(e)
    }
    r["remove_occurrence_manual_entry"] = { a ->
        me()
        val e = entryOrFail(a.s("p_entry_id"))
        val o = occ(e.s("occurrence_id"))!!
        if (!organizesOcc(o)) pgFail("manual_not_organizer")
        db["manual_entries"].remove(e)
        promote(o)
        Unit
    }
    r["rename_occurrence_manual_entry"] = { a ->
        me()
        val e = entryOrFail(a.s("p_entry_id"))
        val o = occ(e.s("occurrence_id"))!!
        if (!organizesOcc(o)) pgFail("manual_not_organizer")
        e["display_name"] = j(checkManualName(o, a.s("p_display_name"), e.s("id")))
        e["homonym_mark"] = JsonNull
        entryJson(e)
    }
    r["merge_occurrence_manual_entry"] = { a ->
        me()
        val e = entryOrFail(a.s("p_entry_id"))
        val o = occ(e.s("occurrence_id"))!!
        if (!organizesOcc(o)) pgFail("homonym_not_organizer")
        val same = regsIn(o, "confirmed", "waitlisted").filter { nameKey(personName(it.s("person_id"))) == nameKey(e.s("display_name")) }
        if (same.size != 1) pgFail("homonym_not_mergeable")
        db["manual_entries"].remove(e)
        promote(o)
        Unit
    }
    r["mark_occurrence_homonyms"] = { a ->
        me()
        val o = occOrFail(a.s("p_occurrence_id"))
        if (!organizesOcc(o)) pgFail("homonym_not_organizer")
        val group = members(o).filter { nameKey(memberName(it)) == a.s("p_name_key") }
        if (group.size < 2) pgFail("homonym_nothing_to_mark")
        group.forEachIndexed { i, m -> m["homonym_mark"] = j(i + 1) }
        Unit
    }
    r["list_occurrence_name_conflicts"] = { a ->
        me()
        val o = occOrFail(a.s("p_occurrence_id"))
        if (organizesOcc(o)) conflicts(o) else emptyList<JsonObject>()
    }
    r["list_my_name_conflicts"] = { _ ->
        me()
        db["series_occurrences"].filter { organizesOcc(it) && isUpcoming(it) }.flatMap { o ->
            conflicts(o).map {
                obj("occurrence_id" to o.s("id"), "name_key" to it["name_key"], "display_name" to it["display_name"],
                    "kind" to it["kind"], "member_count" to it.objs("members").size)
            }
        }
    }
    r["list_my_manual_entries"] = { _ ->
        me()
        val p = myPerson()
        db["manual_entries"].filter { p != null && it.s("person_id") == p }.map { e ->
            val o = occ(e.s("occurrence_id"))!!
            val s = seriesOf(o)
            obj("entry_id" to e.s("id"), "occurrence_id" to o.s("id"), "series_id" to s.s("id"), "starts_at" to o.s("starts_at"),
                "title" to (o.s("title") ?: s.s("title")), "schedule_rule" to s.s("schedule_rule"), "time_zone" to o.s("time_zone"),
                "organizer_name" to profile(s.s("organizer_user_id"))?.s("display_name"), "share_token" to o.s("share_token"))
        }
    }
    r["leave_manual_entry"] = { a ->
        val p = needPerson()
        val o = occOrFail(a.s("p_occurrence_id"))
        val e = manuals(o).firstOrNull { it.s("person_id") == p } ?: pgFail("manual_entry_not_found")
        db["manual_entries"].remove(e)
        promote(o)
        Unit
    }

    // ── invitations ──
    r["invite_to_series"] = fn@{ a ->
        me()
        val s = series(a.s("p_series_id")) ?: return@fn "not_allowed"
        val mayInvite = organizes(s) ||
            (s.b("invites_organizer_only") != true && (isMember(s) || occurrencesOf(s).any { myActiveReg(it) != null }))
        if (!mayInvite) return@fn "not_allowed"
        val target = a.s("p_person_id")
        inviteRefusal(target)?.let { return@fn it }
        val existing = db["series_invites"].firstOrNull { it.s("series_id") == s.s("id") && it.s("invitee_person_id") == target }
        when {
            existing?.s("status") == "pending" -> "already_sent"
            existing?.s("status") == "declined" -> "declined"
            existing != null ||
                db["series_follows"].any { it.s("series_id") == s.s("id") && it.s("user_id") == userOfPerson(target) } -> "not_allowed"
            else -> { addSeriesInvite(s, target!!); "sent" }
        }
    }
    r["invite_to_occurrence"] = fn@{ a ->
        me()
        val o = occOrFail(a.s("p_occurrence_id"))
        val s = seriesOf(o)
        if (!organizes(s) && (s.b("invites_organizer_only") == true || myActiveReg(o) == null)) return@fn "not_allowed"
        if (!isUpcoming(o)) return@fn "not_open"
        val target = a.s("p_person_id")
        inviteRefusal(target)?.let { return@fn it }
        if (regsIn(o, *ACTIVE.toTypedArray()).any { it.s("person_id") == target } || manuals(o).any { it.s("person_id") == target }) {
            return@fn "already_in"
        }
        val existing = db["occurrence_invites"].firstOrNull { it.s("occurrence_id") == o.s("id") && it.s("invitee_person_id") == target }
        when (existing?.s("status")) {
            "pending" -> return@fn "already_sent"
            "declined" -> return@fn "declined"
        }
        db["occurrence_invites"].add(row("id" to newId(), "occurrence_id" to o.s("id"), "inviter_user_id" to uid,
            "inviter_person_id" to myPerson(), "invitee_person_id" to target, "status" to "pending", "sent_at" to iso(now),
            "responded_at" to null))
        val seriesInvite = db["series_invites"].any { it.s("series_id") == s.s("id") && it.s("invitee_person_id") == target }
        if (a.b("p_include_series") == true && !seriesInvite) {
            addSeriesInvite(s, target!!)
        }
        "sent"
    }
    r["list_occurrence_invitee_states"] = { a ->
        val o = occOrFail(a.s("p_occurrence_id"))
        if (!related(o)) emptyList<JsonObject>() else db["occurrence_invites"]
            .filter { it.s("occurrence_id") == o.s("id") && it.s("status") in setOf("pending", "declined") }
            .map { obj("person_id" to it.s("invitee_person_id"), "state" to it.s("status")) }
    }
    r["list_invite_candidates"] = { a ->
        me()
        val target = a.s("p_person_id")
        val dates = db["series_occurrences"].filter { isUpcoming(it) && (organizesOcc(it) || myActiveReg(it) != null) }
        dates.sortedBy { startsAt(it) }.map { o ->
            val s = seriesOf(o)
            val status = regsIn(o, *ACTIVE.toTypedArray()).firstOrNull { it.s("person_id") == target }?.s("status")
                ?: "manual".takeIf { manuals(o).any { it.s("person_id") == target } }
            obj("occurrence_id" to o.s("id"), "series_id" to s.s("id"), "starts_at" to o.s("starts_at"),
                "title" to (o.s("title") ?: s.s("title")), "schedule_rule" to s.s("schedule_rule"), "time_zone" to o.s("time_zone"), "is_organizer" to organizes(s),
                "list_open" to (inst(o.s("registration_opens_at"))?.let { it <= now } ?: true),
                "has_room" to (taken(o) < (o.i("capacity") ?: 0)), "person_status" to status, "share_token" to o.s("share_token"))
        }
    }
    // The four below and the priority/follow-policy setters serve OccurrenceInvitesClient (names chosen here).
    r["list_occurrence_invites"] = { a ->
        val o = occOrFail(a.s("p_occurrence_id"))
        val p = myPerson()
        db["occurrence_invites"].filter { it.s("occurrence_id") == o.s("id") }
            .filter { organizesOcc(o) || it.s("inviter_user_id") == uid || (p != null && it.s("invitee_person_id") == p) }
            .map { inv ->
                val invitee = inv.s("invitee_person_id")
                obj("invite_id" to inv.s("id"), "inviter_person_id" to inv.s("inviter_person_id"),
                    "inviter_name" to (profile(inv.s("inviter_user_id"))?.s("display_name") ?: personName(inv.s("inviter_person_id"))),
                    "invitee_person_id" to invitee, "invitee_name" to personName(invitee), "invitee_photo_url" to personPhoto(invitee),
                    "invitee_avatar_key" to null, "status" to inv.s("status"), "is_mine" to (inv.s("inviter_user_id") == uid),
                    "is_for_me" to (p != null && invitee == p), "sent_at" to inv.s("sent_at"), "responded_at" to inv.s("responded_at"))
            }
    }
    r["list_my_occurrence_invites"] = { _ ->
        me()
        val p = myPerson()
        db["occurrence_invites"].filter { p != null && it.s("invitee_person_id") == p && it.s("status") == "pending" }
            .groupBy { it.s("occurrence_id") }
            .mapNotNull { (id, invites) ->
                val o = occ(id)?.takeIf { isUpcoming(it) } ?: return@mapNotNull null
                val s = seriesOf(o)
                val inviters = invites.mapNotNull { profile(it.s("inviter_user_id"))?.s("display_name") ?: personName(it.s("inviter_person_id")) }
                obj("occurrence_id" to id, "series_id" to s.s("id"), "share_token" to o.s("share_token"),
                    "title" to (o.s("title") ?: s.s("title")), "starts_at" to o.s("starts_at"), "time_zone" to o.s("time_zone"),
                    "inviter_names" to inviters)
            }
    }
    r["decline_occurrence_invite"] = fn@{ a ->
        val p = needPerson()
        val o = occOrFail(a.s("p_occurrence_id"))
        if (myActiveReg(o) != null) return@fn "already_in"
        val pending = db["occurrence_invites"]
            .filter { it.s("occurrence_id") == o.s("id") && it.s("invitee_person_id") == p && it.s("status") == "pending" }
        if (pending.isEmpty()) return@fn "no_invite"
        pending.forEach { it["status"] = j("declined"); it["responded_at"] = j(iso(now)) }
        "declined"
    }
    r["series_follow_access"] = fn@{ a ->
        val s = series(a.s("p_series_id")) ?: return@fn null
        if (!canSeeSeries(s, a.s("p_share_token"))) return@fn null
        followAccess(s, a.s("p_share_token"))
    }
    r["set_series_follow_policy"] = fn@{ a ->
        me()
        val s = series(a.s("p_series_id"))?.takeIf { organizes(it) } ?: return@fn false
        val policy = a.s("p_policy")?.takeIf { it == "open" || it == "invited" } ?: return@fn false
        s["follow_policy"] = j(policy)
        true
    }
    r["list_series_priority_people"] = { a ->
        val s = ownSeries(a.s("p_series_id"))
        val names = LinkedHashMap<String, String?>()
        db["priority_members"].filter { it.s("series_id") == s.s("id") }.forEach { names[it.s("person_id")!!] = null }
        for (o in occurrencesOf(s)) {
            regs(o).forEach { names.putIfAbsent(it.s("person_id")!!, null) }
            manuals(o).forEach { e -> e.s("person_id")?.let { names.putIfAbsent(it, e.s("display_name")) } }
            db["occurrence_invites"].filter { it.s("occurrence_id") == o.s("id") }
                .forEach { names.putIfAbsent(it.s("invitee_person_id")!!, null) }
        }
        db["series_invites"].filter { it.s("series_id") == s.s("id") }.forEach { names.putIfAbsent(it.s("invitee_person_id")!!, null) }
        names.remove(myPerson())
        names.map { (p, typed) ->
            obj("person_id" to p, "display_name" to (personName(p) ?: typed ?: ""), "photo_url" to personPhoto(p), "avatar_key" to null,
                "is_member" to isPriorityMember(s, p), "has_account" to (userOfPerson(p) != null))
        }
    }
    r["set_series_priority_member"] = { a ->
        val s = ownSeries(a.s("p_series_id"))
        val p = a.s("p_person_id") ?: pgFail("p_person_id is required")
        db["priority_members"].removeAll { it.s("series_id") == s.s("id") && it.s("person_id") == p }
        if (a.b("p_member") == true) db["priority_members"].add(row("series_id" to s.s("id"), "person_id" to p))
        true
    }
    r["set_series_priority"] = { a ->
        val s = ownSeries(a.s("p_series_id"))
        val enabled = a.b("p_enabled") ?: pgFail("p_enabled is required")
        if (enabled && s.i("registration_opens_days_before") == null) pgFail("needs_opening")
        s["priority_enabled"] = j(enabled)
        occurrencesOf(s).filter { isUpcoming(it) }.forEach { applyOpening(s, it) }
        enabled
    }
    r["set_series_invites_organizer_only"] = { a ->
        val s = ownSeries(a.s("p_series_id"))
        val value = a.b("p_value") ?: pgFail("p_value is required")
        s["invites_organizer_only"] = j(value)
        value
    }

    // ── open retas ──
    r["list_open_occurrences"] = { a ->
        val from = inst(a.s("p_from")) ?: Instant.MIN
        val to = inst(a.s("p_to")) ?: Instant.MAX
        val lat = a.d("p_lat")
        val lng = a.d("p_lng")
        db["series_occurrences"].filter { o ->
            isPublic(o) && startsAt(o) in from..to && !blocked(personOfUser(seriesOf(o).s("organizer_user_id")))
        }.sortedBy { startsAt(it) }.map { o ->
            val s = seriesOf(o)
            val v = venue(o).toMap()
            val organizer = s.s("organizer_user_id")
            val vLat = (v["venue_lat"] as? JsonPrimitive)?.content?.toDoubleOrNull()
            val vLng = (v["venue_lng"] as? JsonPrimitive)?.content?.toDoubleOrNull()
            JsonObject(v.mapValues { j(it.value) } + mapOf(
                "occurrence_id" to j(o.s("id")), "series_id" to j(s.s("id")), "title" to j(o.s("title") ?: s.s("title")),
                "starts_at" to j(o.s("starts_at")), "time_zone" to j(o.s("time_zone")), "capacity" to j(o.i("capacity")),
                "confirmed_count" to j(taken(o)), "entry_mode" to j(o.s("open_entry_mode") ?: "confirm"),
                "court_cost" to j(o.s("open_court_cost")),
                "distance_km" to j(
                    if (lat != null && lng != null && vLat != null && vLng != null) distanceKm(lat, lng, vLat, vLng) else null,
                ),
                "organizer_first_name" to j(firstName(profile(organizer)?.s("display_name"))),
                "organizer_photo_url" to j(profile(organizer)?.s("photo_url")), "organizer_avatar_key" to JsonNull,
                "organizer_person_id" to j(personOfUser(organizer)), "is_organizer" to j(organizes(s)),
                "my_status" to j(myActiveReg(o)?.s("status")),
            ))
        }
    }
    r["list_open_occurrence_faces"] = { a ->
        val me = myPerson()
        occ(a.s("p_occurrence_id"))?.takeIf { canSee(it, null) }?.let { o ->
            faces(o).map { f ->
                val p = f.s("person_id")
                val contact = me != null && p != null && db["friend_marks"].any {
                    it.s("state") == "added" && ((it.s("user_id") == uid && it.s("person_id") == p) ||
                        (it.s("user_id") == userOfPerson(p) && it.s("person_id") == me))
                }
                val hidden = f.b("is_me") != true && !contact && setting(userOfPerson(p), "hide_from_strangers", false)
                obj("slot" to f["slot"], "first_name" to if (hidden) null else f["first_name"],
                    "photo_url" to if (hidden) null else f["photo_url"], "is_me" to f["is_me"], "hidden" to hidden, "avatar_key" to null, "person_id" to if (hidden) null else p,
                    "manual_without_account" to f["manual_without_account"])
            }
        }.orEmpty()
    }
    r["request_open_spot"] = { a ->
        needPerson()
        val o = occOrFail(a.s("p_occurrence_id"))
        if (!isPublic(o) && !related(o)) pgFail("occurrence is not open for registration")
        if (blocked(personOfUser(seriesOf(o).s("organizer_user_id")))) pgFail("blocked")
        if (!isUpcoming(o)) pgFail("occurrence is not open for registration")
        register(o, if (o.s("open_entry_mode") == "instant") placeStatus(o) else "requested").s("id")
    }
    r["cancel_open_request"] = { a ->
        me()
        val reg = myActiveReg(occOrFail(a.s("p_occurrence_id"))) ?: pgFail("active registration not found")
        leave(reg)
        "cancelled"
    }
    r["set_occurrence_open"] = { a ->
        val o = ownOcc(a.s("p_occurrence_id"))
        val open = a.b("p_open") ?: pgFail("p_open is required")
        if (open && !hasLocation(o)) pgFail("needs_location")
        openSettings(o, open, a)
        Unit
    }
    r["list_open_requests"] = { a ->
        regsIn(ownOcc(a.s("p_occurrence_id")), "requested").map {
            val p = it.s("person_id")
            obj("registration_id" to it.s("id"), "person_id" to p, "display_name" to (personName(p) ?: ""), "photo_url" to personPhoto(p),
                "avatar_key" to null, "hide_from_strangers" to setting(it.s("user_id"), "hide_from_strangers", false),
                "requested_at" to it.s("created_at"))
        }
    }
    r["respond_open_request"] = { a ->
        me()
        val reg = db["occurrence_registrations"].firstOrNull { it.s("id") == a.s("p_registration_id") && it.s("status") == "requested" }
            ?: pgFail("registration not found")
        val o = occ(reg.s("occurrence_id"))!!
        if (!organizesOcc(o)) pgFail("occurrence not authorized for this user", "42501", 403)
        reg["status"] = j(if (a.b("p_accept") == true) placeStatus(o) else "cancelled")
        reg.s("status")
    }
    r["series_open_state"] = { a ->
        val s = ownSeries(a.s("p_series_id"))
        obj("open_to_public" to (s.b("open_to_public") == true), "open_entry_mode" to s.s("open_entry_mode"),
            "open_court_cost" to s.s("open_court_cost"))
    }
    r["set_series_open"] = { a ->
        val s = ownSeries(a.s("p_series_id"))
        val open = a.b("p_open") ?: pgFail("p_open is required")
        if (open && s.s("venue_lat") == null) pgFail("needs_location")
        openSettings(s, open, a)
        occurrencesOf(s).filter { isUpcoming(it) && (!open || hasLocation(it)) }.forEach { openSettings(it, open, a) }
        Unit
    }
}

private fun openSettings(target: Row, open: Boolean, a: JsonObject) {
    val mode = a.s("p_entry_mode")
    if (mode != null && mode != "confirm" && mode != "instant") pgFail("invalid entry mode")
    if (codePoints(a.s("p_court_cost")) > 80) pgFail("court cost too long")
    target["open_to_public"] = j(open)
    target["open_entry_mode"] = j(mode ?: target.s("open_entry_mode") ?: "confirm")
    if (a.has("p_court_cost")) target["open_court_cost"] = j(a.s("p_court_cost")?.trim()?.ifEmpty { null })
}
