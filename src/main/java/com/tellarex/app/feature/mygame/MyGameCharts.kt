/*
 * Draws the personal statistics charts in Compose: bars for each session's balance, a
 * running-total line, bars by weekday and average finishing place by game format, plus a carousel
 * and a locked-charts hint. Each chart builds a spoken summary from its data and merges it onto
 * its Column, while the Canvas clears its own semantics so screen readers get only that summary.
 * The balance and weekday canvases build a Frame from the draw scope and a value range, draw its
 * axis, then the data and drawLabel text. Every chart reads its list with minOf, maxOf, first or
 * last, so callers must pass non-empty lists.
 */
package com.tellarex.app.feature.mygame

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelPeekPager
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.drawLabel
import com.tellarex.app.ui.components.finishOrdinal
import com.tellarex.app.ui.format.abbreviatedDayMonth
import com.tellarex.app.ui.format.localizedName
import com.tellarex.app.ui.format.rememberIsSpanish
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.results.OnePadelMyGameCharts
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Shared height of the session, cumulative and weekday canvases; the format chart sizes itself by
 * row count instead.
 */
private val chartHeight = 170.dp

/** Carrusel con dos gráficas: evolución por partido y total acumulado. */
@Composable
fun BalanceCarousel(sessions: List<OnePadelMyGameCharts.Session>) {
    // The two items act only as page indices: page 0 shows the session bars and page 1 the running
    // total, whose points are recomputed only when the sessions list changes.
    OnePadelPeekPager(
        items = listOf(0, 1),
        modifier = Modifier.testTag("myGame.balanceCarousel"),
    ) { page ->
        OnePadelCard(padding = 14.dp) {
            if (page == 0) SessionBalanceChart(sessions = sessions, compact = true)
            else CumulativeBalanceChart(points = remember(sessions) { OnePadelMyGameCharts.cumulative(sessions) }, compact = true)
        }
    }
}

/** Título de una gráfica; *compact* (carrusel) usa un título ligero, no la cabecera grande de sección. */
@Composable
private fun ChartTitle(text: String, compact: Boolean) {
    if (compact) {
        Text(text, style = MaterialTheme.typography.titleSmall, color = OnePadelTheme.colors.headers.title)
    } else {
        OnePadelSectionHeader(text)
    }
}

@Composable
private fun Caption(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = OnePadelTheme.colors.content.secondary)
}

@Composable
private fun AxisTitle() {
    Text(
        text = stringResource(R.string.mygame_chart_axis_balance),
        style = MaterialTheme.typography.labelSmall,
        color = OnePadelTheme.colors.details.metadata,
    )
}

/** Balance por partido: barras positivas/negativas frente a un eje cero. */
@Composable
fun SessionBalanceChart(sessions: List<OnePadelMyGameCharts.Session>, compact: Boolean = false) {
    val charts = OnePadelTheme.colors.charts
    // The first configured locale drives the date labels on the x axis.
    val locale = LocalConfiguration.current.locales[0]
    // Sessions with a balance of exactly zero count as neither wins nor slumps, so wins plus
    // slumps can be less than the session count.
    val wins = sessions.count { it.balance > 0 }
    val slumps = sessions.count { it.balance < 0 }
    // The plural form is chosen by the session count, which is then passed again as the first
    // format argument, followed by wins and slumps.
    val description = pluralStringResource(
        R.plurals.mygame_chart_per_session_cd,
        sessions.size,
        sessions.size,
        wins,
        slumps,
    )
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = tabular(MaterialTheme.typography.labelSmall).copy(color = charts.label)

    Column(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ChartTitle(stringResource(R.string.mygame_chart_per_session), compact)
        AxisTitle()
        Canvas(Modifier.fillMaxWidth().height(chartHeight).clearAndSetSemantics {}) {
            // Both ends of the range include zero so the zero line always falls inside the frame:
            // balances 3 and 5 give 0..5, and balances -4 and -1 give -4..0.
            val minValue = minOf(0, sessions.minOf { it.balance })
            val maxValue = maxOf(0, sessions.maxOf { it.balance })
            val frame = Frame(this, minValue, maxValue)
            frame.signedAxis(textMeasurer, labelStyle, charts.axis, charts.label)

            // Each session gets an equal slot, and its bar takes 60% of the slot but at most 40dp:
            // a 300px frame with 10 sessions gives 30px slots, 18px bars and a 6px inset on each
            // side.
            val slotWidth = frame.width / sessions.size
            val barWidth = minOf(slotWidth * 0.6f, 40.dp.toPx())
            sessions.forEachIndexed { index, tally ->
                val left = frame.left + index * slotWidth + (slotWidth - barWidth) / 2f
                val zeroY = frame.y(0)
                val valueY = frame.y(tally.balance)
                // A zero balance draws nothing, so the primary tint applies only to positive bars
                // and the secondary tint to negative ones.
                if (tally.balance != 0) {
                    val tint = if (tally.balance >= 0) charts.primary else charts.secondary
                    // Starting the rectangle at the smaller of the two y values with the absolute
                    // difference as height lets the same call draw bars on either side of the zero
                    // line.
                    drawRoundRect(
                        color = tint,
                        topLeft = Offset(left, minOf(zeroY, valueY)),
                        size = Size(barWidth, abs(zeroY - valueY)),
                        cornerRadius = CornerRadius(4.dp.toPx()),
                    )
                }
            }
            // The zero line is drawn after the bars so it stays visible over them.
            frame.zeroLine(charts.label)

            // Etiquetas de fecha: a no más de ~una por cada 56 dp para no apilarse.
            val labelEvery = ceil(sessions.size / (frame.width / 56.dp.toPx()).coerceAtLeast(1f)).toInt().coerceAtLeast(1)
            sessions.forEachIndexed { index, tally ->
                if (index % labelEvery == 0) {
                    drawLabel(
                        textMeasurer,
                        shortDayMonth(tally.dateEpochMillis, locale),
                        labelStyle,
                        Offset(frame.left + index * slotWidth + slotWidth / 2f, frame.bottom + 6.dp.toPx()),
                        yAlign = 0f,
                    )
                }
            }
        }
        Caption(stringResource(R.string.mygame_chart_per_session_caption))
    }
}

/** Total acumulado: línea de tendencia sobre el balance por partido. */
@Composable
fun CumulativeBalanceChart(points: List<OnePadelMyGameCharts.CumulativePoint>, compact: Boolean = false) {
    val charts = OnePadelTheme.colors.charts
    val locale = LocalConfiguration.current.locales[0]
    // The last point supplies both the end date and the final total, so points are expected in
    // time order.
    val endDate = points.last().dateEpochMillis
    val total = points.last().total
    // The sign argument adds a plus for zero or positive totals; negative totals get no prefix and
    // are shown by the number's own formatting. The same summary is reused as the caption below
    // the canvas.
    val summary = pluralStringResource(
        R.plurals.mygame_chart_running_summary,
        points.size,
        if (total >= 0) "+" else "",
        total,
        points.size,
    )
    val description = stringResource(R.string.mygame_chart_running_cd, summary)
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = tabular(MaterialTheme.typography.labelSmall).copy(color = charts.label)

    Column(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ChartTitle(stringResource(R.string.mygame_chart_running), compact)
        AxisTitle()
        Canvas(Modifier.fillMaxWidth().height(chartHeight).clearAndSetSemantics {}) {
            val minValue = minOf(0, points.minOf { it.total })
            val maxValue = maxOf(0, points.maxOf { it.total })
            val frame = Frame(this, minValue, maxValue)
            frame.signedAxis(textMeasurer, labelStyle, charts.axis, charts.label)

            val startDate = points.first().dateEpochMillis
            // At least 1 ms, so a single point or points sharing one date do not divide by zero;
            // all of them then sit at the left edge.
            val span = max(1L, endDate - startDate)

            // Línea acumulada + área suave por debajo.
            val linePath = Path()
            points.forEachIndexed { index, tally ->
                val x = frame.left + (tally.dateEpochMillis - startDate).toFloat() / span * frame.width
                val y = frame.y(tally.total)
                if (index == 0) linePath.moveTo(x, y) else linePath.lineTo(x, y)
            }
            // Closes the area by going from the last point straight down to the zero line, back
            // along it to the left edge, then up to the first point.
            val fillPath = Path().apply {
                addPath(linePath)
                lineTo(frame.left + (endDate - startDate).toFloat() / span * frame.width, frame.y(0))
                lineTo(frame.left, frame.y(0))
                close()
            }
            // The faint fill is painted before the stroke so the line stays on top.
            drawPath(fillPath, charts.primary.copy(alpha = 0.08f))
            drawPath(linePath, charts.primary, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
            frame.zeroLine(charts.label)

            // Cuatro marcas de fecha repartidas en el tiempo.
            repeat(4) { step ->
                val tick = startDate + span * step / 3
                val x = frame.left + (tick - startDate).toFloat() / span * frame.width
                // The first tick uses alignment 0, the last uses 1, and the two middle ticks use
                // 0.5.
                val xAlign = when (step) { 0 -> 0f; 3 -> 1f; else -> 0.5f }
                drawLabel(textMeasurer, shortDayMonth(tick, locale), labelStyle, Offset(x, frame.bottom + 6.dp.toPx()), xAlign, yAlign = 0f)
            }
        }
        Caption(summary)
    }
}

/** Partidos y porcentaje de victorias por día de la semana. */
@Composable
fun WeekdayChart(buckets: List<OnePadelMyGameCharts.WeekdayBucket>) {
    val charts = OnePadelTheme.colors.charts
    val locale = LocalConfiguration.current.locales[0]
    val resources = LocalResources.current
    // Joins one entry per weekday with ". "; each entry picks its plural by games played, and the
    // win rate is truncated by toInt, so 0.666 reads as 66.
    val description = stringResource(R.string.mygame_chart_weekday_cd, buckets.joinToString(". ") { bucket ->
        resources.getQuantityString(R.plurals.mygame_chart_weekday_item, bucket.played,
            weekdayName(bucket.weekday, locale), bucket.played, (bucket.winRate * 100).toInt())
    })
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = tabular(MaterialTheme.typography.labelSmall).copy(color = charts.label)
    val headerStyle = labelStyle.copy(color = OnePadelTheme.colors.details.metadata, fontWeight = FontWeight.SemiBold)

    Column(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OnePadelSectionHeader(stringResource(R.string.mygame_chart_weekday))
        Canvas(Modifier.fillMaxWidth().height(chartHeight).clearAndSetSemantics {}) {
            // The counts run from 0 to the busiest weekday, and the 18dp top padding keeps room
            // for the percentage drawn above the tallest bar.
            val maxPlayed = buckets.maxOf { it.played }
            val frame = Frame(this, 0, maxPlayed, topPadding = 18.dp.toPx())
            frame.countAxis(textMeasurer, labelStyle, charts.axis)

            val slotWidth = frame.width / buckets.size
            val barWidth = minOf(slotWidth * 0.6f, 40.dp.toPx())
            buckets.forEachIndexed { index, bucket ->
                val left = frame.left + index * slotWidth + (slotWidth - barWidth) / 2f
                val barTop = frame.y(bucket.played)
                // El tono se intensifica con el porcentaje de victorias (nunca el único indicador: el % va encima).
                val tint = charts.primary.copy(alpha = 0.25f + 0.75f * bucket.winRate.toFloat())
                // The bar spans from its top down to the zero baseline, so a weekday with no games
                // has zero height but still gets both labels.
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(left, barTop),
                    size = Size(barWidth, frame.y(0) - barTop),
                    cornerRadius = CornerRadius(4.dp.toPx()),
                )
                // Porcentaje encima de la barra; nombre del día debajo.
                drawLabel(
                    textMeasurer,
                    "${(bucket.winRate * 100).toInt()}%",
                    headerStyle,
                    Offset(left + barWidth / 2f, barTop - 4.dp.toPx()),
                    yAlign = 1f,
                )
                // The day name is centred on the slot, which is also the bar's centre because the
                // bar is inset equally on both sides.
                drawLabel(
                    textMeasurer,
                    weekdayName(bucket.weekday, locale),
                    labelStyle,
                    Offset(frame.left + slotWidth * index + slotWidth / 2f, frame.bottom + 6.dp.toPx()),
                    yAlign = 0f,
                )
            }
        }
        Caption(stringResource(R.string.mygame_chart_weekday_caption))
    }
}

/** Clasificación media según el formato de juego: menor posición media = mejor. */
@Composable
fun FormatStandingChart(standings: List<OnePadelMyGameCharts.FormatStanding>) {
    val charts = OnePadelTheme.colors.charts
    val resources = LocalResources.current
    // Passed to finishOrdinal so the place labels on the axis use the matching language form.
    val spanish = rememberIsSpanish()
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = tabular(MaterialTheme.typography.labelSmall).copy(color = charts.label)
    val valueStyle = labelStyle.copy(color = OnePadelTheme.colors.details.metadata, fontWeight = FontWeight.SemiBold)

    // Nombre localizado del formato.
    val names = remember(standings, resources) { standings.map { it.format.localizedName(resources) } }
    // The axis covers at least four places and otherwise rounds the worst average up: a worst
    // average of 5.3 gives 6 places, one of 2.1 still gives 4.
    val maxFinish = max(4.0, ceil(standings.maxOf { it.averagePosition })).toInt()
    // String.format without a Locale uses the default locale, so the decimal separator here
    // follows the device default.
    val tally = standings.indices.joinToString(". ") { i ->
        // "P. media" = average finishing position; name is the localized format.
        String.format("%s: %.1f", names[i], standings[i].averagePosition)
    }
    val description = stringResource(R.string.mygame_chart_formats_cd, tally)

    Column(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OnePadelSectionHeader(stringResource(R.string.mygame_chart_formats))
        // Each format gets a 44dp row plus 30dp for the ordinal labels, so three formats make a
        // 162dp canvas.
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(44.dp * standings.size + 30.dp)
                .clearAndSetSemantics {},
        ) {
            // The left 34% of the width is kept for format names, and the bottom 24dp for the
            // place labels.
            val left = size.width * 0.34f
            val right = size.width - 8.dp.toPx()
            val axisBottom = size.height - 24.dp.toPx()
            // Extending the axis 0.8 places past the last gridline leaves room on the right for
            // the value label beside the dot.
            val axisMax = maxFinish + 0.8f

            // Maps place 1 to the left edge of the plot and axisMax to the right: with axisMax
            // 4.8, place 2.5 falls 1.5/3.8, about 39%, of the way across.
            fun xFor(place: Double): Float =
                left + ((place - 1) / (axisMax - 1)).toFloat() * (right - left)

            // Posiciones del eje X (1º, 2º, 3º…).
            for (place in 1..maxFinish) {
                val x = xFor(place.toDouble())
                drawLine(charts.axis, Offset(x, 0f), Offset(x, axisBottom), strokeWidth = 1.dp.toPx())
                drawLabel(
                    textMeasurer,
                    finishOrdinal(place, spanish),
                    labelStyle,
                    Offset(x, axisBottom + 6.dp.toPx()),
                    yAlign = 0f,
                )
            }

            // Una fila por formato: segmento desde 1º hasta la posición media, con un punto en la media.
            val rowHeight = axisBottom / standings.size
            standings.forEachIndexed { index, standing ->
                val centerY = rowHeight * index + rowHeight / 2f
                // The name ends 10dp before the plot area, and maxWidth limits it to the space on
                // the left.
                drawLabel(
                    textMeasurer,
                    names[index],
                    labelStyle,
                    Offset(left - 10.dp.toPx(), centerY),
                    xAlign = 1f,
                    maxWidth = left - 10.dp.toPx(),
                )
                // The segment runs from first place to the average, so a shorter segment means a
                // better average finish.
                val startX = xFor(1.0)
                val meanX = xFor(standing.averagePosition)
                drawLine(
                    color = charts.primary.copy(alpha = 0.45f),
                    start = Offset(startX, centerY),
                    end = Offset(meanX, centerY),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                drawCircle(color = charts.primary, radius = 4.5.dp.toPx(), center = Offset(meanX, centerY))
                // The average is printed 10dp right of the dot with one decimal, again in the
                // default locale.
                drawLabel(
                    textMeasurer,
                    String.format("%.1f", standing.averagePosition),
                    valueStyle,
                    Offset(meanX + 10.dp.toPx(), centerY),
                    xAlign = 0f,
                )
            }
        }
        Caption(stringResource(R.string.mygame_chart_formats_caption))
    }
}

/** Aviso con icono y texto sobre las gráficas bloqueadas. */
@Composable
fun LockedChartsHint() {
    val colors = OnePadelTheme.colors
    // The empty semantics block merges the icon and the text into a single accessibility node.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaces.grouped, RoundedCornerShape(OnePadelLayout.controlRadius))
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.LockOpen,
            contentDescription = null, // decorative — the text carries the meaning.
            tint = colors.actions.selection,
            modifier = Modifier.size(16.dp),
        )
        Text(
            text = stringResource(R.string.mygame_locked_hint),
            style = MaterialTheme.typography.bodySmall,
            color = colors.content.secondary,
        )
    }
}

/** Fecha corta (día y mes abreviados) según la configuración regional. */
private fun shortDayMonth(epochMillis: Long, locale: Locale): String =
    abbreviatedDayMonth(epochMillis, locale)

/**
 * Shifts the Calendar numbering onto ISO DayOfWeek: Sunday 1 gives 6 % 7 + 1 = 7 (SUNDAY), Monday
 * 2 gives 0 + 1 = 1 (MONDAY), and Saturday 7 gives 5 + 1 = 6 (SATURDAY).
 */
private fun weekdayName(weekday: Int, locale: Locale): String {
    // weekday sigue la numeración de Calendar: 1 (domingo) … 7 (sábado).
    val dayOfWeek = DayOfWeek.of((weekday + 5) % 7 + 1)
    // Short display names can start in lowercase in some locales, so the first character is
    // title-cased using the same locale.
    return dayOfWeek.getDisplayName(TextStyle.SHORT, locale).let { it.replaceFirstChar { c -> c.titlecase(locale) } }
}
