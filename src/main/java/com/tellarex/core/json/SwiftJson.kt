/*
 * Converts tournament records, active sessions and everything nested in them (players, matches,
 * rounds, standings, configuration, playoff brackets, KOC courts) to and from
 * kotlinx.serialization JSON trees by hand, with no generated serializers. Each type has a
 * ToJson/FromJson pair. Encoders build objects with buildJsonObject and call the encoders of
 * nested types down the tree. Decoders walk the parsed tree through the private readers at the end
 * (obj, array, req, opt, int, string, bool, enumValue), which throw SerializationException on the
 * first mismatch. Dates travel as seconds relative to REFERENCE_DATE_EPOCH_MILLIS, and UUIDs are
 * uppercased in both directions. Only recordFromJson catches failures field by field and
 * substitutes defaults.
 */
package com.tellarex.core.json

import com.tellarex.core.model.ActiveKOCSession
import com.tellarex.core.model.ActiveTournamentSession
import com.tellarex.core.model.KOCPendingResult
import com.tellarex.core.model.PlayerInput
import com.tellarex.core.model.PlayoffBracket
import com.tellarex.core.model.PlayoffFormat
import com.tellarex.core.model.PlayoffMatch
import com.tellarex.core.model.PlayoffPairingStrategy
import com.tellarex.core.model.PlayoffRoundStage
import com.tellarex.core.model.PlayoffTeam
import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentConfigurationSnapshot
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.model.kocChampionRuleFromRawValue
import com.tellarex.engine.CourtSide
import com.tellarex.engine.KOCCourt
import com.tellarex.engine.KOCPartnerMode
import com.tellarex.engine.Match
import com.tellarex.engine.MexicanoPairingMode
import com.tellarex.engine.Pair
import com.tellarex.engine.PersonID
import com.tellarex.engine.Player
import com.tellarex.engine.PlayerClub
import com.tellarex.engine.PlayerGender
import com.tellarex.engine.Round
import com.tellarex.engine.Standing
import com.tellarex.engine.StandingsCriterion
import com.tellarex.engine.StandingsTiebreakOrder
import com.tellarex.engine.TournamentFormatID

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Equivalente a `JSONEncoder` / `JSONDecoder` con `dateEncodingStrategy = .deferredToDate`; al leer
 * un registro, los campos opcionales ilegibles se toleran (tolerancia de lectura).
 */
object SwiftJson {
    /** Deferred-to-Date: los `Date` viajan en segundos desde 2001-01-01 (epoch Apple). */
    const val REFERENCE_DATE_EPOCH_MILLIS = 978_307_200_000L

    /**
     * Only parseToJsonElement uses this instance; encoding turns the built tree into text with
     * JsonElement.toString. ignoreUnknownKeys therefore has no effect on the hand-written readers,
     * which simply never look up keys they do not know.
     */
    val format: Json =
        Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }

    // --- Entradas de alto nivel ---

    fun encodeRecord(record: TournamentRecord): String = recordToJson(record).toString()

    /**
     * Malformed text fails while parsing. A missing or mistyped required field fails inside
     * recordFromJson.
     */
    fun decodeRecord(text: String): TournamentRecord =
        recordFromJson(format.parseToJsonElement(text))

    fun encodeRecords(records: List<TournamentRecord>): String =
        JsonArray(records.map(::recordToJson)).toString()

    /**
     * The top level must be a JSON array. One element that lacks a required field (id, date,
     * standings or rounds) makes the whole call throw, not just that element.
     */
    fun decodeRecords(text: String): List<TournamentRecord> =
        array(format.parseToJsonElement(text)).map(::recordFromJson)

    fun encodeSession(session: ActiveTournamentSession): String =
        sessionToJson(session).toString()

    fun decodeSession(text: String): ActiveTournamentSession =
        sessionFromJson(format.parseToJsonElement(text))

    // --- Primitivas de Date / UUID ---

    fun dateToJson(epochMillis: Long): JsonPrimitive {
        // The offset in milliseconds becomes seconds with exact decimal arithmetic. For example,
        // REFERENCE_DATE_EPOCH_MILLIS + 1500 gives 1500, then 1.500, then "1.5", and
        // REFERENCE_DATE_EPOCH_MILLIS + 2000 gives "2" after stripTrailingZeros. Earlier instants
        // give negative seconds.
        val seconds =
            BigDecimal.valueOf(epochMillis - REFERENCE_DATE_EPOCH_MILLIS)
                .movePointLeft(3).stripTrailingZeros().toPlainString()
        // Emitting the text as an unquoted literal writes it as a JSON number while keeping the
        // exact decimal digits, with no round trip through Double.
        return JsonUnquotedLiteral(seconds)
    }

    fun dateFromJson(element: JsonElement): Long {
        val literal = primitive(element)
        // A quoted value such as "1.5" is rejected even when its text is numeric. Only a bare JSON
        // number is accepted.
        if (literal.isString) fail("Se esperaba una fecha numérica")
        val seconds = BigDecimal(literal.content)
        // Seconds go back to whole milliseconds with banker's rounding. For example, 0.0015 gives
        // 1.5, which rounds to 2; 0.0025 gives 2.5, which also rounds to 2. longValueExact throws
        // ArithmeticException when the result does not fit in a Long.
        val millis = seconds.movePointRight(3).setScale(0, RoundingMode.HALF_EVEN).longValueExact()
        return millis + REFERENCE_DATE_EPOCH_MILLIS
    }

    /**
     * Uppercases without validating. Any string is written, and only the reader checks the shape.
     */
    fun uuidToJson(id: String): JsonPrimitive = JsonPrimitive(id.uppercase())

    fun uuidFromJson(element: JsonElement): String {
        val id = string(element)
        // Requires the 8-4-4-4-12 hex layout, accepted in either case. The value is then
        // uppercased so that ids compare equal however they were stored.
        if (!uuidPattern.matches(id)) fail("UUID no válido: $id")
        return id.uppercase()
    }

    /**
     * A PersonID is written as an object with a single rawValue key, not as a bare string.
     * personIDFromJson expects that same wrapper.
     */
    fun personIDToJson(id: PersonID): JsonObject =
        buildJsonObject { put("rawValue", uuidToJson(id.rawValue)) }

    fun personIDFromJson(element: JsonElement): PersonID =
        PersonID(uuidFromJson(req(obj(element), "rawValue")))

    // --- Jugador ---

    fun playerToJson(player: Player): JsonObject =
        buildJsonObject {
            put("id", uuidToJson(player.id))
            put("name", player.name)
            // Null optional fields are left out entirely rather than written as null. On reading,
            // opt treats an absent key and an explicit null the same way.
            player.personID?.let { put("personID", personIDToJson(it)) }
            player.gender?.let { put("gender", it.rawValue) }
            player.club?.let { put("club", it.rawValue) }
        }

    fun playerFromJson(element: JsonElement): Player {
        val o = obj(element)
        return Player(
            id = uuidFromJson(req(o, "id")),
            name = string(req(o, "name")),
            personID = opt(o, "personID")?.let(::personIDFromJson),
            gender = opt(o, "gender")?.let { enumValue(it, PlayerGender::fromRawValue) },
            club = opt(o, "club")?.let { enumValue(it, PlayerClub::fromRawValue) },
        )
    }

    // --- Partido y ronda ---

    fun matchToJson(match: Match): JsonObject =
        buildJsonObject {
            put("id", uuidToJson(match.id))
            // Pairs are written as plain arrays of players, so nothing in the JSON limits a pair
            // to two entries.
            put("pair1", players(match.pair1))
            put("pair2", players(match.pair2))
            // Scores and winnerSide stay absent until they are set. matchFromJson restores them as
            // null.
            match.scoresPair1?.let { put("scoresPair1", it) }
            match.scoresPair2?.let { put("scoresPair2", it) }
            match.winnerSide?.let { put("winnerSide", it.rawValue) }
        }

    fun matchFromJson(element: JsonElement): Match {
        val o = obj(element)
        return Match(
            id = uuidFromJson(req(o, "id")),
            pair1 = array(req(o, "pair1")).map(::playerFromJson),
            pair2 = array(req(o, "pair2")).map(::playerFromJson),
            scoresPair1 = opt(o, "scoresPair1")?.let { int(it) },
            scoresPair2 = opt(o, "scoresPair2")?.let { int(it) },
            winnerSide = opt(o, "winnerSide")?.let { enumValue(it, CourtSide::fromRawValue) },
        )
    }

    fun roundToJson(round: Round): JsonObject =
        buildJsonObject {
            put("id", uuidToJson(round.id))
            put("number", round.number)
            put("matches", JsonArray(round.matches.map(::matchToJson)))
            put("durationSeconds", round.durationSeconds)
            // Start and end dates are optional and use the same seconds encoding as dateToJson.
            round.startEpochMillis?.let { put("startDate", dateToJson(it)) }
            round.endEpochMillis?.let { put("endDate", dateToJson(it)) }
        }

    fun roundFromJson(element: JsonElement): Round {
        val o = obj(element)
        return Round(
            id = uuidFromJson(req(o, "id")),
            number = int(req(o, "number")),
            matches = array(req(o, "matches")).map(::matchFromJson),
            durationSeconds = int(req(o, "durationSeconds")),
            startEpochMillis = opt(o, "startDate")?.let { dateFromJson(it) },
            endEpochMillis = opt(o, "endDate")?.let { dateFromJson(it) },
        )
    }

    // --- Clasificación ---

    fun standingToJson(standing: Standing): JsonObject =
        buildJsonObject {
            put("id", uuidToJson(standing.id))
            put("player", playerToJson(standing.player))
            put("pointsFor", standing.pointsFor)
            put("pointsAgainst", standing.pointsAgainst)
            put("matchesWon", standing.matchesWon)
            put("matchesLost", standing.matchesLost)
            put("matchesTied", standing.matchesTied)
            put("roundsPlayed", standing.roundsPlayed)
            put("bonusPoints", standing.bonusPoints)
            // Each breakdown entry becomes a key of a nested object. On reading, every value in
            // that object must be an integer.
            standing.bonusBreakdown?.let { breakdown ->
                put("bonusBreakdown", buildJsonObject { breakdown.forEach { (k, v) -> put(k, v) } })
            }
        }

    fun standingFromJson(element: JsonElement): Standing {
        val o = obj(element)
        // A missing or null counter reads as 0. A counter that is present but not an integer still
        // throws.
        fun count(key: String): Int = opt(o, key)?.let { int(it) } ?: 0
        return Standing(
            id = uuidFromJson(req(o, "id")),
            player = playerFromJson(req(o, "player")),
            pointsFor = count("pointsFor"),
            pointsAgainst = count("pointsAgainst"),
            matchesWon = count("matchesWon"),
            matchesLost = count("matchesLost"),
            matchesTied = count("matchesTied"),
            roundsPlayed = count("roundsPlayed"),
            bonusPoints = count("bonusPoints"),
            bonusBreakdown = opt(o, "bonusBreakdown")?.let { el ->
                obj(el).mapValues { (_, v) -> int(v) }
            },
        )
    }

    // --- Configuración, playoff, pistas KOC ---

    fun courtPairToJson(pair: Pair): JsonObject =
        buildJsonObject { put("player1", playerToJson(pair.player1)); put("player2", playerToJson(pair.player2)) }

    /**
     * Both player1 and player2 are required. A missing one fails through req.
     */
    fun courtPairFromJson(element: JsonElement): Pair =
        obj(element).let { o -> Pair(playerFromJson(req(o, "player1")), playerFromJson(req(o, "player2"))) }

    /**
     * A KOC court's id is a plain integer, not a UUID, so it skips uuidToJson.
     */
    fun kocCourtToJson(court: KOCCourt): JsonObject =
        buildJsonObject { put("id", court.id); put("pair1", players(court.pair1)); put("pair2", players(court.pair2)) }

    fun kocCourtFromJson(element: JsonElement): KOCCourt {
        val o = obj(element)
        return KOCCourt(
            id = int(req(o, "id")),
            pair1 = array(req(o, "pair1")).map(::playerFromJson),
            pair2 = array(req(o, "pair2")).map(::playerFromJson),
        )
    }

    /**
     * Criteria are written as raw-value strings in list order. That order is the tiebreak
     * precedence and is read back unchanged.
     */
    fun tiebreakOrderToJson(order: StandingsTiebreakOrder): JsonObject =
        buildJsonObject { put("criteria", JsonArray(order.criteria.map { JsonPrimitive(it.rawValue) })) }

    fun tiebreakOrderFromJson(element: JsonElement): StandingsTiebreakOrder =
        StandingsTiebreakOrder(
            array(req(obj(element), "criteria")).map { enumValue(it, StandingsCriterion::fromRawValue) },
        )

    fun configurationToJson(c: TournamentConfigurationSnapshot): JsonObject =
        buildJsonObject {
            put("schemaVersion", c.schemaVersion)
            put("configuredRoundCount", c.configuredRoundCount)
            put("roundDurationSeconds", c.roundDurationSeconds)
            put("scoreUnit", c.scoreUnit.rawValue)
            c.standingsTiebreakOrder?.let { put("standingsTiebreakOrder", tiebreakOrderToJson(it)) }
            c.mexicanoPairingMode?.let { put("mexicanoPairingMode", it.rawValue) }
            c.kocChampionRule?.let { put("kocChampionRule", it.rawValue) }
            c.kocPartnerMode?.let { put("kocPartnerMode", it.rawValue) }
            c.courtCount?.let { put("courtCount", it) }
            // The unsigned seed goes through BigInteger so that the full ULong range comes out as
            // a plain decimal. For example, 18446744073709551615 is above Long.MAX_VALUE and still
            // prints unchanged.
            c.openingDrawSeed?.let { put("openingDrawSeed", JsonPrimitive(BigInteger(it.toString()))) }
        }

    /**
     * The seed is read from the primitive's text with toULong, so a negative or non-integer value
     * throws. Inside recordFromJson, any failure here drops the whole configuration to null, not
     * only the failing field.
     */
    fun configurationFromJson(element: JsonElement): TournamentConfigurationSnapshot {
        val o = obj(element)
        return TournamentConfigurationSnapshot(
            schemaVersion = int(req(o, "schemaVersion")),
            configuredRoundCount = int(req(o, "configuredRoundCount")),
            roundDurationSeconds = int(req(o, "roundDurationSeconds")),
            scoreUnit = enumValue(req(o, "scoreUnit"), ScoreUnit::fromRawValue),
            standingsTiebreakOrder = opt(o, "standingsTiebreakOrder")?.let(::tiebreakOrderFromJson),
            mexicanoPairingMode = opt(o, "mexicanoPairingMode")?.let { enumValue(it, MexicanoPairingMode::fromRawValue) },
            kocChampionRule = opt(o, "kocChampionRule")?.let { enumValue(it, ::kocChampionRuleFromRawValue) },
            kocPartnerMode = opt(o, "kocPartnerMode")?.let { enumValue(it, KOCPartnerMode::fromRawValue) },
            courtCount = opt(o, "courtCount")?.let { int(it) },
            openingDrawSeed = opt(o, "openingDrawSeed")?.let { (it as JsonPrimitive).content.toULong() },
        )
    }

    fun playoffTeamToJson(team: PlayoffTeam): JsonObject =
        buildJsonObject { put("id", uuidToJson(team.id)); put("players", players(team.players)); put("seed", team.seed) }

    fun playoffTeamFromJson(element: JsonElement): PlayoffTeam {
        val o = obj(element)
        return PlayoffTeam(
            id = uuidFromJson(req(o, "id")),
            players = array(req(o, "players")).map(::playerFromJson),
            seed = int(req(o, "seed")),
        )
    }

    fun playoffMatchToJson(match: PlayoffMatch): JsonObject =
        buildJsonObject {
            put("id", uuidToJson(match.id))
            put("team1", playoffTeamToJson(match.team1))
            put("team2", playoffTeamToJson(match.team2))
            match.score1?.let { put("score1", it) }
            match.score2?.let { put("score2", it) }
            // round holds the stage's raw value. slot is a plain integer, and both are required
            // when reading.
            put("round", match.round.rawValue)
            put("slot", match.slot)
            // winnerTeamId is optional and is uppercased like every other UUID. Nothing here
            // checks that it matches team1 or team2.
            match.winnerTeamId?.let { put("winnerTeamId", uuidToJson(it)) }
        }

    fun playoffMatchFromJson(element: JsonElement): PlayoffMatch {
        val o = obj(element)
        return PlayoffMatch(
            id = uuidFromJson(req(o, "id")),
            team1 = playoffTeamFromJson(req(o, "team1")),
            team2 = playoffTeamFromJson(req(o, "team2")),
            score1 = opt(o, "score1")?.let { int(it) },
            score2 = opt(o, "score2")?.let { int(it) },
            round = enumValue(req(o, "round"), PlayoffRoundStage::fromRawValue),
            slot = int(req(o, "slot")),
            winnerTeamId = opt(o, "winnerTeamId")?.let { uuidFromJson(it) },
        )
    }

    fun playoffBracketToJson(bracket: PlayoffBracket): JsonObject =
        buildJsonObject {
            put("format", bracket.format.rawValue)
            put("pairing", bracket.pairing.rawValue)
            put("matches", JsonArray(bracket.matches.map(::playoffMatchToJson)))
        }

    fun playoffBracketFromJson(element: JsonElement): PlayoffBracket {
        val o = obj(element)
        return PlayoffBracket(
            format = enumValue(req(o, "format"), PlayoffFormat::fromRawValue),
            pairing = enumValue(req(o, "pairing"), PlayoffPairingStrategy::fromRawValue),
            matches = array(req(o, "matches")).map(::playoffMatchFromJson),
        )
    }

    // --- Registro e historial ---

    fun recordToJson(record: TournamentRecord): JsonObject =
        buildJsonObject {
            put("id", uuidToJson(record.id))
            put("date", dateToJson(record.dateEpochMillis))
            // updatedAt is always written. Only the reader tolerates its absence, by falling back
            // to date.
            put("updatedAt", dateToJson(record.updatedAtEpochMillis))
            put("sourceRevision", record.sourceRevision)
            put("title", record.title)
            put("standings", JsonArray(record.standings.map(::standingToJson)))
            put("rounds", JsonArray(record.rounds.map(::roundToJson)))
            put("format", record.format.rawValue)
            record.configuration?.let { put("configuration", configurationToJson(it)) }
            record.playoff?.let { put("playoff", playoffBracketToJson(it)) }
            record.occurrenceID?.let { put("occurrenceID", uuidToJson(it)) }
            // isPrivate is always written, even when false. usedWatch, by contrast, is written
            // only when true.
            put("isPrivate", record.isPrivate)
            // championIDs is absent when the list is null and written as an empty array when the
            // list is empty. Reading keeps that difference.
            record.championIDs?.let { ids -> put("championIDs", JsonArray(ids.map(::uuidToJson))) }
            // Con el valor por defecto (false) se omite el campo.
            if (record.usedWatch) put("usedWatch", true)
        }

    /**
     * id, date, standings and rounds are strict: a missing or bad value throws. Every other field
     * goes through tolerant, so any failure inside it, including a wrong type or an unknown enum
     * raw value, becomes a default instead of an error.
     */
    fun recordFromJson(element: JsonElement): TournamentRecord {
        val o = obj(element)
        // id and date are read before the constructor call because date also serves as the
        // fallback for updatedAt.
        val id = uuidFromJson(req(o, "id"))
        val date = dateFromJson(req(o, "date"))
        // Defaults: updatedAt falls back to date, title to an empty string, format to AMERICANO,
        // and isPrivate and usedWatch to false. sourceRevision is clamped to at least 1, so a
        // stored 0 or -3 reads as 1, and a missing one reads as 1.
        return TournamentRecord(
            id = id,
            dateEpochMillis = date,
            updatedAtEpochMillis = tolerant { dateFromJson(req(o, "updatedAt")) } ?: date,
            sourceRevision = maxOf(1, tolerant { int(req(o, "sourceRevision")) } ?: 1),
            title = tolerant { string(req(o, "title")) } ?: "",
            standings = array(req(o, "standings")).map(::standingFromJson),
            rounds = array(req(o, "rounds")).map(::roundFromJson),
            format = tolerant { enumValue(req(o, "format"), TournamentFormatID::fromRawValue) }
                ?: TournamentFormatID.AMERICANO,
            configuration = tolerant { opt(o, "configuration")?.let(::configurationFromJson) },
            playoff = tolerant { opt(o, "playoff")?.let(::playoffBracketFromJson) },
            occurrenceID = tolerant { opt(o, "occurrenceID")?.let(::uuidFromJson) },
            isPrivate = tolerant { opt(o, "isPrivate")?.let(::bool) } ?: false,
            championIDs = tolerant { opt(o, "championIDs")?.let(::array)?.map(::uuidFromJson) },
            usedWatch = tolerant { opt(o, "usedWatch")?.let(::bool) } ?: false,
        )
    }

    // --- Sesión activa y KOC ---

    fun playerInputToJson(input: PlayerInput): JsonObject =
        buildJsonObject {
            // Uses exactly the same keys as playerToJson, so player and input objects share one
            // layout.
            put("id", uuidToJson(input.id))
            put("name", input.name)
            input.personID?.let { put("personID", personIDToJson(it)) }
            input.gender?.let { put("gender", it.rawValue) }
            input.club?.let { put("club", it.rawValue) }
        }

    fun playerInputFromJson(element: JsonElement): PlayerInput {
        val o = obj(element)
        return PlayerInput(
            id = uuidFromJson(req(o, "id")),
            name = string(req(o, "name")),
            personID = opt(o, "personID")?.let(::personIDFromJson),
            gender = opt(o, "gender")?.let { enumValue(it, PlayerGender::fromRawValue) },
            club = opt(o, "club")?.let { enumValue(it, PlayerClub::fromRawValue) },
        )
    }

    fun kocSessionToJson(koc: ActiveKOCSession): JsonObject =
        buildJsonObject {
            // courtCount is written as stored. Nothing here checks it against the size of the
            // courts list.
            put("courtCount", koc.courtCount)
            put("courts", JsonArray(koc.courts.map(::kocCourtToJson)))
            put("queue", players(koc.queue))
            put("completedMatches", JsonArray(koc.completedMatches.map(::matchToJson)))
            koc.lastCourt1Winner?.let { put("lastCourt1Winner", courtPairToJson(it)) }
            put(
                "pendingLadderResults",
                buildJsonObject {
                    // JSON object keys must be strings, so each integer court id is written in
                    // decimal, for example 2 becomes "2".
                    for ((courtId, result) in koc.pendingLadderResults) {
                        put(courtId.toString(), buildJsonObject {
                            put("winner", courtPairToJson(result.winner))
                            put("loser", courtPairToJson(result.loser))
                        })
                    }
                },
            )
        }

    /**
     * Every field except lastCourt1Winner is required, including pendingLadderResults, which must
     * be present even when it is an empty object.
     */
    fun kocSessionFromJson(element: JsonElement): ActiveKOCSession {
        val o = obj(element)
        return ActiveKOCSession(
            courtCount = int(req(o, "courtCount")),
            courts = array(req(o, "courts")).map(::kocCourtFromJson),
            queue = array(req(o, "queue")).map(::playerFromJson),
            completedMatches = array(req(o, "completedMatches")).map(::matchFromJson),
            lastCourt1Winner = opt(o, "lastCourt1Winner")?.let(::courtPairFromJson),
            pendingLadderResults = obj(req(o, "pendingLadderResults")).entries.associate { (key, value) ->
                val courtId = key.toIntOrNull() ?: fail("Clave de pista no numérica: $key")
                // Keys are parsed back with toIntOrNull. A non-numeric key such as "a" throws.
                // Keys like "1" and "01" both become 1, and associate keeps the later one.
                val result = obj(value)
                courtId to KOCPendingResult(
                    winner = courtPairFromJson(req(result, "winner")),
                    loser = courtPairFromJson(req(result, "loser")),
                )
            },
        )
    }

    fun sessionToJson(session: ActiveTournamentSession): JsonObject =
        buildJsonObject {
            // The nested record goes through recordToJson and recordFromJson, so on reading it
            // gets the same per-field tolerance as a stored record.
            put("record", recordToJson(session.record))
            // phase is written and read as a free string. No set of allowed values is checked
            // here.
            put("phase", session.phase)
            put("currentRoundIndex", session.currentRoundIndex)
            put("timeRemaining", session.timeRemaining)
            session.expectedEndEpochMillis?.let { put("expectedEndDate", dateToJson(it)) }
            put("configuredRounds", session.configuredRounds)
            put("pendingInputs", JsonArray(session.pendingInputs.map(::playerInputToJson)))
            session.koc?.let { put("koc", kocSessionToJson(it)) }
            put("activeRecordRevision", session.activeRecordRevision)
            session.players?.let { put("players", players(it)) }
        }

    /**
     * Apart from the record itself, session fields are strict: a missing required key throws
     * SerializationException instead of falling back to a default.
     */
    fun sessionFromJson(element: JsonElement): ActiveTournamentSession {
        val o = obj(element)
        return ActiveTournamentSession(
            record = recordFromJson(req(o, "record")),
            phase = string(req(o, "phase")),
            currentRoundIndex = int(req(o, "currentRoundIndex")),
            timeRemaining = int(req(o, "timeRemaining")),
            expectedEndEpochMillis = opt(o, "expectedEndDate")?.let(::dateFromJson),
            configuredRounds = int(req(o, "configuredRounds")),
            pendingInputs = array(req(o, "pendingInputs")).map(::playerInputFromJson),
            koc = opt(o, "koc")?.let(::kocSessionFromJson),
            activeRecordRevision = int(req(o, "activeRecordRevision")),
            players = opt(o, "players")?.let { array(it).map(::playerFromJson) },
        )
    }

    // --- Utilidades ---

    private fun players(list: List<Player>): JsonArray = JsonArray(list.map(::playerToJson))

    /**
     * Anchored on both ends, so surrounding spaces or braces fail the match.
     */
    private val uuidPattern = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    /**
     * Every reader failure goes through here as a SerializationException, which tolerant also
     * catches.
     */
    private fun fail(message: String): Nothing = throw SerializationException(message)

    /**
     * Catches any Exception, not only SerializationException, so ClassCastException,
     * NumberFormatException and ArithmeticException from the wrapped block also turn into null.
     */
    private fun <T> tolerant(block: () -> T?): T? = try {
        block()
    } catch (_: Exception) {
        null
    }

    private fun obj(element: JsonElement): JsonObject =
        element as? JsonObject ?: fail("Se esperaba un objeto")

    private fun array(element: JsonElement): JsonArray =
        element as? JsonArray ?: fail("Se esperaba una lista")

    /**
     * JsonNull is itself a JsonPrimitive, so it is excluded explicitly. Otherwise null would reach
     * the value checks as the text "null".
     */
    private fun primitive(element: JsonElement): JsonPrimitive =
        (element as? JsonPrimitive)?.takeIf { it !is JsonNull } ?: fail("Se esperaba un valor")

    /**
     * Accepts only quoted values. A bare 5 or true fails even though its content is readable as
     * text.
     */
    private fun string(element: JsonElement): String {
        val p = primitive(element)
        if (!p.isString) fail("Se esperaba texto")
        return p.content
    }

    /**
     * A bare number is required. For example, "5" in quotes fails, 5 passes the fast path, and 5.0
     * and 1e2 pass through BigDecimal as 5 and 100.
     */
    private fun int(element: JsonElement): Int {
        val p = primitive(element)
        if (p.isString) fail("Se esperaba un número")
        p.content.toIntOrNull()?.let { return it }
        // intValueExact throws ArithmeticException on a fractional part or on overflow. For
        // example, 3.5 and 3000000000 both fail. A bare literal that is not a number, such as
        // true, fails the BigDecimal parse instead.
        return try {
            BigDecimal(p.content).intValueExact()
        } catch (_: ArithmeticException) {
            fail("Se esperaba un entero: ${p.content}")
        } catch (_: NumberFormatException) {
            fail("Se esperaba un número: ${p.content}")
        }
    }

    /**
     * Only bare true or false are accepted. A quoted "true", or 0 and 1, fail.
     */
    private fun bool(element: JsonElement): Boolean {
        val p = primitive(element)
        if (p.isString) fail("Se esperaba un booleano")
        return when (p.content) {
            "true" -> true
            "false" -> false
            else -> fail("Se esperaba un booleano: ${p.content}")
        }
    }

    /**
     * Because req goes through opt, an explicit null counts as missing and fails the same way.
     */
    private fun req(jsonObject: JsonObject, key: String): JsonElement =
        opt(jsonObject, key) ?: fail("Falta «$key»")

    /** Un campo ausente o un `null` explícito leen como `nil`. */
    private fun opt(jsonObject: JsonObject, key: String): JsonElement? =
        jsonObject[key]?.takeIf { it !is JsonNull }

    /**
     * lookup returning null means the raw value is unknown. That becomes a SerializationException
     * naming the raw value, rather than a null field.
     */
    private fun <T : Any> enumValue(element: JsonElement, lookup: (String) -> T?): T {
        val raw = string(element)
        return lookup(raw) ?: fail("Valor desconocido: $raw")
    }
}
