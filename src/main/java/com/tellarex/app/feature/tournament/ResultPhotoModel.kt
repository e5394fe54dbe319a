package com.tellarex.app.feature.tournament

import android.content.res.Resources
import androidx.compose.ui.graphics.ImageBitmap
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelLandscapeKey
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.people.OnePadelPerson
import com.tellarex.engine.PersonID
import java.util.Locale

/** A fully-resolved photo of a finished competition — everything the
 *  renderer needs. Built from a [TournamentRecord] by [make].
 */
data class ResultPhotoModel(
    val title: String,
    val formatName: String?,
    val dateText: String,
    val pointsUnit: String,
    val columnTitles: ColumnTitles,
    val playerCount: Int,
    val isPairs: Boolean,
    val places: List<Place>,
    val rows: List<Row>,
    val viewerRank: Int?,
) {
    data class ColumnTitles(val player: String, val points: String, val difference: String)
    data class Member(
        val name: String,
        val personId: PersonID?,
        val participationId: String,
        val photo: ImageBitmap? = null,
    ) {
        /** Landscape fallback for a face without a real profile photo —
         *  the identity's stable landscape key, or the participation id
         *  when there is no identity. */
        val landscapeKey: String
            get() = OnePadelLandscapeKey.forId(personId?.rawValue ?: participationId)
    }
    data class Place(val rank: Int, val members: List<Member>, val detail: String, val isViewer: Boolean) {
        val name: String get() = members.joinToString(" & ") { it.name }
    }
    data class Row(val rank: Int, val member: Member, val points: Int, val difference: Int, val isChampion: Boolean) {
        /**
         * Negative values already carry "-", so only zero and positives get a sign. For example, 3
         * gives "+3", 0 gives "+0" and -2 gives "-2".
         */
        val differenceText: String get() = (if (difference >= 0) "+" else "") + difference.toString()
    }

    val champion: Place? get() = places.firstOrNull()
    /**
     * True only with exactly three places; pedestalOrder skips any missing rank.
     */
    val hasFullPodium: Boolean get() = places.size == 3
    /** Format name and date joined by a middle dot, upper-cased. */
    val headline: String get() = listOfNotNull(formatName, dateText).joinToString(" · ").uppercase()

    /** Podium order for display: second, first, third (missing places skipped). */
    val pedestalOrder: List<Place>
        get() = listOfNotNull(
            places.firstOrNull { it.rank == 2 },
            places.firstOrNull { it.rank == 1 },
            places.firstOrNull { it.rank == 3 },
        )

    /** Table plan for this standings list. */
    fun tablePlan(format: ResultPhotoFormat) = ResultTablePlan.make(rows.size, format)

    /** This photo with every face's avatar resolved through [resolve]. */
    fun withPhotos(resolve: (Member) -> ImageBitmap?): ResultPhotoModel = copy(
        places = places.map { p -> p.copy(members = p.members.map { it.copy(photo = resolve(it)) }) },
        rows = rows.map { it.copy(member = it.member.copy(photo = resolve(it.member))) },
    )

    /** Identifies the members against [people], then loads each face's avatar
     *  from its photo source through [load]. */
    suspend fun loadingPhotos(
        faces: OnePadelFaces,
        people: List<OnePadelPerson>,
        load: suspend (Any) -> ImageBitmap?,
    ): ResultPhotoModel {
        // Identify against the complete roster — places AND the standings
        // table — so a table-only player still gets their avatar. Names
        // resolve only on a single case-insensitive name match, so two people
        // sharing a display name never collide onto one avatar.
        val identified = identified(people)
        val photos = HashMap<String, ImageBitmap?>()
        for (member in identified.places.flatMap { it.members } + identified.rows.map { it.member }) {
            // A member who appears both on the podium and in the table is loaded only once. A load
            // that returned null is not recorded, so a later occurrence of the same id tries
            // again.
            if (photos.containsKey(member.participationId)) continue
            // Members with no identity, or whose identity has no photo source, are skipped and end
            // up with a null photo.
            val source = member.personId?.let(faces::photoSource) ?: continue
            load(source)?.let { photos[member.participationId] = it }
        }
        return identified.withPhotos { photos[it.participationId] }
    }

    /** This photo with every member lacking an identity given the id of the
     *  one person in [people] sharing their name (case-insensitive), if
     *  exactly one does. */
    fun identified(people: List<OnePadelPerson>): ResultPhotoModel {
        fun identify(member: Member): Member {
            // An identity that is already known is never replaced by a name match.
            if (member.personId != null) return member
            val matches = people.filter { it.name.equals(member.name, ignoreCase = true) }
            // Zero matches or several matches both leave the member as is, so an ambiguous name
            // never borrows someone else's identity.
            val match = matches.singleOrNull() ?: return member
            return member.copy(personId = match.id)
        }
        return copy(
            places = places.map { p -> p.copy(members = p.members.map(::identify)) },
            rows = rows.map { it.copy(member = identify(it.member)) },
        )
    }

    companion object {
        /** Fixed height of the header band. */
        @JvmField val HEADER_HEIGHT: Float = 110f

        /** Resolves a finished competition into a photo model.
         *  [viewer] marks the user's place. */
        fun make(record: TournamentRecord, viewer: PersonID?, resources: Resources, dialect: OnePadelDialect, locale: Locale): ResultPhotoModel {
            // A record without a configuration is treated as UNKNOWN, which shows the
            // won-lost-tied detail and an empty points unit.
            val unit = record.configuration?.scoreUnit ?: ScoreUnit.UNKNOWN
            val podium = RetaPodium.entries(record, viewer)
            val places = podium.map { entry ->
                val lead = entry.members.first()
                Place(
                    rank = entry.rank,
                    members = entry.members.map { Member(it.player.name, it.player.personID, it.player.id) },
                    detail = if (unit == ScoreUnit.POINTS) lead.totalPoints.toString()
                             else "${lead.matchesWon}-${lead.matchesLost}-${lead.matchesTied}",
                    isViewer = entry.isViewer,
                )
            }
            // One-based position of the first placing that contains the viewer. For example, index
            // 2 gives rank 3. This is null when there is no viewer or the viewer is not placed.
            val viewerRank = viewer?.let { v ->
                record.placings.indexOfFirst { place -> place.any { it.player.personID == v } }
                    .takeIf { it >= 0 }?.plus(1)
            }
            // Champions are matched by participation id, so standings rows are flagged even when
            // the player has no identity.
            val championIDs = record.champions.map { it.player.id }.toSet()
            // Rank follows standings order alone, so tied players still get distinct consecutive
            // ranks.
            val rows = record.standings.mapIndexed { i, s ->
                Row(
                    rank = i + 1,
                    member = Member(s.player.name, s.player.personID, s.player.id),
                    points = s.totalPoints,
                    difference = s.pointDiff,
                    isChampion = s.player.id in championIDs,
                )
            }
            val ptsLabel = resources.getString(R.string.court_col_pts)
            // German keeps the label's capitalisation; other languages lower-case it using the
            // locale's rules.
            val pointsTitle = if (locale.language == "de") ptsLabel else ptsLabel.lowercase(locale)
            return ResultPhotoModel(
                title = record.retaName(dialect).name,
                formatName = com.tellarex.app.ui.format.formatNameUnlessTitle(record, resources, dialect),
                dateText = dateText(record.dateEpochMillis, locale),
                pointsUnit = if (unit == ScoreUnit.POINTS) pointsTitle else "",
                columnTitles = ColumnTitles(
                    resources.getString(R.string.court_col_player),
                    ptsLabel,
                    resources.getString(R.string.court_col_dif),
                ),
                playerCount = record.playerCount,
                isPairs = record.formatDescriptor.hasFixedPairs && record.placings.size > 1,
                places = places,
                rows = rows,
                viewerRank = viewerRank,
            )
        }

        fun dateText(epochMillis: Long, locale: Locale): String {
            // Localised weekday, day and month (no year), with periods and
            // commas stripped.
            val pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "EEEdMMM")
            val s = java.text.SimpleDateFormat(pattern, locale).format(java.util.Date(epochMillis))
            // For example, "Tue, Mar 5" becomes "Tue Mar 5".
            return s.replace(".", "").replace(",", "")
        }
    }
}
