/*
 * Builds the account settings area: a main screen plus two screens that edit standings defaults.
 * The main screen shows the profile row, the current tiebreak order and champion rule, legal links
 * and the app version. The two editing screens change the tiebreak order and the KOCChampionRule
 * choice. Every screen wraps the app container's standings preferences store in its own remembered
 * StandingsDefaults, reads current values from it and sends edits through its update methods.
 * Navigation is left to the caller through the lambda parameters; these composables only invoke
 * them.
 */
package com.tellarex.app.feature.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.feature.setup.localizedName
import com.tellarex.app.feature.setup.summary
import com.tellarex.app.feature.setup.TiebreakOrderList
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelChoiceList
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelRow
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.profile.UserProfile
import com.tellarex.core.store.StandingsPreferencesStore
import com.tellarex.engine.KOCChampionRule

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onAccount: () -> Unit = {},
    onTiebreakOrder: () -> Unit = {},
    onKocChampion: () -> Unit = {}
) {
    val container = rememberAppContainer()
    // The profile can be null, so the avatar and title below fall back to an empty name and
    // UserProfile.Photo.None. Collection follows the lifecycle, so it only runs while the screen's
    // lifecycle is active.
    val profile by container.profiles.profile.collectAsStateWithLifecycle()
    // Remembered with the store as key, so the StandingsDefaults is rebuilt only when a different
    // store instance arrives, not on every recomposition.
    val standingsDefaults = rememberStandingsDefaults(container.standingsPreferences)
    val colors = OnePadelTheme.colors
    OnePadelScreen(title = stringResource(R.string.common_settings), onBack = onBack) { contentPadding ->
        OnePadelPage(padding = contentPadding, spacing = 28.dp) {
            OnePadelCard(padding = 16.dp) {
                // The whole row is one button that calls onAccount. mergeDescendants makes
                // accessibility services read the avatar and both texts as a single element, and
                // the test tag lets UI tests find it.
                Row(
                    Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onAccount).semantics(mergeDescendants = true) {}.testTag("settings.account"),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ProfileAvatar(
                        name = profile?.name.orEmpty(),
                        photo = profile?.photo ?: UserProfile.Photo.None,
                        size = 52.dp
                    )
                    // weight(1f) gives the texts all width left after the avatar, which keeps the
                    // chevron at the trailing edge.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The choice depends on hasProfile, not on whether the collected value is
                        // null. If hasProfile is true while the flow value is still null, the
                        // title is an empty string rather than the complete-profile prompt.
                        Text(
                            if (container.profiles.hasProfile) profile?.name.orEmpty() else stringResource(R.string.account_settings_complete_profile),
                            style = MaterialTheme.typography.titleMedium,
                            color = colors.headers.title,
                            maxLines = 1
                        )
                        Text(
                            stringResource(R.string.account_settings_account_detail),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.content.secondary
                        )
                    }
                    // The chevron is decorative and has no content description, because the merged
                    // row already carries the meaning.
                    Icon(
                        Icons.Rounded.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colors.details.icon
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The title inserts the plural term with only its first character uppercased; for
                // example "leagues" becomes "Leagues". The subtitle inserts the singular term
                // unchanged.
                OnePadelSectionHeader(
                    title = stringResource(
                        R.string.account_settings_new_title,
                        stringResource(R.string.common_term_many).replaceFirstChar(Char::uppercase)
                    ),
                    subtitle = stringResource(R.string.account_settings_new_subtitle, stringResource(R.string.common_term_one))
                )
                // Only shows the current order as a summary; tapping it calls onTiebreakOrder, and
                // the editing happens in TiebreakDefaultsScreen.
                OnePadelRow(
                    title = stringResource(R.string.account_settings_tiebreak_label),
                    detail = standingsDefaults.tiebreakOrder.summary(),
                    icon = Icons.Rounded.FormatListNumbered,
                    onClick = onTiebreakOrder,
                    modifier = Modifier.testTag("settings.tiebreakOrder")
                )
                OnePadelDivider()
                // Shows the localized name of the stored champion rule; tapping it calls
                // onKocChampion, which leads to KocChampionDefaultsScreen.
                OnePadelRow(
                    title = stringResource(R.string.account_settings_koc_title),
                    detail = standingsDefaults.champion.localizedName(),
                    icon = Icons.Rounded.WorkspacePremium,
                    onClick = onKocChampion,
                    modifier = Modifier.testTag("settings.kocChampionRule")
                )
            }
            LegalSection()
            Text(
                stringResource(R.string.account_settings_version, appVersion()),
                style = MaterialTheme.typography.bodySmall,
                color = colors.details.metadata,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().testTag("settings.version")
            )
        }
    }
}

@Composable
private fun LegalSection() {
    // Read during composition so the click lambdas below can open pages without needing a Context.
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OnePadelSectionHeader(stringResource(R.string.account_settings_about))
        // Each legal row opens a fixed external web page through the URI handler and has no detail
        // text.
        OnePadelRow(
            title = stringResource(R.string.account_privacy_policy),
            icon = Icons.Rounded.PanTool,
            onClick = { uriHandler.openUri("https://sports-site.example/privacidad/") },
            modifier = Modifier.testTag("settings.privacyPolicy")
        )
        OnePadelDivider()
        OnePadelRow(
            title = stringResource(R.string.account_terms_of_use),
            icon = Icons.Rounded.Description,
            onClick = { uriHandler.openUri("https://sports-site.example/terminos/") },
            modifier = Modifier.testTag("settings.terms")
        )
        OnePadelDivider()
        OnePadelRow(
            title = stringResource(R.string.account_settings_help),
            icon = Icons.AutoMirrored.Rounded.HelpOutline,
            onClick = { uriHandler.openUri("https://sports-site.example/ayuda/") },
            modifier = Modifier.testTag("settings.help")
        )
    }
}

@Composable
fun TiebreakDefaultsScreen(onBack: () -> Unit) {
    // This remember call belongs to this screen, so it creates a separate StandingsDefaults from
    // the one in SettingsScreen, built over the same store.
    val standingsDefaults = rememberStandingsDefaults(rememberAppContainer().standingsPreferences)
    OnePadelScreen(title = stringResource(R.string.account_settings_tiebreak_label), onBack = onBack) { contentPadding ->
        OnePadelPage(padding = contentPadding, spacing = 12.dp) {
            Text(
                stringResource(R.string.account_settings_tiebreak_detail),
                style = MaterialTheme.typography.bodyMedium,
                color = OnePadelTheme.colors.content.secondary
            )
            // The list reports a reordered result through onOrderChange, which goes to
            // updateTiebreakOrder. The order shown is read back from standingsDefaults on each
            // recomposition.
            TiebreakOrderList(
                order = standingsDefaults.tiebreakOrder,
                onOrderChange = standingsDefaults::updateTiebreakOrder,
                modifier = Modifier.testTag("settings.tiebreakOrder.list")
            )
        }
    }
}

@Composable
fun KocChampionDefaultsScreen(onBack: () -> Unit) {
    val standingsDefaults = rememberStandingsDefaults(rememberAppContainer().standingsPreferences)
    // Labels are resolved in composition because localizedName reads string resources.
    val labels = KOCChampionRule.entries.associateWith { it.localizedName() }
    OnePadelScreen(title = stringResource(R.string.account_settings_koc_title), onBack = onBack) { contentPadding ->
        OnePadelPage(padding = contentPadding, spacing = 12.dp) {
            Text(
                stringResource(R.string.account_settings_koc_detail),
                style = MaterialTheme.typography.bodyMedium,
                color = OnePadelTheme.colors.content.secondary
            )
            // Options are every KOCChampionRule entry in declaration order. labels was built from
            // the same entries, so labels.getValue always finds a key.
            OnePadelChoiceList(
                options = KOCChampionRule.entries,
                selected = standingsDefaults.champion,
                onSelect = standingsDefaults::updateChampion,
                label = { labels.getValue(it) },
                modifier = Modifier.testTag("settings.kocChampionRule.list")
            )
        }
    }
}

@Composable
private fun rememberStandingsDefaults(store: StandingsPreferencesStore): StandingsDefaults {
    // The store is the key, so one StandingsDefaults survives recomposition for as long as the
    // store instance stays the same.
    return remember(store) { StandingsDefaults(store) }
}

// Falls back to "-" when the package info can't be read.
@Composable
private fun appVersion(): String{
    val context = LocalContext.current
    // Keyed on the context, so the package lookup runs once per context instead of on every
    // recomposition.
    return remember(context) {
        // runCatching turns any exception from the lookup into the plain "-" result, which covers
        // package info that can't be read.
        runCatching {
            // Flags 0 asks for no extra package data. A versionName "1.4.2" with version code 42
            // gives "1.4.2 (42)", and a null versionName gives "- (42)". getLongVersionCode also
            // includes the major version code on platforms that have one.
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "${info.versionName ?: "-"} (${PackageInfoCompat.getLongVersionCode(info)})"
        }.getOrDefault("-")
    }
}
