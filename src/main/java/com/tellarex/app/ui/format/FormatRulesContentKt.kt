/*
 * Turns a tournament format into the text of its rules card. rulesKeys maps each
 * TournamentFormatID to one of nine private RulesKeys tables of string resource ids.
 * formatRulesContent, a composable, resolves those ids into a FormatRulesContent. For Americano it
 * swaps the first rule for a session variant unless the engine confirms that everyone partners
 * everyone once. boldMarkdown is separate and turns `**` markers in a resolved string into bold
 * spans.
 */
@file:JvmName("FormatRulesContentKt")

package com.tellarex.app.ui.format

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.tellarex.app.R
import com.tellarex.engine.AmericanoFormat
import com.tellarex.engine.TournamentFormatID

/** Claves de recursos que componen el contenido de "Reglas" de un formato. */
private class RulesKeys(
    val order: Int?,
    @StringRes val title: Int?,
    val rules: List<Int>,
    @StringRes val players: Int,
    @StringRes val classification: Int,
)

/**
 * Three format ids share this table in rulesKeys. formatRulesContent tests this object's identity,
 * and this table's first entry is the one it drops and replaces with the session variant.
 */
private val AmericanoKeys = RulesKeys(
    order = 1,
    title = null,
    rules = listOf(
        R.string.format_rules_americano_1,
        R.string.format_rules_americano_2,
        R.string.format_rules_americano_3,
        R.string.format_rules_americano_4,
        R.string.format_rules_rest,
    ),
    players = R.string.format_rules_americano_players,
    classification = R.string.format_rules_classification_individual,
)

private val RoundRobinKeys = RulesKeys(
    order = 2,
    title = R.string.format_rules_round_robin_title,
    rules = listOf(
        R.string.format_rules_round_robin_1,
        R.string.format_rules_round_robin_2,
        R.string.format_rules_round_robin_3,
        R.string.format_rules_round_robin_4,
        R.string.format_rules_round_robin_5,
    ),
    players = R.string.format_rules_round_robin_players,
    classification = R.string.format_rules_classification_pair,
)

/**
 * Reuses the Americano players string, and ends with format_rules_rest, which also closes
 * AmericanoKeys and MixAmericanoKeys.
 */
private val MexicanoKeys = RulesKeys(
    order = 3,
    title = null,
    rules = listOf(
        R.string.format_rules_mexicano_1,
        R.string.format_rules_mexicano_2,
        R.string.format_rules_mexicano_3,
        R.string.format_rules_mexicano_4,
        R.string.format_rules_mexicano_rest,
        R.string.format_rules_mexicano_5,
        R.string.format_rules_rest,
    ),
    players = R.string.format_rules_americano_players,
    classification = R.string.format_rules_classification_individual,
)

private val MixicanoKeys = RulesKeys(
    order = 4,
    title = null,
    rules = listOf(
        R.string.format_rules_mixicano_1,
        R.string.format_rules_mixicano_2,
        R.string.format_rules_mixicano_3,
        R.string.format_rules_mixicano_4,
    ),
    players = R.string.format_rules_mixicano_players,
    classification = R.string.format_rules_classification_individual,
)

/**
 * order is null here, as in TeamMexicanoKeys and QueueKingOfCourtKeys. The other seven tables
 * carry 1 to 7, which is passed on as orderInSeven.
 */
private val MixAmericanoKeys = RulesKeys(
    order = null,
    title = R.string.format_rules_mix_americano_title,
    rules = listOf(
        R.string.format_rules_mix_americano_1,
        R.string.format_rules_mix_americano_2,
        R.string.format_rules_mix_americano_3,
        R.string.format_rules_mix_americano_4,
        R.string.format_rules_mix_americano_5,
        R.string.format_rules_rest,
    ),
    players = R.string.format_rules_mixicano_players,
    classification = R.string.format_rules_classification_individual,
)

private val TeamMexicanoKeys = RulesKeys(
    order = null,
    title = R.string.format_rules_team_mexicano_title,
    rules = listOf(
        R.string.format_rules_team_mexicano_1,
        R.string.format_rules_team_mexicano_2,
        R.string.format_rules_team_mexicano_3,
        R.string.format_rules_team_mexicano_4,
        R.string.format_rules_team_mexicano_5,
    ),
    players = R.string.format_rules_round_robin_players,
    classification = R.string.format_rules_classification_pair,
)

private val BeatTheBoxKeys = RulesKeys(
    order = 5,
    title = null,
    rules = listOf(
        R.string.format_rules_beat_the_box_1,
        R.string.format_rules_beat_the_box_draw,
        R.string.format_rules_beat_the_box_2,
        R.string.format_rules_beat_the_box_3,
        R.string.format_rules_beat_the_box_4,
        R.string.format_rules_beat_the_box_5,
    ),
    players = R.string.format_rules_beat_the_box_players,
    classification = R.string.format_rules_classification_individual,
)

private val KingOfTheCourtKeys = RulesKeys(
    order = 6,
    title = null,
    rules = listOf(
        R.string.format_rules_koc_1,
        R.string.format_rules_koc_2,
        R.string.format_rules_koc_clock,
        R.string.format_rules_koc_draw,
        R.string.format_rules_koc_3,
        R.string.format_rules_koc_4,
        R.string.format_rules_queue_rest,
        R.string.format_rules_koc_5,
    ),
    players = R.string.format_rules_koc_players,
    classification = R.string.format_rules_koc_classification,
)

/**
 * Ends with format_rules_queue_rest, the same id KingOfTheCourtKeys uses.
 */
private val QueueKingOfCourtKeys = RulesKeys(
    order = null,
    title = null,
    rules = listOf(
        R.string.format_rules_queue_koc_1,
        R.string.format_rules_queue_koc_2,
        R.string.format_rules_queue_koc_3,
        R.string.format_rules_queue_koc_4,
        R.string.format_rules_queue_rest,
    ),
    players = R.string.format_rules_queue_koc_players,
    classification = R.string.format_rules_classification_individual,
)

private val MonradKeys = RulesKeys(
    order = 7,
    title = null,
    rules = listOf(
        R.string.format_rules_monrad_1,
        R.string.format_rules_monrad_2,
        R.string.format_rules_monrad_3,
        R.string.format_rules_monrad_4,
        R.string.format_rules_monrad_5,
    ),
    players = R.string.format_rules_monrad_players,
    classification = R.string.format_rules_classification_pair,
)

/**
 * The when has no else branch and is used as a value, so every TournamentFormatID must be listed.
 * Adding a new id stops compilation here until it is mapped. Several ids can share one table.
 */
private fun TournamentFormatID.rulesKeys(): RulesKeys =
    when (this) {
        TournamentFormatID.AMERICANO,
        TournamentFormatID.CLUB_TEAM_AMERICANO,
        TournamentFormatID.CLUB_AMERICANO,
        -> AmericanoKeys
        TournamentFormatID.AMERICANO_MEZCLA -> MixAmericanoKeys
        TournamentFormatID.ROUND_ROBIN_FIXED -> RoundRobinKeys
        TournamentFormatID.MEXICANO,
        TournamentFormatID.CLUB_MEXICANO,
        TournamentFormatID.SUPER_MEXICANO,
        -> MexicanoKeys
        TournamentFormatID.TEAM_MEXICANO -> TeamMexicanoKeys
        TournamentFormatID.MIXICANO -> MixicanoKeys
        TournamentFormatID.BEAT_THE_BOX -> BeatTheBoxKeys
        TournamentFormatID.KING_OF_THE_COURT -> KingOfTheCourtKeys
        TournamentFormatID.QUEUE_KING_OF_COURT -> QueueKingOfCourtKeys
        TournamentFormatID.MONRAD -> MonradKeys
    }

/**
 * Reglas de un formato. Para el Americano, la primera regla es la base solo si
 * [playerCount]/[rounds]/[courtCount] dan un plan en que todos juegan con todos
 * una vez; en otro caso (o sin esos datos) se usa la variante de sesión.
 */
@Composable
fun formatRulesContent(
    format: TournamentFormatID,
    playerCount: Int? = null,
    rounds: Int? = null,
    courtCount: Int? = null,
): FormatRulesContent {
    val keys = format.rulesKeys()
    // Passed as the format argument to every rule string, so any rule text can place this term. A
    // string with no placeholder ignores the extra argument.
    val term = stringResource(R.string.common_term_one)

    // Keyed on all four inputs, so the engine check runs again only when one of them changes.
    // courtCount is handed on even when it is null.
    val coversEveryone = remember(format, playerCount, rounds, courtCount) {
        // Short-circuits to false for any other format, or when playerCount or rounds is missing,
        // without building an AmericanoFormat.
        format == TournamentFormatID.AMERICANO &&
            playerCount != null &&
            rounds != null &&
            AmericanoFormat()
                .everyonePartnersEveryoneOnce(playerCount, rounds, courtCount)
    }

    // Checks identity on the shared table. CLUB_AMERICANO and CLUB_TEAM_AMERICANO also map to
    // AmericanoKeys, but coversEveryone can only be true for AMERICANO, so those two always get
    // the session variant.
    val ruleIds =
        if (keys === AmericanoKeys && !coversEveryone) {
            // Keeps the list length: with the five Americano ids, the session rule plus the four
            // kept ids again make five.
            listOf(R.string.format_rules_americano_1_session) + keys.rules.drop(1)
        } else {
            keys.rules
        }

    // Every lookup runs during composition with the current configuration. cardTitle stays null
    // when the table has no title.
    return FormatRulesContent(
        orderInSeven = keys.order,
        cardTitle = keys.title?.let { stringResource(it) },
        rules = ruleIds.map { stringResource(it, term) },
        players = FormatRulesContent.Spec(
            label = stringResource(R.string.format_rules_players_label),
            value = stringResource(keys.players),
        ),
        classification = FormatRulesContent.Spec(
            label = stringResource(R.string.format_rules_classification_label),
            value = stringResource(keys.classification),
        ),
    )
}

/**
 * Negritas estilo Markdown: parte por `**` y marca en negrita los fragmentos
 * de índice impar (entre dos `**`). Con marcas desequilibradas (número par de
 * fragmentos) se muestra el texto tal cual, sin negritas.
 */
fun boldMarkdown(raw: String): AnnotatedString {
    // For example, "a **b** c" splits into "a ", "b" and " c", three parts, so "b" is bold. "a
    // **b" gives two parts and is returned unstyled. A string with no markers gives one part and
    // comes back as plain text.
    val parts = raw.split("**")
    if (parts.size % 2 == 0) return AnnotatedString(raw)
    return buildAnnotatedString {
        parts.forEachIndexed { i, part ->
            if (i % 2 == 1) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) }
            } else {
                append(part)
            }
        }
    }
}
