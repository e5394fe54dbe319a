package com.tellarex.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The app's only palette, and also the default of LocalOnePadelColors. ResultsColors and
 * ResultPhotoColors take positional arguments, so reordering their constructor parameters silently
 * swaps colors. The alpha copies keep the base hue. Champagne and lightText at 0.08 give a faint
 * tint over black, and black at 0.58 and 0.45 gives two strengths of darkening.
 */
internal val OnePadelNoirGold = OnePadelColors(
    headers = HeadersColors(
        primary = Base.lightText,
        inline = Base.secondaryDark,
        accent = Base.champagne,
    ),
    content = ContentColors(
        primary = Base.lightText,
        secondary = Base.secondaryDark,
        role = Base.champagne,
    ),
    details = DetailsColors(
        separator = Base.separator,
        divider = Base.secondaryDark,
        subtleBorder = Base.secondaryDark,
    ),
    actions = ActionsColors(
        fill = Base.champagne,
        label = Base.darkText,
        disabled = Base.raised,
        selection = Base.champagne,
    ),
    podium = PodiumColors(
        first = Base.champagne,
        second = Base.secondaryDark,
    ),
    results = ResultsColors(
        Base.ball,
        Base.tieGray,
        Base.separator,
        Base.ball,
        Base.champagne,
    ),
    homonymMarks = HomonymMarksColors(
        accents = listOf(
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
        line = Base.champagne,
        lineDark = Base.chartDark,
        series = Base.secondaryDark,
        grid = Base.separator,
        axis = Base.secondaryDark,
    ),
    onCourt = OnCourtColors(
        composer = Base.champagne,
        label = Base.secondaryDark,
        time = Base.lightText,
        microBarExposed = Base.champagne.copy(alpha = 0.08f),
    ),
    appointment = AppointmentColors(
        court = Base.champagne,
        badgeText = Base.darkText,
        territoryFill = Base.raised,
        territoryStroke = Base.separator,
        serverMark = Base.champagne,
        fillBarBackground = Base.separator,
    ),
    states = StatesColors(
        offline = Base.secondaryDark,
        sync = Base.champagne,
        success = Base.lightText,
        warning = Base.warning,
        destructive = Base.systemRed,
    ),
    genders = GenderColors(
        male = Base.genderMale,
        female = Base.genderFemale,
    ),
    moments = MomentsColors(
        mating = Base.black,
        validated = Base.champagne,
        trophy = Base.ball,
        label = Base.secondaryDark,
        labelChip = Base.raised,
        labelChipText = Base.lightText,
        captionBg = Base.secondaryDark,
    ),
    resultPhoto = ResultPhotoColors(
        Base.champagne,
        Base.black,
        Base.black.copy(alpha = 0.58f),
        Base.lightText.copy(alpha = 0.08f),
        Base.lightText.copy(alpha = 0.08f),
        Base.black.copy(alpha = 0.45f),
    ),
    goldInk = Base.goldInk,
)

/**
 * Static local, so a new provided value recomposes the whole subtree instead of only its readers.
 * This suits a palette that never changes at runtime. Reads outside OnePadelTheme get Noir Gold
 * rather than failing.
 */
internal val LocalOnePadelColors: ProvidableCompositionLocal<OnePadelColors> =
    staticCompositionLocalOf { OnePadelNoirGold }
