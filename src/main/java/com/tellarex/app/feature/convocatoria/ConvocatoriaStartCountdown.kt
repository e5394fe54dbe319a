package com.tellarex.app.feature.convocatoria

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.stateDescription
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.series.ConvocatoriaScheduledDay
import com.tellarex.core.series.ConvocatoriaStartCountdown
import com.tellarex.core.series.ConvocatoriaStartNotice
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Instante actual que se refresca solo, alineado con los bordes de refresco que marca
 * [ConvocatoriaStartCountdown] para [startsAt] (o cada minuto si no hay comienzo).
 */
@Composable
fun rememberCountdownNow(startsAt: Instant?): Instant {
    // Keyed on startsAt, so a new start gets a fresh instant and LaunchedEffect restarts its loop
    // for the new period.
    val now = remember(startsAt) { mutableStateOf(Instant.now()) }
    LaunchedEffect(startsAt) {
        while (true) {
            val instant = Instant.now()
            now.value = instant
            // refreshMillis must return a positive period, because the remainder below divides by
            // it. With a 60000 ms period and epoch millis leaving a 12345 remainder, the wait is
            // 60000 - 12345 + 20 = 47675 ms, so the next tick lands 20 ms past the minute.
            val period = startsAt?.let { ConvocatoriaStartCountdown.refreshMillis(it, instant) } ?: 60_000L
            // Espera hasta el siguiente múltiplo del periodo, más 20 ms de margen para que el
            // siguiente tic ya caiga pasado el borde.
            delay(period - (instant.toEpochMilli() % period) + 20)
        }
    }
    // Reading the state here makes the caller recompose on every tick.
    return now.value
}

/** Espacio tras una cifra: se sustituye por uno no separable para que número y unidad no se partan. */
private val DIGIT_SPACE = "(\\d) ".toRegex()

fun ConvocatoriaTexts.countdownLine(form: ConvocatoriaStartCountdown.Form): String =
    countdownText(form).replace(DIGIT_SPACE, "$1\u00a0")

private fun ConvocatoriaTexts.countdownText(form: ConvocatoriaStartCountdown.Form): String {
    val termOne = string(R.string.common_term_one)
    // One day uses its own string rather than the plural template. Minutes and seconds are
    // zero-padded, so 5 min 7 s shows as "05:07".
    return when (form) {
        is ConvocatoriaStartCountdown.Form.Days ->
            if (form.days == 1) string(R.string.convocatoria_start_countdown_one_day, termOne)
            else string(R.string.convocatoria_start_countdown_days, termOne, form.days)
        is ConvocatoriaStartCountdown.Form.HoursMinutes ->
            string(R.string.convocatoria_start_countdown_hours, termOne, form.hours, form.minutes)
        is ConvocatoriaStartCountdown.Form.MinutesSeconds ->
            string(
                R.string.convocatoria_start_countdown_clock,
                termOne,
                String.format("%02d:%02d", form.minutes, form.seconds),
            )
    }
}

/** La misma cuenta atrás para el lector de pantalla, con las unidades completas. */
fun ConvocatoriaTexts.countdownSpoken(form: ConvocatoriaStartCountdown.Form): String {
    // Unidades completas con el fraseo de la plataforma para el locale de los textos.
    val units = MeasureFormat.getInstance(
        locale,
        MeasureFormat.FormatWidth.WIDE,
    )
    // Hours and minutes are given as two measures, so 2 h 5 min is spoken as full words joined by
    // the locale's list pattern, not as a clock.
    val durationPart = when (form) {
        is ConvocatoriaStartCountdown.Form.Days ->
            units.formatMeasures(Measure(form.days, MeasureUnit.DAY))
        is ConvocatoriaStartCountdown.Form.HoursMinutes ->
            units.formatMeasures(Measure(form.hours, MeasureUnit.HOUR), Measure(form.minutes, MeasureUnit.MINUTE))
        is ConvocatoriaStartCountdown.Form.MinutesSeconds ->
            units.formatMeasures(Measure(form.minutes, MeasureUnit.MINUTE), Measure(form.seconds, MeasureUnit.SECOND))
    }
    // Every form goes into the clock template, with the spoken duration in place of the mm:ss
    // text.
    return string(R.string.convocatoria_start_countdown_clock, string(R.string.common_term_one), durationPart)
}

/**
 * Botón deshabilitado con una cuenta atrás viva hasta [startsAt]. Si no hay forma de cuenta
 * atrás para ese comienzo, no se pinta.
 */
@Composable
fun ConvocatoriaStartCountdownButton(startsAt: Instant, texts: ConvocatoriaTexts, testTag: String, modifier: Modifier = Modifier) {
    val now = rememberCountdownNow(startsAt)
    // With no form, this returns before any text is built and nothing is drawn.
    val form = ConvocatoriaStartCountdown.form(startsAt, now) ?: return
    val spoken = texts.countdownSpoken(form)
    val hint = texts.string(R.string.convocatoria_start_countdown_hint)
    // onClick does nothing because the button is always disabled.
    OnePadelPrimaryButton(
        text = texts.countdownLine(form),
        onClick = { },
        modifier = modifier
            .fillMaxWidth()
            .testTag(testTag)
            // El lector anuncia la cuenta hablada y la pista, y el botón como desactivado.
            .clearAndSetSemantics {
                contentDescription = spoken
                stateDescription = hint
                disabled()
            },
        enabled = false,
        icon = Icons.Rounded.Schedule,
    )
}

/**
 * Línea de aviso sobre el comienzo: cuenta atrás viva o aviso de que el organizador puede
 * empezar, según [ConvocatoriaStartNotice.resolve].
 */
@Composable
fun ConvocatoriaStartNoticeLine(
    startsAt: Instant?,
    isScheduled: Boolean,
    isLive: Boolean,
    organizerName: String?,
    texts: ConvocatoriaTexts,
    tagPrefix: String,
) {
    val now = rememberCountdownNow(startsAt)
    val bodyStyle = MaterialTheme.typography.bodyMedium
    val secondary = OnePadelTheme.colors.content.secondary
    // resolve takes the ticking now, so the line can switch between kinds as time passes.
    when (ConvocatoriaStartNotice.resolve(startsAt, isScheduled, isLive, now)) {
        ConvocatoriaStartNotice.NONE -> Unit
        ConvocatoriaStartNotice.COUNTDOWN -> {
            // The countdown needs a non-null start; without one, nothing is drawn even if resolve
            // asks for a countdown.
            if (startsAt == null) return
            val form = ConvocatoriaStartCountdown.form(startsAt, now) ?: return
            val spoken = texts.countdownSpoken(form)
            IconLine(
                Icons.Rounded.Schedule,
                texts.countdownLine(form),
                bodyStyle,
                secondary,
                maxLines = 3,
                modifier = Modifier
                    .testTag("$tagPrefix.startCountdown")
                    // El lector lee la cuenta hablada en lugar del texto pintado.
                    .clearAndSetSemantics { contentDescription = spoken },
            )
        }
        ConvocatoriaStartNotice.ORGANIZER_CAN_START -> {
            // A blank or whitespace-only name falls back to the anonymous message.
            val name = organizerName?.trim()?.takeIf { it.isNotEmpty() }
            IconLine(
                Icons.Rounded.HourglassTop,
                name?.let { texts.string(R.string.convocatoria_organizer_can_start, it) }
                    ?: texts.string(R.string.convocatoria_organizer_can_start_anonymous),
                bodyStyle,
                secondary,
                maxLines = 3,
                modifier = Modifier.testTag("$tagPrefix.startNotice"),
            )
        }
    }
}

/** Mensaje de «jugar ahora» según el día del comienzo respecto a [now]. */
fun ConvocatoriaTexts.playNowMessage(startsAt: Instant?, now: Instant): String {
    // With no start, the no-date message is returned before any time is formatted.
    val at = startsAt ?: return string(R.string.convocatoria_play_now_no_date)
    val time = time(at)
    // Today, tomorrow and yesterday are decided in the texts' zone, so the same instant can fall
    // on different days in different zones.
    return when (ConvocatoriaScheduledDay.of(at, now, zone)) {
        ConvocatoriaScheduledDay.TODAY -> string(R.string.convocatoria_play_now_today, time)
        ConvocatoriaScheduledDay.TOMORROW -> string(R.string.convocatoria_play_now_tomorrow, time)
        ConvocatoriaScheduledDay.OTHER -> string(R.string.convocatoria_play_now_date, dateInSentence(at), time)
        ConvocatoriaScheduledDay.PAST_TODAY -> string(R.string.convocatoria_play_now_was_today, time)
        ConvocatoriaScheduledDay.YESTERDAY -> string(R.string.convocatoria_play_now_was_yesterday, time)
        ConvocatoriaScheduledDay.PAST_OTHER -> string(R.string.convocatoria_play_now_was_date, dateInSentence(at), time)
    }
}
