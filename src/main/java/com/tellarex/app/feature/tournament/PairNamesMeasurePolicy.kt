package com.tellarex.app.feature.tournament

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * Layout des deux noms d'un appariement, séparés par l'élément central : la
 * largeur restante est partagée entre les deux noms, un nom court laissant sa
 * place inutilisée à l'autre.
 */
private object PairNamesMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val gap = 4.dp.roundToPx()
        // Expects exactly three children: first name, centre element, second name. The centre
        // element is measured without limits, so the names only share what it leaves.
        val versus = measurables[1].measure(Constraints())
        val namesWidth = (constraints.maxWidth - versus.width - gap * 2).coerceAtLeast(0)

        // Si les deux noms tiennent, chacun garde sa largeur naturelle ; sinon
        // un nom qui tient dans la moitié garde la sienne et l'autre prend le
        // reste ; à défaut, la largeur est partagée en deux.
        val firstNatural = measurables[0].maxIntrinsicWidth(Int.MAX_VALUE)
        val secondNatural = measurables[2].maxIntrinsicWidth(Int.MAX_VALUE)
        // When both names are too long, the odd pixel goes to the second name: 201 splits into 100
        // and 101.
        val (firstMax, secondMax) = when {
            firstNatural + secondNatural <= namesWidth -> firstNatural to secondNatural
            // Example: namesWidth 200, natural widths 60 and 180. The sum overflows, but 60 fits
            // in 100, so the widths are 60 and 140.
            firstNatural <= namesWidth / 2 -> firstNatural to (namesWidth - firstNatural)
            secondNatural <= namesWidth / 2 -> (namesWidth - secondNatural) to secondNatural
            else -> (namesWidth / 2) to (namesWidth - namesWidth / 2)
        }
        val first = measurables[0].measure(Constraints(maxWidth = firstMax))
        val second = measurables[2].measure(Constraints(maxWidth = secondMax))

        // Children are centred vertically on the tallest one.
        val height = max(first.height, max(versus.height, second.height))
        return layout(constraints.maxWidth, height) {
            first.placeRelative(0, (height - first.height) / 2)
            versus.placeRelative(first.width + gap, (height - versus.height) / 2)
            second.placeRelative(first.width + gap + versus.width + gap, (height - second.height) / 2)
        }
    }
}
