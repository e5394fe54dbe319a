/*
 * Produces the format label shown to users and decides when to hide it. Three formats read their
 * name from string resources, and every other format falls back to displayName. The @Composable
 * overloads take resources from LocalResources.current and delegate to the Resources versions.
 * formatNameUnlessTitle returns null when the tournament's title already is the format name, so
 * callers show the label only when it adds something.
 */
package com.tellarex.app.ui.format

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalResources
import com.tellarex.app.R
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.FormatDescriptor
import com.tellarex.engine.TournamentFormatID

/** Locale-aware format display name; other formats fall back to `displayName`. */
fun TournamentFormatID.localizedName(resources: Resources): String =
    when (this) {
        TournamentFormatID.QUEUE_KING_OF_COURT -> resources.getString(R.string.format_name_queue_koc)
        TournamentFormatID.AMERICANO -> resources.getString(R.string.format_name_americano)
        TournamentFormatID.MEXICANO -> resources.getString(R.string.format_name_mexicano)
        else -> displayName
    }

@Composable
fun TournamentFormatID.localizedName(): String = localizedName(LocalResources.current)

@Composable
fun FormatDescriptor.localizedName(): String = id.localizedName()

/** Localized format label unless [TournamentRecord.displayTitle] is the bare format name. */
fun TournamentRecord.formatNameUnlessTitle(
    resources: Resources,
    dialect: OnePadelDialect,
): String? {
    val formatName = format.localizedName(resources)
    val title = displayTitle(dialect).trim()
    // The trimmed title is compared with both the localized name and the plain displayName,
    // ignoring case. A title matching either one yields null, and any other title returns the
    // localized name.
    if (title.equals(formatName, ignoreCase = true) ||
        title.equals(format.displayName, ignoreCase = true)
    ) {
        return null
    }
    return formatName
}

/** The same label for [record], in the form the screens call. */
@JvmName("formatNameOf")
fun formatNameUnlessTitle(record: TournamentRecord, resources: Resources, dialect: OnePadelDialect): String? =
    record.formatNameUnlessTitle(resources, dialect)

@Composable
fun TournamentRecord.formatNameUnlessTitle(dialect: OnePadelDialect): String? =
    formatNameUnlessTitle(LocalResources.current, dialect)
