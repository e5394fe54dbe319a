/*
 * BackendStub's people and results: the account's person, friend marks and suggestions, contact
 * matching, blocks, reports and privacy switches, uploaded tournaments and the results read from them,
 * guest result links and their claims, live snapshots and the shared round timer, push devices, app flags.
 */
package stubs

import java.security.MessageDigest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

private val REPORT_REASONS = setOf("abuse", "fake", "inappropriate", "no_show", "other")

/** Delay between a timer change and the moment it takes effect (the client assumes exactly this). */
private const val TIMER_DELAY_MS = 3_000L

internal fun participates(t: Row, p: String) =
    t.objs("standings").any { it.s("person_id") == p } || t.objs("participations").any { it.s("person_id") == p }

private fun Ctx.visibleTournament(t: Row) = t.b("is_private") != true || t.s("host_user_id") == uid

/** OccurrenceTournamentResult: the tournament as uploaded (without host and privacy) and its rows, user_id resolved. */
private fun Ctx.resultJson(t: Row) = obj(
    "tournament" to JsonObject((t["tournament"] as JsonObject).filterKeys { it != "host_user_id" && it != "is_private" }),
    "standings" to t.objs("standings").map { JsonObject(it + ("user_id" to j(userOfPerson(it.s("person_id"))))) },
    "matches" to t["matches"],
)

private fun Ctx.account(p: String?) = obj("person_id" to p, "display_name" to personName(p), "photo_url" to personPhoto(p))
private fun Ctx.accountPersons() = db["persons"].filter { it.s("user_id") != null }.map { it.s("id")!! }

private fun Ctx.block(p: String) {
    val u = me()
    if (db["blocks"].none { it.s("user_id") == u && it.s("person_id") == p }) {
        db["blocks"].add(row("user_id" to u, "person_id" to p, "created_at" to iso(now)))
    }
    val mine = myPerson()
    db["friend_marks"].removeAll {
        (it.s("user_id") == u && it.s("person_id") == p) || (it.s("user_id") == userOfPerson(p) && it.s("person_id") == mine)
    }
}

private fun Ctx.guest(token: String?) =
    db["guest_results"].firstOrNull { it.s("share_token") == token && (inst(it.s("expires_at"))?.let { e -> e > now } ?: true) }

private fun Ctx.claimJson(c: Row): JsonObject? = guest(c.s("share_token"))?.let { g ->
    obj("share_token" to c.s("share_token"), "player_name" to c.s("player_name"), "claimed_at" to c.s("claimed_at"),
        "result" to g["result"], "link_expires_at" to g.s("expires_at"))
}

private fun sha256(text: String) =
    MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()).joinToString("") { "%02x".format(it) }

private fun Ctx.snapshotWithTimer(snapshot: JsonObject, occurrenceId: String?): JsonObject {
    val timer = db["live_timers"].firstOrNull { it.s("occurrence_id") == occurrenceId } ?: return snapshot
    return JsonObject(snapshot + ("timer" to JsonObject(timer.filterKeys { it != "occurrence_id" })))
}

internal fun installPeopleRpcs(stub: BackendStub) {
    val r = stub.rpcs

    // ── the account's person ──
    r["resolve_or_link_person"] = { a ->
        val u = me()
        val name = cleanName(a.s("p_display_name"))
        val mine = db["persons"].firstOrNull { it.s("user_id") == u }
        val given = db["persons"].firstOrNull { it.s("id") == a.s("p_person_id") }
        val p = when {
            mine != null -> mine
            given != null -> given.also { if (it.s("user_id") != null) pgFail("person belongs to another account") }
            else -> row("id" to (a.s("p_person_id") ?: newId()), "created_at" to iso(now)).also { db["persons"].add(it) }
        }
        p["user_id"] = j(u)
        if (name.isNotEmpty()) p["display_name"] = j(name)
        p.s("id")
    }
    r["my_person_id"] = { _ -> myPerson() }

    // ── friends ──
    r["list_friend_marks"] = { _ ->
        val u = me()
        db["friend_marks"].filter { it.s("user_id") == u }.map {
            obj("person_id" to it.s("person_id"), "state" to it.s("state"), "updated_at" to it.s("updated_at"),
                "display_name" to personName(it.s("person_id")), "photo_url" to personPhoto(it.s("person_id")))
        }
    }
    r["set_friend_mark"] = fn@{ a ->
        val u = me()
        val p = a.s("p_person_id") ?: pgFail("p_person_id is required")
        val state = a.s("p_state")?.takeIf { it == "added" || it == "removed" } ?: pgFail("invalid mark state")
        if (p == myPerson()) return@fn "self"
        if (blocked(p)) return@fn "blocked"
        val mark = db["friend_marks"].firstOrNull { it.s("user_id") == u && it.s("person_id") == p }
            ?: row("user_id" to u, "person_id" to p).also { db["friend_marks"].add(it) }
        mark["state"] = j(state)
        mark["updated_at"] = j(iso(now))
        "ok"
    }
    r["list_added_me"] = { _ ->
        me()
        val mine = myPerson()
        db["friend_marks"].filter { mine != null && it.s("person_id") == mine && it.s("state") == "added" && it.s("user_id") != uid }
            .mapNotNull { m ->
                val p = personOfUser(m.s("user_id"))?.takeIf { !blocked(it) } ?: return@mapNotNull null
                obj("person_id" to p, "display_name" to personName(p), "photo_url" to personPhoto(p), "added_at" to m.s("updated_at"))
            }
    }
    r["search_accounts"] = { a ->
        me()
        val q = nameKey(a.s("p_query"))
        if (q.length < 2) emptyList<JsonObject>() else accountPersons()
            .filter { it != myPerson() && !blocked(it) && nameKey(personName(it)).contains(q) }
            .take(30).map { account(it) }
    }
    r["suggest_people"] = { _ ->
        val u = me()
        val mine = myPerson()
        val marked = db["friend_marks"].filter { it.s("user_id") == u }.mapNotNull { it.s("person_id") }.toSet()
        val added = db["friend_marks"].filter { it.s("user_id") == u && it.s("state") == "added" }.mapNotNull { it.s("person_id") }
        val reasons = LinkedHashMap<String, String>()
        db["friend_marks"].filter { mine != null && it.s("person_id") == mine && it.s("state") == "added" }
            .mapNotNull { personOfUser(it.s("user_id")) }.forEach { reasons.putIfAbsent(it, "added_you") }
        db["series_occurrences"].filter { o -> myActiveReg(o) != null || organizesOcc(o) }.forEach { o ->
            val organizer = personOfUser(seriesOf(o).s("organizer_user_id"))
            (regsIn(o, *ACTIVE.toTypedArray()).mapNotNull { it.s("person_id") } + listOfNotNull(organizer))
                .forEach { reasons.putIfAbsent(it, "event") }
        }
        db["friend_marks"].filter { m -> m.s("state") == "added" && added.any { userOfPerson(it) == m.s("user_id") } }
            .mapNotNull { it.s("person_id") }.forEach { reasons.putIfAbsent(it, "friend_of_friend") }
        reasons.filter { (p, _) -> p != mine && p !in marked && userOfPerson(p) != null && !blocked(p) && personName(p) != null }
            .map { (p, reason) -> JsonObject(account(p) + ("reason" to j(reason))) }
    }
    r["match_contact_hashes"] = { a ->
        me()
        val wanted = a.strs("p_hashes").map { it.lowercase() }.toSet()
        accountPersons().filter { it != myPerson() && setting(userOfPerson(it), "discoverable", true) }.flatMap { p ->
            val u = userOfPerson(p)!!
            val (email, phone) = stub.auth.contact(u)
            val phones = listOfNotNull(phone, profile(u)?.s("phone")).map { "+" + it.filter(Char::isDigit) }
            (listOfNotNull(email?.trim()?.lowercase()) + phones).map { sha256(it) }.filter { it in wanted }.distinct().map { h ->
                obj("hash" to h, "person_id" to p, "display_name" to (personName(p) ?: ""), "photo_url" to personPhoto(p))
            }
        }
    }
    r["set_contact_discoverable"] = { a -> putSetting("discoverable", a.b("p_enabled")) }
    // No social link can be stored here (see the social-friends function), and no account signs in with Facebook.
    r["friends_settings"] = { _ ->
        listOf(obj("discoverable" to setting(me(), "discoverable", true), "facebook_saved" to false, "facebook_sign_in" to false))
    }
    r["forget_social_link"] = { _ -> me(); Unit }

    // ── people, privacy, safety ──
    r["block_person"] = { a ->
        val p = a.s("p_person_id") ?: pgFail("p_person_id is required")
        if (p == myPerson()) pgFail("cannot block yourself")
        block(p)
    }
    r["unblock_person"] = { a ->
        val u = me()
        db["blocks"].removeAll { it.s("user_id") == u && it.s("person_id") == a.s("p_person_id") }
        Unit
    }
    r["list_my_blocks"] = { _ ->
        val u = me()
        db["blocks"].filter { it.s("user_id") == u }
            .map { obj("person_id" to it.s("person_id"), "display_name" to personName(it.s("person_id"))) }
    }
    r["list_hidden_persons"] = { a ->
        val u = me()
        val mine = myPerson()
        a.strs("p_person_ids").distinct().mapNotNull { p ->
            when {
                db["blocks"].any { it.s("user_id") == u && it.s("person_id") == p } -> obj("person_id" to p, "reason" to "blocked")
                mine != null && db["blocks"].any { it.s("user_id") == userOfPerson(p) && it.s("person_id") == mine } ->
                    obj("person_id" to p, "reason" to "blocked_you")
                else -> null
            }
        }
    }
    r["list_account_persons"] = { a -> a.strs("p_person_ids").distinct().filter { userOfPerson(it) != null }.map { account(it) } }
    r["report_person"] = { a ->
        val u = me()
        val p = a.s("p_person_id") ?: pgFail("p_person_id is required")
        val reason = a.s("p_reason")?.takeIf { it in REPORT_REASONS } ?: pgFail("invalid report reason")
        db["reports"].add(
            row("user_id" to u, "person_id" to p, "reason" to reason, "details" to a.s("p_details"), "created_at" to iso(now)),
        )
        if (a.b("p_also_block") == true && p != myPerson()) block(p)
        Unit
    }
    r["hide_from_strangers_setting"] = { _ -> setting(me(), "hide_from_strangers", false) }
    r["set_hide_from_strangers"] = { a -> putSetting("hide_from_strangers", a.b("p_enabled")) }
    r["game_visible_setting"] = { _ -> setting(me(), "game_visible", true) }
    r["set_game_visible"] = { a -> putSetting("game_visible", a.b("p_enabled")) }

    // ── tournaments and results ──
    r["replace_tournament_snapshot"] = fn@{ a ->
        val u = me()
        val t = a["p_tournament"] as? JsonObject ?: pgFail("p_tournament is required")
        val id = t.s("id") ?: pgFail("p_tournament.id is required")
        val revision = t.i("source_revision") ?: 0
        if (t.s("host_user_id") != u) pgFail("tournament not owned by current user")
        if (revision <= 0) pgFail("source_revision must be positive")
        val content = obj(
            "tournament" to t, "standings" to a["p_standings"], "matches" to a["p_matches"], "participations" to a["p_participations"],
        )
        val stored = db["tournaments"].firstOrNull { it.s("id") == id }
        if (stored != null) {
            if (stored.s("host_user_id") != u) pgFail("tournament not owned by current user")
            val old = stored.i("source_revision") ?: 0
            if (revision < old) pgFail("stale revision")
            if (revision == old) {
                if (stored["content"] == content) return@fn Unit
                pgFail("conflicting content for the same revision")
            }
            db["tournaments"].remove(stored)
        }
        db["tournaments"].add(row(
            "id" to id, "host_user_id" to u, "source_revision" to revision, "is_private" to (t.b("is_private") == true),
            "occurrence_id" to t.s("occurrence_id"), "tournament" to t, "standings" to j(a["p_standings"]),
            "matches" to j(a["p_matches"]), "participations" to j(a["p_participations"]), "content" to content))
        Unit
    }
    r["save_tournament_record"] = { a ->
        val u = me()
        val id = a.s("p_tournament_id") ?: pgFail("p_tournament_id is required")
        if (db["tournaments"].any { it.s("id") == id && it.s("host_user_id") != u }) pgFail("tournament not owned by current user")
        val revision = a.i("p_source_revision") ?: 0
        val stored = db["hosted_records"].firstOrNull { it.s("user_id") == u && it.s("tournament_id") == id }
        if (stored == null || (stored.i("source_revision") ?: 0) <= revision) {
            stored?.let { db["hosted_records"].remove(it) }
            db["hosted_records"].add(row("user_id" to u, "tournament_id" to id, "source_revision" to revision,
                "record" to (a.s("p_record") ?: pgFail("p_record is required"))))
        }
        Unit
    }
    r["list_my_hosted_records"] = { _ ->
        val u = me()
        db["hosted_records"].filter { it.s("user_id") == u }.map {
            obj("tournament_id" to it.s("tournament_id"), "source_revision" to it.i("source_revision"), "record" to it.s("record"))
        }
    }
    r["list_my_tournament_results"] = { _ ->
        me()
        val p = myPerson()
        db["tournaments"].filter { p != null && participates(it, p) && visibleTournament(it) }.map { resultJson(it) }
    }
    r["get_my_tournament_by_occurrence"] = { a ->
        me()
        db["tournaments"].filter { it.s("occurrence_id") == a.s("p_occurrence_id") && visibleTournament(it) }
            .maxByOrNull { it.i("source_revision") ?: 0 }?.let { resultJson(it) }
    }
    r["list_series_results"] = { a ->
        val o = occ(a.s("p_occurrence_id"))?.takeIf { canSee(it, a.s("p_share_token")) }
        val dates = o?.let { occurrencesOf(seriesOf(it)).mapNotNull { d -> d.s("id") }.toSet() }.orEmpty()
        db["tournaments"].filter { it.s("occurrence_id") in dates && visibleTournament(it) }.map { resultJson(it) }
    }
    r["get_person_game"] = fn@{ a ->
        val p = a.s("p_person_id") ?: pgFail("p_person_id is required")
        val owner = userOfPerson(p)
        if (owner != null && owner != uid && !setting(owner, "game_visible", true)) return@fn obj("visible" to false)
        obj("visible" to true, "tournaments" to db["tournaments"].filter { it.b("is_private") != true && participates(it, p) }.map { t ->
            val info = t["tournament"] as JsonObject
            obj("id" to t.s("id"), "played_at" to info.s("played_at"), "format" to info.s("format"),
                "players" to t.objs("participations").map {
                    obj("participation_id" to it.s("participation_id"), "person_id" to it.s("person_id"))
                },
                "matches" to t.objs("matches").filter {
                    it.s("phase") == "regular" && it.i("round_number") != null && it.i("score1") != null && it.i("score2") != null
                }.map {
                    obj("round" to it.i("round_number"), "pair1" to it["pair1_participation_ids"], "pair2" to it["pair2_participation_ids"],
                        "score1" to it.i("score1"), "score2" to it.i("score2"))
                })
        })
    }

    // ── guest result links (rows of guest_results: share_token, result, expires_at; seeded, no client call makes them) ──
    r["get_guest_result"] = { a ->
        guest(a.s("p_share_token"))?.let { g -> JsonObject((g["result"] as JsonObject) + ("expires_at" to j(g["expires_at"]))) }
    }
    r["claim_guest_result"] = { a ->
        if (uid == null) pgFail("guest_claim_not_signed_in")
        if (myPerson() == null) pgFail("guest_claim_no_account")
        val name = cleanName(a.s("p_player_name"))
        if (name.isEmpty() || a.s("p_share_token") == null) pgFail("guest_claim_invalid")
        val g = guest(a.s("p_share_token")) ?: pgFail("guest_claim_not_found")
        val standing = (g["result"] as JsonObject).objs("standings").firstOrNull { nameKey(it.s("player_name")) == nameKey(name) }
            ?: pgFail("guest_claim_name_not_found")
        db["guest_claims"].removeAll { it.s("user_id") == uid && it.s("share_token") == g.s("share_token") }
        val c = row(
            "user_id" to uid, "share_token" to g.s("share_token"), "player_name" to standing.s("player_name"), "claimed_at" to iso(now),
        )
        db["guest_claims"].add(c)
        claimJson(c)
    }
    r["list_my_guest_claims"] = { _ ->
        val u = me()
        db["guest_claims"].filter { it.s("user_id") == u }.mapNotNull { claimJson(it) }
    }

    // ── live following and the round timer ──
    r["publish_live_snapshot"] = { a ->
        me()
        val o = occOrFail(a.s("p_occurrence_id"))
        if (!organizesOcc(o)) pgFail("user does not organize this occurrence", "42501", 403)
        val version = a.i("p_version") ?: pgFail("p_version is required")
        val payload = a["p_payload"] as? JsonObject ?: pgFail("p_payload is required")
        val stored = db["live_snapshots"].firstOrNull { it.s("occurrence_id") == o.s("id") }
        val applied = stored == null || version > (stored.i("version") ?: 0)
        if (applied) {
            stored?.let { db["live_snapshots"].remove(it) }
            val snapshot = JsonObject(
                payload.filterKeys { it != "timer" } + mapOf("version" to j(version), "server_updated_at" to j(iso(now))),
            )
            db["live_snapshots"].add(row("occurrence_id" to o.s("id"), "version" to version, "snapshot" to snapshot))
        }
        val current = db["live_snapshots"].first { it.s("occurrence_id") == o.s("id") }
        obj("applied" to applied, "snapshot" to snapshotWithTimer(current["snapshot"] as JsonObject, o.s("id")))
    }
    r["get_live_snapshot"] = fn@{ a ->
        val o = occ(a.s("p_occurrence_id")) ?: return@fn null
        val token = a.s("p_share_token")
        if (!related(o) && (token == null || (token != o.s("share_token") && token != o.s("live_token")))) return@fn null
        val stored = db["live_snapshots"].firstOrNull { it.s("occurrence_id") == o.s("id") } ?: return@fn null
        snapshotWithTimer(stored["snapshot"] as JsonObject, o.s("id"))
    }
    r["live_server_now"] = { _ -> now.toEpochMilli() }
    r["live_timer_change"] = { a -> timerChange(a) }
    r["live_watch_token"] = { a -> occ(a.s("p_occurrence_id"))?.takeIf { related(it) }?.s("live_token") }

    // ── push devices ──
    r["register_push_device"] = { a ->
        val u = me()
        val token = a.s("p_token")?.takeIf { it.isNotEmpty() } ?: pgFail("p_token is required")
        val environment = a.s("p_environment")?.takeIf { it == "sandbox" || it == "production" } ?: pgFail("invalid environment")
        db["push_devices"].removeAll { it.s("token") == token }
        db["push_devices"].add(row("token" to token, "user_id" to u, "environment" to environment, "language" to a.s("p_language"),
            "region" to a.s("p_region"), "platform" to a.s("p_platform"), "updated_at" to iso(now)))
        Unit
    }
    r["unregister_push_device"] = { a ->
        val u = me()
        db["push_devices"].removeAll { it.s("token") == a.s("p_token") && it.s("user_id") == u }
        Unit
    }

    // ── app flags (AppFlagsClient; name chosen here): rows of app_flags {name, enabled}, seeded ──
    r["app_flags"] = { _ -> JsonObject(db["app_flags"].associate { it.s("name").orEmpty() to j(it.b("enabled") ?: false) }) }
}

/** One change of the occurrence's shared round timer; it takes effect TIMER_DELAY_MS after the server receives it. */
private fun Ctx.timerChange(a: JsonObject): JsonObject {
    me()
    val o = occOrFail(a.s("p_occurrence_id"))
    if (!organizesOcc(o)) pgFail("user does not organize this occurrence", "42501", 403)
    val round = a.i("p_round_index")?.takeIf { it >= 0 } ?: pgFail("live_timer_bad_args")
    val nowMs = now.toEpochMilli()
    val old = db["live_timers"].firstOrNull { it.s("occurrence_id") == o.s("id") }
    if (old != null && nowMs < (old.l("effective_at_ms") ?: 0)) pgFail("live_timer_pending")
    val effective = nowMs + TIMER_DELAY_MS
    val state = old?.s("state")
    val endsAt = old?.l("ends_at_ms")
    val remaining = old?.l("remaining_ms")
    val action = a.s("p_action")
    if (action != "start" && (old == null || old.i("round_index") != round)) {
        pgFail(if (old == null) "live_timer_bad_state" else "live_timer_bad_round")
    }
    val prev = old?.let { obj("state" to state, "ends_at_ms" to endsAt, "remaining_ms" to remaining) }
    val next: Row = when (action) {
        "start" -> {
            val duration = a.l("p_duration_ms")?.takeIf { it > 0 } ?: pgFail("live_timer_bad_args")
            if (old != null && old.i("round_index") == round && state != "ended") pgFail("live_timer_bad_state")
            row(
                "state" to "running", "ends_at_ms" to effective + duration, "remaining_ms" to null,
                "duration_ms" to duration, "prev" to null,
            )
        }
        "pause" -> {
            if (state != "running" || (endsAt ?: 0) <= effective) pgFail("live_timer_bad_state")
            row("state" to "paused", "ends_at_ms" to null, "remaining_ms" to endsAt!! - effective, "prev" to prev)
        }
        "resume" -> {
            if (state != "paused") pgFail("live_timer_bad_state")
            row("state" to "running", "ends_at_ms" to effective + (remaining ?: 0), "remaining_ms" to null, "prev" to prev)
        }
        "add", "set" -> {
            val value = a.l(if (action == "add") "p_delta_ms" else "p_remaining_ms") ?: pgFail("live_timer_bad_args")
            if (action == "set" && value < 0) pgFail("live_timer_bad_args")
            when (state) {
                "running" ->
                    row("ends_at_ms" to maxOf(effective, if (action == "add") endsAt!! + value else effective + value), "prev" to prev)
                "paused" -> row("remaining_ms" to maxOf(0L, if (action == "add") (remaining ?: 0) + value else value), "prev" to prev)
                else -> pgFail("live_timer_bad_state")
            }
        }
        "end" -> {
            if (state == "ended") pgFail("live_timer_bad_state")
            row("state" to "ended", "ends_at_ms" to null, "remaining_ms" to null, "prev" to prev)
        }
        else -> pgFail("live_timer_bad_args")
    }
    val timer: Row = old ?: row("occurrence_id" to o.s("id"), "revision" to 0L).also { db["live_timers"].add(it) }
    timer.putAll(next)
    timer["round_index"] = j(round)
    timer["revision"] = j((timer.l("revision") ?: 0) + 1)
    timer["effective_at_ms"] = j(effective)
    timer.putIfAbsent("duration_ms", j(0L))
    return JsonObject(timer.filterKeys { it != "occurrence_id" })
}
