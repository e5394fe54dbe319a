/*
 * Aggregates the fifteen color groups into one object, plus a goldInk field kept internal to this
 * module. With an internal constructor and only read-only vals, outside code can read a palette
 * but cannot build one.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public class OnePadelColors internal constructor(
    public val headers: HeadersColors,
    public val content: ContentColors,
    public val details: DetailsColors,
    public val actions: ActionsColors,
    public val podium: PodiumColors,
    public val results: ResultsColors,
    public val homonymMarks: HomonymMarksColors,
    public val surfaces: SurfacesColors,
    public val charts: ChartsColors,
    public val onCourt: OnCourtColors,
    public val appointment: AppointmentColors,
    public val states: StatesColors,
    public val gender: GenderColors,
    public val moments: MomentsColors,
    public val resultPhoto: ResultPhotoColors,
    internal val goldInk: Color,
)
