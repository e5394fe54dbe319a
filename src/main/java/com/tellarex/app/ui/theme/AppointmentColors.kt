/*
 * Bundles colors for appointments: a band with its text, a face with its border, and a capacity
 * fill drawn over its track.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public class AppointmentColors internal constructor(
    public val band: Color,
    public val bandText: Color,
    public val face: Color,
    public val faceBorder: Color,
    public val capacityFill: Color,
    public val capacityTrack: Color,
)
