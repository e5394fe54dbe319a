/*
 * Lets an OnePadelFaces be passed wherever a (Player) -> OnePadelFace function is expected, with
 * each call forwarding to its face lookup.
 */
package com.tellarex.app.feature.tournament

import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.engine.Player

/** Function adapter over [OnePadelFaces.face]. */
private class FaceFunction(private val faces: OnePadelFaces) :
    (Player) -> OnePadelFace {
    override fun invoke(player: Player): OnePadelFace = faces.face(player)
}
