package com.tellarex.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One place on a podium.
 *
 * @property rank Position on the podium.
 * @property face Avatar and name shown for the place.
 * @property detail Short value label.
 * @property detailIcon Optional glyph shown with [detail].
 * @property detailIconColor Optional tint for [detailIcon].
 * @property spokenDetail Optional accessibility description for [detail].
 * @property pair Faces of a team sharing this place; empty otherwise.
 */
data class OnePadelPodiumPlace(
    val rank: Int,
    val face: OnePadelFace,
    val detail: String,
    val detailIcon: ImageVector? = null,
    val detailIconColor: Color? = null,
    val spokenDetail: String? = null,
    val pair: List<OnePadelFace> = emptyList(),
) {
    /** Name of the podium entry, taken from [face]. */
    val name: String get() = face.name
    /** True if [face] is flagged as the viewer. */
    val isViewer: Boolean get() = face.isViewer
}
