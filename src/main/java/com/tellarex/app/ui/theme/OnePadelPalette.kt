/*
 * Builds one Noir + Gold colour set by assigning named Base tokens to semantic groups such as
 * headers, content, actions, surfaces and charts. It also exposes that set through a composition
 * local whose default is the same set. Screens read colours by role, so one Base token can back
 * many roles. Changing a Base value recolours every role that names it, while changing a role here
 * moves only that role.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Base.champagne alone backs brand, link, action fill and selection, podium gold, chart primary,
 * timer, appointment band and the confirmed state, so these always match. The results and
 * resultPhoto groups take positional arguments, so if the parameters of ResultsColors or
 * ResultPhotoColors are reordered, the tokens land in different slots. Translucent roles such as
 * selectedField, which is champagne at 0.08 alpha, are derived with copy rather than added as new
 * tokens.
 */
internal val OnePadelNoirGold = OnePadelColors(
    headers = HeadersColors(
        title = Base.lightText,
        subtitle = Base.secondaryDark,
        brand = Base.champagne,
    ),
    content = ContentColors(
        primary = Base.lightText,
        secondary = Base.secondaryDark,
        link = Base.champagne,
    ),
    details = DetailsColors(
        separator = Base.separator,
        icon = Base.secondaryDark,
        metadata = Base.secondaryDark,
    ),
    actions = ActionsColors(
        fill = Base.champagne,
        label = Base.darkText,
        secondary = Base.raised,
        selection = Base.champagne,
    ),
    podium = PodiumColors(
        gold = Base.champagne,
        other = Base.secondaryDark,
    ),
    results = ResultsColors(
        Base.ball,
        Base.tieGray,
        Base.separator,
        Base.ball,
        Base.champagne,
    ),
    homonymMarks = HomonymMarksColors(
        tones = listOf(
            Base.homonymBlue,
            Base.homonymGreen,
            Base.homonymOrange,
            Base.homonymPurple,
        ),
    ),
    surfaces = SurfacesColors(
        background = Base.black,
        grouped = Base.charcoal,
        raised = Base.raised,
    ),
    charts = ChartsColors(
        primary = Base.champagne,
        secondary = Base.chartDark,
        neutral = Base.secondaryDark,
        axis = Base.separator,
        label = Base.secondaryDark,
    ),
    onCourt = OnCourtColors(
        timer = Base.champagne,
        timerPaused = Base.secondaryDark,
        marker = Base.lightText,
        selectedField = Base.champagne.copy(alpha = 0.08f),
    ),
    appointment = AppointmentColors(
        band = Base.champagne,
        bandText = Base.darkText,
        face = Base.raised,
        faceBorder = Base.separator,
        capacityFill = Base.champagne,
        capacityTrack = Base.separator,
    ),
    states = StatesColors(
        pending = Base.secondaryDark,
        confirmed = Base.champagne,
        error = Base.lightText,
        warning = Base.warning,
        destructive = Base.systemRed,
    ),
    gender = GenderColors(
        male = Base.genderMale,
        female = Base.genderFemale,
    ),
    moments = MomentsColors(
        backdrop = Base.black,
        brand = Base.champagne,
        ball = Base.ball,
        courtLine = Base.secondaryDark,
        ring = Base.raised,
        title = Base.lightText,
        detail = Base.secondaryDark,
    ),
    resultPhoto = ResultPhotoColors(
        Base.champagne,
        Base.black,
        Base.black.copy(alpha = 0.58f),
        Base.champagne.copy(alpha = 0.08f),
        Base.lightText.copy(alpha = 0.08f),
        Base.black.copy(alpha = 0.45f),
    ),
    goldInk = Base.goldInk,
)

/**
 * staticCompositionLocalOf fits a value that is not expected to change, because providing a new
 * value recomposes the whole subtree rather than only its readers. The default lambda means reads
 * with no provider above them get OnePadelNoirGold instead of failing.
 */
internal val LocalOnePadelColors: ProvidableCompositionLocal<OnePadelColors> =
    staticCompositionLocalOf { OnePadelNoirGold }
