package com.tellarex.app.feature.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCounterKey
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular

/** True quand la police système est fortement agrandie (échelle ≥ 1,3). */
@Composable
fun isLargeFont(): Boolean = LocalDensity.current.fontScale >= 1.3f

/**
 * Squelette commun des étapes du parcours d'initialisation : la page de contenu, puis une barre
 * d'actions facultative en pied de colonne, le tout hissé au-dessus du clavier via [imePadding].
 *
 * Aucune barre n'est affichée quand `bottomBar` est `null`.
 */
@Composable
fun SetupStepLayout(
    padding: PaddingValues,
    bottomBar: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = OnePadelTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .imePadding(),
    ) {
        // La barre d'actions sert de pied à la page, au-dessus du clavier (réservé par imePadding
        // ci-dessus).
        OnePadelPage(modifier = Modifier.weight(1f), spacing = 24.dp, content = content)
        if (bottomBar != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(colors.surfaces.background),
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    modifier = Modifier
                        .widthIn(max = OnePadelLayout.maxContentWidth)
                        .fillMaxWidth()
                        .padding(horizontal = OnePadelLayout.pageMargin, vertical = 0.dp)
                        .padding(top = 10.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = bottomBar,
                )
            }
        }
    }
}

/**
 * En-tête commun de chaque étape : la progression pleine largeur, puis le sous-titre éventuel
 * (en gris), balisé par `subtitleTag` s'il est fourni.
 */
@Composable
fun SetupStepHeader(
    step: SetupStep,
    subtitle: String? = null,
    subtitleTag: String? = null,
) {
    val colors = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SetupProgress(step = step)
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = if (subtitleTag != null) Modifier.testTag(subtitleTag) else Modifier,
            )
        }
    }
}

/**
 * Indicateur de progression du parcours de réglages : une barre par étape, pleine largeur. L'étape
 * courante est à pleine couleur, les passées un peu plus claires, les à venir en couleur de
 * séparateur.
 */
@Composable
fun SetupProgress(step: SetupStep) {
    val colors = OnePadelTheme.colors
    // The step number is one-based, taken from the enum order.
    val label = stringResource(R.string.setup_step_progress, step.ordinal + 1)
    // Height is given in sp and converted, so the bars grow with the system font scale.
    val barHeight = with(LocalDensity.current) { 4.sp.toDp() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("setup.progress")
            .clearAndSetSemantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The declaration order of SetupStep sets both the bar order and which steps count as
        // past.
        SetupStep.entries.forEach { entry ->
            val color = when {
                entry == step -> colors.actions.selection
                entry.ordinal < step.ordinal -> colors.actions.selection.copy(alpha = 0.65f)
                else -> colors.details.separator
            }
            Box(
                Modifier
                    .weight(1f)
                    .height(barHeight)
                    .background(color, CircleShape),
            )
        }
    }
}

/**
 * Notice : pour chaque message, une icône d'avertissement suivie du texte en couleur de corps.
 * L'ensemble est fusionné en un seul nœud d'accessibilité.
 */
@Composable
fun SetupNotice(messages: List<String>, modifier: Modifier = Modifier) {
    val colors = OnePadelTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        messages.forEach { message ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Warning,
                    contentDescription = null,
                    tint = colors.details.icon,
                    // Décalée de 3 dp vers le bas, face à la première ligne du texte.
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .size(16.dp),
                )
                Text(
                    text = message,
                    color = colors.content.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Used both for measuring in counterWidth and for the actual spacing in SetupCounter.
 */
private val COUNTER_GAP = 12.dp
private val KEY_WIDTH = 48.dp
private val KEY_GAP = 8.dp

/** Largeur totale du compteur : le nombre, son écart, les deux taquets et leur écart. */
private fun counterWidth(numberWidth: Dp): Dp =
    numberWidth + COUNTER_GAP + KEY_WIDTH * 2 + KEY_GAP

/** Style unique du nombre du compteur : corps `titleLarge` bold, `tnum`. */
@Composable
private fun counterNumberStyle(): TextStyle =
    MaterialTheme.typography.titleLarge
        .copy(fontWeight = FontWeight.Bold)
        .tabular()

@Composable
private fun SetupCounter(
    value: Int,
    range: IntRange,
    label: String,
    decreaseTag: String,
    increaseTag: String,
    numberWidth: Dp,
    onChange: (Int) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(COUNTER_GAP),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = value.toString(),
            color = OnePadelTheme.colors.headers.brand,
            style = counterNumberStyle(),
            modifier = Modifier.width(numberWidth),
            textAlign = TextAlign.End,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(KEY_GAP),
            verticalAlignment = Alignment.Top,
        ) {
            OnePadelCounterKey(
                icon = Icons.Rounded.Remove,
                description = stringResource(R.string.setup_decrease) + " $label",
                enabled = value > range.first,
                testTag = decreaseTag,
                onClick = { onChange(maxOf(range.first, value - 1)) },
            )
            OnePadelCounterKey(
                icon = Icons.Rounded.Add,
                description = stringResource(R.string.setup_increase) + " $label",
                enabled = value < range.last,
                testTag = increaseTag,
                onClick = { onChange(minOf(range.last, value + 1)) },
            )
        }
    }
}

/**
 * Ligne de compteur : le libellé, qui occupe la place restante, puis le nombre et ses deux
 * taquets −/+. La largeur du nombre est réservée pour la plus grande valeur de [range].
 *
 * Si la largeur naturelle du titre dépasse légèrement la place restante (rapport entre 85 % et
 * 100 %), sa taille de police est réduite en proportion ; sinon il garde sa taille.
 */
@Composable
fun SetupCounterRow(
    title: String,
    value: Int,
    range: IntRange,
    decreaseTag: String,
    increaseTag: String,
    onChange: (Int) -> Unit,
) {
    val baseStyle = MaterialTheme.typography.titleLarge
    val measurer = rememberTextMeasurer()
    val numberWidth = with(LocalDensity.current) {
        // Width is measured once from range.last, so the number column keeps a fixed width while
        // the value changes.
        measurer.measure(range.last.toString(), counterNumberStyle()).size.width.toDp()
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // Title space is maxWidth minus the gap before the counter minus the counter itself. With
        // maxWidth 360 dp and numberWidth 30 dp: counterWidth = 30 + 12 + 96 + 8 = 146, so 360 −
        // 12 − 146 = 202 dp.
        val availablePx = with(density) {
            (maxWidth - COUNTER_GAP - counterWidth(numberWidth)).toPx()
        }
        val naturalPx = measurer.measure(title, baseStyle, maxLines = 1).size.width
        // Float divided by Int gives a Float, so an empty title (0 px) yields Infinity, or NaN
        // when availablePx is also 0. Neither passes the test below, so the base style is kept. A
        // negative availablePx keeps it too.
        val factor = availablePx / naturalPx
        // Example: 170 px available for a 200 px title gives factor 0.85, so the font is set to
        // 0.84 of its size. At 0.80 the title keeps its size and wraps instead.
        val titleStyle = if (factor < 1f && factor >= 0.85f) {
            // Marge de 0,01 sous le rapport exact.
            baseStyle.copy(fontSize = baseStyle.fontSize * (factor - 0.01f))
        } else {
            baseStyle
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(COUNTER_GAP),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = OnePadelTheme.colors.headers.title,
                style = titleStyle,
                modifier = Modifier.weight(1f),
            )
            SetupCounter(
                value = value,
                range = range,
                label = title,
                decreaseTag = decreaseTag,
                increaseTag = increaseTag,
                numberWidth = numberWidth,
                onChange = onChange,
            )
        }
    }
}
