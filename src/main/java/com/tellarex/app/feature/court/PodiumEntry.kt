package com.tellarex.app.feature.court

import com.tellarex.app.ui.components.OnePadelPodiumPlace

/** A podium place and the member ids that stand on it. */
internal class PodiumEntry(val place: OnePadelPodiumPlace, val memberIds: List<String>)
