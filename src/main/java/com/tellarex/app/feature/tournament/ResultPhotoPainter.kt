/*
 * Renders a tournament result image onto a Compose DrawScope: a plain background, an optional
 * filtered photo under a gradient veil, a brand header, and then either a podium of pedestal
 * columns or a ranked table panel. paint() is the single entry point and fixes the layer order:
 * background and backdrop first so everything else sits on top, then the header anchored at
 * format.topInset, then the layout body. All sizes are canvas points because text is measured at
 * density 1, and every helper draws into the scope it is given using the shared values canvas,
 * padding and contentWidth. Text that may not fit goes through fitted(), which shrinks the font
 * before falling back to an ellipsis, and the avatars in both layouts are drawn by face().
 */
package com.tellarex.app.feature.tournament

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp

import com.tellarex.app.feature.tournament.ResultPhotoModel.Member
import com.tellarex.app.feature.tournament.ResultPhotoModel.Place
import com.tellarex.app.feature.tournament.ResultPhotoModel.Row
import com.tellarex.app.feature.tournament.ResultTablePlan.Column
import com.tellarex.app.ui.components.drawOnePadelLandscape
import com.tellarex.app.ui.components.drawOnePadelMark
import com.tellarex.app.ui.theme.OnePadelColors
import com.tellarex.app.ui.theme.ResultPhotoColors

/**
 * Dibuja un [ResultPhotoModel] sobre un [DrawScope] con el tamaño en puntos de [format].
 * El origen es el vértice superior izquierdo del lienzo.
 *
 * @param photo foto de fondo opcional (o `null`).
 */
internal class ResultPhotoPainter(
    private val scope: DrawScope,
    private val model: ResultPhotoModel,
    private val layout: ResultPhotoLayout,
    private val format: ResultPhotoFormat,
    private val photo: ImageBitmap?,
    private val framing: PhotoFraming,
    private val filter: ResultPhotoFilter,
    private val colors: OnePadelColors,
    private val measurer: TextMeasurer,
) {
    /**
     * Canvas size in points; because text is measured at density 1, text sizes and shape
     * coordinates share this unit.
     */
    private val canvas = format.pointSize
    private val padding = ResultPhotoFormat.SIDE_INSET
    /**
     * Usable width between the side insets, e.g. a 1080-point-wide canvas with a 48-point inset
     * leaves 984; every podium column and the table panel are laid out inside it.
     */
    private val contentWidth = canvas.width - 2 * padding
    private val photoColors = colors.resultPhoto

    /** Sombra bajo los textos de la cabecera: mantiene la legibilidad sobre fondos luminosos. */
    private val textShadow = Shadow(
        color = photoColors.veil.copy(alpha = 0.5f),
        offset = Offset(0f, 1f),
        blurRadius = 6f,
    )

    /**
     * Order matters: each later draw call paints over the earlier ones, so the background and
     * photo must come first and the text last.
     */
    fun paint() {
        // Base + fondo: la foto se coloca sobre todo el lienzo.
        scope.drawRect(color = colors.surfaces.background, size = canvas)
        // Without a photo only the flat background colour remains, which is why column() and
        // table() pick more opaque fills in that case.
        photo?.let { backdrop(scope, it) }

        // The header hangs down from topInset, while the podium grows upward from bottom, so the
        // two blocks are anchored to opposite edges of the canvas.
        val top = format.topInset
        val bottom = canvas.height - format.bottomInset
        header(scope, yTop = top)
        when (layout) {
            ResultPhotoLayout.PODIUM -> podium(scope, baseline = bottom)
            // The table starts below the fixed header height plus the format's gap, so it never
            // overlaps the header text.
            ResultPhotoLayout.TABLE ->
                table(scope, yTop = top + ResultPhotoModel.HEADER_HEIGHT + format.tableTopGap)
        }
    }

    /** Mide un texto con el ancho y líneas máximas indicados. La densidad es 1: las medidas van en puntos del lienzo. */
    private fun measure(
        text: String,
        style: TextStyle,
        width: Float,
        maxLines: Int,
    ): TextLayoutResult = measurer.measure(
        text = AnnotatedString(text),
        style = style,
        overflow = TextOverflow.Ellipsis,
        softWrap = maxLines > 1,
        maxLines = maxLines,
        constraints = Constraints(maxWidth = width.toInt().coerceAtLeast(1)),
        density = Density(density = 1f, fontScale = 1f),
    )

    /** Reduce el cuerpo en pasos de 5 % hasta que el texto quepa o se alcance la escala mínima. */
    private fun fitted(
        text: String,
        style: TextStyle,
        width: Float,
        maxLines: Int,
        minScale: Float,
    ): TextLayoutResult {
        // Scale is multiplied into the style's font size, so 1 means the style's own size.
        var scale = 1f
        // Loop ends either when the text fits or when the scale reaches the floor; it measures at
        // most about (1 − minScale) / 0.05 + 1 times, e.g. about seven times for 0.7.
        while (true) {
            val result = measure(text, style.copy(fontSize = style.fontSize * scale), width, maxLines)
            // The floor is checked after measuring, so at the minimum scale the returned layout
            // may still overflow and then shows the ellipsis set in measure(); repeated float
            // subtraction can make the final scale land slightly below minScale.
            if (!result.hasVisualOverflow || scale <= minScale) return result
            scale -= 0.05f
        }
    }

    /**
     * Foto de fondo colocada según [framing], con el filtro de color aplicado y un velo en
     * degradado vertical encima.
     */
    private fun backdrop(scope: DrawScope, photo: ImageBitmap) {
        // framing maps the photo's pixel size to a destination rectangle in canvas points; that
        // rectangle may extend past the canvas to crop the photo.
        val rect = framing.rect(Size(photo.width.toFloat(), photo.height.toFloat()), canvas)
        // A null matrix from the filter means no colour filter at all, handled by the let in
        // drawImage.
        val matrix = filter.colorMatrix(photoColors.tint)
        // The image is drawn at its natural pixel size and then fitted by the transforms:
        // translate to the rectangle's corner, then scale by rect/photo, e.g. a 2000-pixel-wide
        // photo into a 1080-point rectangle scales by 0.54.
        scope.translate(rect.left, rect.top) {
            // Scaling about Offset.Zero keeps the translated top-left corner fixed, so the image
            // grows right and down from rect.left, rect.top.
            withTransform({ scale(rect.width / photo.width, rect.height / photo.height, Offset.Zero) }) {
                drawImage(
                    image = photo,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(photo.width, photo.height),
                    dstOffset = IntOffset.Zero,
                    dstSize = IntSize(photo.width, photo.height),
                    colorFilter = matrix?.let { ColorFilter.colorMatrix(it) },
                    filterQuality = FilterQuality.High,
                )
            }
        }
        // The veil is dark at the top under the header (0.62 alpha), nearly clear from 34 % to 50
        // % of the height to show the photo, and darkest toward the bottom (0.78 to 0.88), where
        // the podium sits.
        val veil = photoColors.veil
        scope.drawRect(
            brush = Brush.verticalGradient(
                0.00f to veil.copy(alpha = 0.62f),
                0.34f to veil.copy(alpha = 0.05f),
                0.50f to veil.copy(alpha = 0.05f),
                0.86f to veil.copy(alpha = 0.78f),
                1.00f to veil.copy(alpha = 0.88f),
                startY = 0f,
                endY = canvas.height,
            ),
            size = canvas,
        )
    }

    // ── Cabecera hero (ambas layouts): marca + titular + título ──────────────────────────────

    private fun header(scope: DrawScope, yTop: Float) {
        // The brand colour serves both the mark and the ONEPADEL word so they read as one logo.
        val brandColor = colors.headers.brand
        val markSize = 22f
        // The mark is a square of markSize points at the top-left of the content area; the text
        // positions below are derived from it.
        scope.drawOnePadelMark(Offset(padding, yTop), markSize, brandColor, colors.results.favor)

        // Marca ONEPADEL con tracking generoso (sello de logotipo).
        val brand = measure(
            "ONEPADEL",
            TextStyle(
                color = brandColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 3.5.sp,
                shadow = textShadow,
            ),
            contentWidth,
            maxLines = 1,
        )
        // The word starts 8 points right of the mark and is centred vertically on it: (markSize −
        // text height) / 2 is added to yTop.
        scope.drawText(brand, topLeft = Offset(padding + markSize + 8f, yTop + (markSize - brand.size.height) / 2f))

        // Titular del modelo.
        val headlineTop = yTop + markSize + 22f
        // The headline is allowed to shrink to 70 % before being ellipsized; the title below may
        // go down to 60 % because its starting size is larger.
        val headline = fitted(
            text = model.headline,
            style = TextStyle(
                color = brandColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.4.sp,
                shadow = textShadow,
            ),
            width = contentWidth,
            maxLines = 1,
            minScale = 0.7f,
        )
        // The headline top is 22 points below the mark's bottom edge (yTop + markSize + 22).
        scope.drawText(headline, topLeft = Offset(padding, headlineTop))

        // Título del torneo.
        val title = fitted(
            text = model.title,
            style = TextStyle(
                color = colors.headers.title,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                shadow = textShadow,
            ),
            width = contentWidth,
            maxLines = 1,
            minScale = 0.6f,
        )
        // The title's top depends on the measured headline height, so a shrunk headline pulls the
        // title up.
        scope.drawText(title, topLeft = Offset(padding, headlineTop + headline.size.height + 8f))
    }

    // ── Modo peanas ──────────────────────────────────────────────────────────────────────────

    private fun podium(scope: DrawScope, baseline: Float) {
        // Places are drawn in pedestalOrder from left to right; the x slot comes from the position
        // in this list, while the height comes from the rank.
        val order = model.pedestalOrder
        // Returning here also avoids dividing by zero when computing the column width.
        if (order.isEmpty()) return
        val gap = 12f
        // Equal column widths after removing the gaps, e.g. 300 points for three places with
        // 12-point gaps gives (300 − 24) / 3 = 92.
        val columnWidth = (contentWidth - gap * (order.size - 1)) / order.size
        order.forEachIndexed { index, place ->
            column(scope, place, x = padding + index * (columnWidth + gap), width = columnWidth, baseline = baseline)
        }
    }

    /**
     * Builds one pedestal from the baseline upward: block, rank number inside, result text 10
     * points above the block, names 4 points above that, and faces 10 points above the names; each
     * element's top is computed from the measured height of the one below.
     */
    private fun column(
        scope: DrawScope,
        place: Place,
        x: Float,
        width: Float,
        baseline: Float,
    ) {
        // Only rank 1 is treated as champion; it gets the tallest block, a thicker border, larger
        // type and bigger faces.
        val isChampion = place.rank == 1
        // The accent colour chosen by rank tints the block fill, border, number and avatar rings.
        val accent = colors.podium.forRank(place.rank)
        val isSquare = format == ResultPhotoFormat.SQUARE

        // Altura por puesto, anclada a la base común.
        val blockHeight = when (place.rank) {
            // Any rank other than 1 or 2 falls to 86 points, so ties or lower places all share the
            // shortest block.
            1 -> 150f
            2 -> 112f
            else -> 86f
        }
        // All blocks end on the same baseline, so differing heights give the stepped podium shape.
        val blockTop = baseline - blockHeight

        val radius = CornerRadius(16f)
        // The champion's border is 2 points wide, the others 1.
        val borderWidth = if (isChampion) 2f else 1f
        // Sobre la foto, el relleno de peana del tema; sin foto, el fondo casi opaco.
        val tile = if (photo == null) colors.surfaces.background.copy(alpha = 0.92f) else photoColors.stepFill
        // First of three layers: an opaque-ish base so the photo does not show through, then a 12
        // % accent tint, then the accent border.
        scope.drawRoundRect(
            color = tile,
            topLeft = Offset(x, blockTop),
            size = Size(width, blockHeight),
            cornerRadius = radius,
        )
        // Relleno tintado del color del puesto + borde.
        scope.drawRoundRect(
            color = accent.copy(alpha = 0.12f),
            topLeft = Offset(x, blockTop),
            size = Size(width, blockHeight),
            cornerRadius = radius,
        )
        // The stroke is inset by half its width so it lies fully inside the block instead of half
        // outside, e.g. a 2-point border starts 1 point in and its size shrinks by 2.
        scope.drawRoundRect(
            color = accent,
            topLeft = Offset(x + borderWidth / 2f, blockTop + borderWidth / 2f),
            size = Size(width - borderWidth, blockHeight - borderWidth),
            cornerRadius = radius,
            style = Stroke(width = borderWidth),
        )

        // Número de puesto centrado dentro de la peana (tabular).
        val number = measure(
            place.rank.toString(),
            TextStyle(
                color = accent,
                fontSize = (if (isChampion) 54 else 40).sp,
                fontWeight = FontWeight.Bold,
                fontFeatureSettings = "tnum",
            ),
            width,
            maxLines = 1,
        )
        // The number is centred both ways inside the block using its measured size; tabular
        // figures keep digits the same width.
        scope.drawText(
            number,
            topLeft = Offset(
                x + (width - number.size.width) / 2f,
                blockTop + (blockHeight - number.size.height) / 2f,
            ),
        )

        // Resultado justo encima de la peana (tabular).
        val collective = model.pointsUnit.isEmpty()
        // An empty pointsUnit means the detail text is shown alone; otherwise the unit is appended
        // after a space.
        val resultText = if (collective) place.detail else "${place.detail} ${model.pointsUnit}"
        val result = measure(
            resultText,
            TextStyle(
                color = if (isChampion) accent else colors.details.metadata,
                fontSize = (if (isChampion) 18 else 15).sp,
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
                shadow = Shadow(
                    color = photoColors.veil.copy(alpha = 0.6f),
                    offset = Offset(0f, 1f),
                    blurRadius = 5f,
                ),
                textAlign = TextAlign.Center,
            ),
            width,
            maxLines = 1,
        )
        // Despite its name this is the top of the result line: 10 points above the block minus the
        // result's own height.
        val nameBottom = blockTop - 10f - result.size.height
        scope.drawText(result, topLeft = Offset(x + (width - result.size.width) / 2f, nameBottom))

        // Nombre(s) encima del resultado, uno por línea; un nombre muy largo se reduce.
        val singleName = place.members.size <= 1
        // Members are joined with line breaks, so a pair gets one name per line within the
        // two-line limit; names shrink to 60 % before being ellipsized.
        val name = fitted(
            text = place.members.joinToString("\n") { it.name },
            style = TextStyle(
                color = colors.content.primary,
                fontSize = (if (isChampion) 21 else 17).sp,
                fontWeight = if (isChampion) FontWeight.Bold else FontWeight.SemiBold,
                shadow = Shadow(
                    color = photoColors.veil.copy(alpha = 0.6f),
                    offset = Offset(0f, 1f),
                    blurRadius = 5f,
                ),
                textAlign = TextAlign.Center,
            ),
            width = width,
            maxLines = if (singleName) 1 else 2,
            minScale = 0.6f,
        )
        // The names end 4 points above the result line.
        val nameTop = nameBottom - 4f - name.size.height
        scope.drawText(name, topLeft = Offset(x + (width - name.size.width) / 2f, nameTop))

        // Rostros centrados encima del nombre; el cuadrado usa tamaños algo menores.
        val baseFace = when {
            // Face diameters are chosen by champion status and format: 88 for the champion on the
            // square format, 108 otherwise; 66 and 82 for the other places.
            isChampion && isSquare -> 88f
            isChampion -> 108f
            isSquare -> 66f
            else -> 82f
        }
        // En parejas los rostros se reducen y se solapan un 28 % del tamaño base.
        val faceSize = if (singleName) baseFace else baseFace * 0.82f
        val overlap = baseFace * 0.28f
        // Total width of the overlapping row: with two faces of 67.24 and an overlap of 22.96 that
        // is 111.52; a single face gives just its own diameter because the overlap term is
        // multiplied by zero.
        val stackWidth = place.members.size * faceSize - (place.members.size - 1) * overlap
        // All faces share one top edge, 10 points above the names.
        val faceTop = nameTop - 10f - faceSize
        // Later members are drawn after earlier ones, so each face overlaps the previous one on
        // its right-hand side.
        place.members.forEachIndexed { index, member ->
            val faceX = x + (width - stackWidth) / 2f + index * (faceSize - overlap)
            face(scope, member, Offset(faceX, faceTop), diameter = faceSize, ring = accent, ringWidth = 2.5f)
        }
    }

    // ── Modo tabla ───────────────────────────────────────────────────────────────────────────

    private fun table(scope: DrawScope, yTop: Float) {
        // The plan supplies the column set, row ranges per column, font size, row and face sizes,
        // and panel height for this format.
        val plan = model.tablePlan(format)

        val panelHeight = plan.panelHeight
        // One panel spans the full content width; the ranking columns are laid out inside it.
        val radius = CornerRadius(24f)
        // Panel con borde fino; sobre la foto usa los colores propios de la foto.
        scope.drawRoundRect(
            color = if (photo != null) photoColors.panel else colors.surfaces.grouped,
            topLeft = Offset(padding, yTop),
            size = Size(contentWidth, panelHeight),
            cornerRadius = radius,
        )
        // The stroke is inset by half a point and shrunk by one so the 1-point line is drawn
        // inside the panel edge.
        scope.drawRoundRect(
            color = photoColors.panelStroke,
            topLeft = Offset(padding + 0.5f, yTop + 0.5f),
            size = Size(contentWidth - 1f, panelHeight - 1f),
            cornerRadius = radius,
            style = Stroke(width = 1f),
        )

        // Varias columnas: las filas se reparten entre columnas de clasificación corridas.
        val innerGap = ResultTablePlan.COLUMN_GUTTER
        // Width of each ranking column after removing the panel padding on both sides and the
        // gutters between columns; one column means no gutter.
        val columnWidth = (contentWidth - 2 * ResultTablePlan.PANEL_PADDING - (plan.columnCount - 1) * innerGap) / plan.columnCount
        // Each range picks the rows for one ranking column, placed left to right in order.
        plan.rowRanges.forEachIndexed { index, range ->
            val columnX = padding + ResultTablePlan.PANEL_PADDING + index * (columnWidth + innerGap)
            // The subList bounds are clamped to the row count, so a range that runs past the end
            // yields a shorter or empty list instead of throwing, e.g. 10 rows and range 8..11
            // give rows 8 and 9.
            tableColumn(
                scope = scope,
                plan = plan,
                rows = model.rows.subList(range.first.coerceAtMost(model.rows.size), (range.last + 1).coerceAtMost(model.rows.size)),
                x = columnX,
                top = yTop + ResultTablePlan.PANEL_PADDING,
                width = columnWidth,
            )
        }
    }

    // ── Célula de columna con anchos fijos y una sola fuente flexible: el nombre ────────────

    /** Anchos efectivos. Solo el nombre absorbe el resto del bloque, sin sangrar en su vecina. */
    private fun cellWidths(plan: ResultTablePlan, columnWidth: Float): Map<Column, Float> {
        // Every column except NAME has a fixed width; FACE takes the plan's face diameter, so the
        // avatar column matches the circles drawn in it.
        val fixed = plan.columns.filter { it != Column.NAME }.associateWith { column ->
            if (column == Column.FACE) plan.faceSize else ResultTablePlan.width(column)
        }
        // There is one CELL_SPACING between each pair of adjacent columns, e.g. four gaps for five
        // columns.
        val gutter = (plan.columns.size - 1) * ResultTablePlan.CELL_SPACING
        // NAME gets whatever remains and is never below 1, e.g. a 300-point column with 140 points
        // of fixed cells and four 6-point gaps leaves 136; the entry is added even if the plan has
        // no NAME column.
        return fixed + (Column.NAME to (columnWidth - fixed.values.sum() - gutter).coerceAtLeast(1f))
    }

    /**
     * Draws one ranking column: a header row of labels, a separator under it, then one row per
     * entry, each with a thin line at its bottom.
     */
    private fun tableColumn(
        scope: DrawScope,
        plan: ResultTablePlan,
        rows: List<Row>,
        x: Float,
        top: Float,
        width: Float,
    ) {
        // Widths are computed once per column and reused for the header and every row, so labels
        // stay aligned above their values.
        val widths = cellWidths(plan, width)
        // Header labels use 78 % of the row font size in the metadata colour.
        val header = TextStyle(
            color = colors.details.metadata,
            fontSize = (plan.fontSize * 0.78f).sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Cells are placed left to right, each advancing by its own width plus CELL_SPACING.
        var cellX = x
        plan.columns.forEach { column ->
            val cellWidth = widths.getValue(column)
            val label = when (column) {
                Column.RANK -> "#"
                // The avatar column has no header text; its width is still skipped below.
                Column.FACE -> null
                Column.NAME -> model.columnTitles.player
                Column.POINTS -> model.columnTitles.points
                Column.DIFFERENCE -> model.columnTitles.difference
            }
            if (label != null) {
                // The points and difference labels are right-aligned to match the right-aligned
                // numbers under them.
                cellText(scope, label, header, cellX, cellWidth, rowTop = top, rowHeight = ResultTablePlan.HEADER_ROW_HEIGHT, rightEdge = column == Column.POINTS || column == Column.DIFFERENCE)
            }
            cellX += cellWidth + ResultTablePlan.CELL_SPACING
        }

        // Rows begin right where the header row ends.
        val separatorY = top + ResultTablePlan.HEADER_ROW_HEIGHT
        // The 1-point separator is drawn just above separatorY, so it lies on the last point of
        // the header row and does not cover the first row.
        scope.drawRect(
            color = colors.details.separator,
            topLeft = Offset(x, separatorY - 1f),
            size = Size(width, 1f),
        )

        // The index counts within this column's slice, so each column's first row starts at the
        // top again.
        rows.forEachIndexed { index, row ->
            val rowTop = separatorY + index * plan.rowHeight
            var cellX = x
            plan.columns.forEach { column ->
                val cellWidth = widths.getValue(column)
                when (column) {
                    // The rank uses tabular figures and highlights the champion in the brand
                    // colour.
                    Column.RANK -> cellText(
                        scope,
                        row.rank.toString(),
                        TextStyle(
                            color = if (row.isChampion) colors.headers.brand else colors.details.metadata,
                            fontSize = plan.fontSize.sp,
                            fontWeight = if (row.isChampion) FontWeight.SemiBold else FontWeight.Normal,
                            fontFeatureSettings = "tnum",
                        ),
                        cellX,
                        cellWidth,
                        rowTop,
                        plan.rowHeight,
                        rightEdge = false,
                    )
                    // The face is centred vertically in the row with a 1-point ring in the
                    // separator colour.
                    Column.FACE -> face(
                        scope,
                        row.member,
                        Offset(cellX, rowTop + (plan.rowHeight - plan.faceSize) / 2f),
                        diameter = plan.faceSize,
                        ring = colors.details.separator,
                        ringWidth = 1f,
                    )
                    // Only the name is shrunk to fit (down to 75 %) because its width is whatever
                    // is left over from the fixed cells.
                    Column.NAME -> {
                        val name = fitted(
                            text = row.member.name,
                            style = TextStyle(
                                color = if (row.isChampion) colors.headers.brand else colors.content.primary,
                                fontSize = plan.fontSize.sp,
                                fontWeight = if (row.isChampion) FontWeight.Bold else FontWeight.Normal,
                            ),
                            width = cellWidth,
                            maxLines = 1,
                            minScale = 0.75f,
                        )
                        // Vertical centring uses the measured height, which changes when the font
                        // has been shrunk.
                        val top = rowTop + (plan.rowHeight - name.size.height) / 2f
                        scope.drawText(name, topLeft = Offset(cellX, top))
                    }
                    // Points are slightly larger (108 %) and bold so they stand out among the
                    // numeric columns.
                    Column.POINTS -> cellText(
                        scope,
                        row.points.toString(),
                        TextStyle(
                            color = colors.content.primary,
                            fontSize = (plan.fontSize * 1.08f).sp,
                            fontWeight = FontWeight.Bold,
                            fontFeatureSettings = "tnum",
                        ),
                        cellX,
                        cellWidth,
                        rowTop,
                        plan.rowHeight,
                        rightEdge = true,
                    )
                    // The difference comes as ready-made text from the row and is drawn smaller
                    // (92 %) in the metadata colour.
                    Column.DIFFERENCE -> cellText(
                        scope,
                        row.differenceText,
                        TextStyle(
                            color = colors.details.metadata,
                            fontSize = (plan.fontSize * 0.92f).sp,
                            fontFeatureSettings = "tnum",
                        ),
                        cellX,
                        cellWidth,
                        rowTop,
                        plan.rowHeight,
                        rightEdge = true,
                    )
                }
                // Advances the same way as the header loop, so each value lands under its label.
                cellX += cellWidth + ResultTablePlan.CELL_SPACING
            }
            // The 1-point row line sits on the last point of the row's own height.
            scope.drawRect(
                color = photoColors.rowSeparator,
                topLeft = Offset(x, rowTop + plan.rowHeight - 1f),
                size = Size(width, 1f),
            )
        }
    }

    /** Recorre las columnas del plan pasando a [draw] la x y el ancho efectivos de cada celda. */
    private inline fun cells(
        plan: ResultTablePlan,
        widths: Map<Column, Float>,
        x: Float,
        draw: (column: Column, cellX: Float, cellWidth: Float) -> Unit,
    ) {
        // Steps through the plan's columns with the same x advance as the loops in tableColumn:
        // each cell starts after the previous width plus CELL_SPACING.
        var cellX = x
        for (column in plan.columns) {
            // getValue throws if a plan column has no width; cellWidths supplies one for every
            // column.
            val cellWidth = widths.getValue(column)
            draw(column, cellX, cellWidth)
            cellX += cellWidth + ResultTablePlan.CELL_SPACING
        }
    }

    /** Texto centrado verticalmente; `rightEdge` lo pega al borde derecho (los números). */
    private fun cellText(
        scope: DrawScope,
        text: String,
        style: TextStyle,
        x: Float,
        width: Float,
        rowTop: Float,
        rowHeight: Float,
        rightEdge: Boolean,
    ) {
        // Always a single line, so text wider than the cell ends in an ellipsis.
        val result = measure(text, style, width, maxLines = 1)
        // With rightEdge the text's right side touches the cell's right edge, e.g. a 20-point-wide
        // number in a 48-point cell starting at x = 100 is drawn at 128.
        val left = if (rightEdge) x + width - result.size.width else x
        // Vertical centring within the row: the top is moved down by half the spare row height.
        scope.drawText(result, topLeft = Offset(left, rowTop + (rowHeight - result.size.height) / 2f))
    }

    // ── Rostro: foto (si la hay) o ilustración one padel, en círculo ─────────────────────────

    private fun face(
        scope: DrawScope,
        member: Member,
        origin: Offset,
        diameter: Float,
        ring: Color,
        ringWidth: Float,
    ) {
        // origin is the top-left of the bounding square, so the centre is half a diameter in on
        // each axis.
        val center = Offset(origin.x + diameter / 2f, origin.y + diameter / 2f)
        // The filled disc stays behind the photo or illustration, showing in any transparent
        // parts.
        scope.drawCircle(color = colors.surfaces.raised, radius = diameter / 2f, center = center)

        // This local photo is the member's own image and hides the class's background photo inside
        // this method.
        val photo = member.photo
        // Crops the largest centred square from the photo and scales it to the diameter, e.g. a
        // 400×300 image uses side 300, offset (50, 0), and scale diameter / 300.
        if (photo != null) {
            // Recorte cuadrado centrado + escalado a cubrir y clip circular a nivel canvas.
            val path = Path().apply {
                // The oval is a circle with the face's centre and radius, so the clip matches the
                // background disc.
                addOval(Rect(center, diameter / 2f))
            }
            val side = minOf(photo.width, photo.height)
            // The clip applies only to the draws in this block; the ring drawn afterwards is
            // outside it.
            scope.clipPath(path, ClipOp.Intersect) {
                translate(origin.x, origin.y) {
                    scale(diameter / side, diameter / side, Offset.Zero) {
                        drawImage(
                            image = photo,
                            srcOffset = IntOffset((photo.width - side) / 2, (photo.height - side) / 2),
                            srcSize = IntSize(side, side),
                            dstOffset = IntOffset.Zero,
                            dstSize = IntSize(side, side),
                            filterQuality = FilterQuality.High,
                        )
                    }
                }
            }
        } else {
            // Sin foto: la ilustración one padel.
            scope.drawOnePadelLandscape(member.landscapeKey, origin, diameter)
        }

        // The ring radius is reduced by half its width so the stroke stays inside the diameter and
        // does not spill onto neighbouring faces.
        scope.drawCircle(
            color = ring,
            radius = diameter / 2f - ringWidth / 2f,
            center = center,
            style = Stroke(width = ringWidth),
        )
    }
}
