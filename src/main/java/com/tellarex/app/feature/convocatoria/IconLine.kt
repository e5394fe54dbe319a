package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Un icono pequeño delante de un texto, los dos en [contentColor]; el icono es decorativo. */
@Composable
internal fun IconLine(
    icon: ImageVector,
    text: String,
    style: TextStyle,
    contentColor: Color,
    maxLines: Int = 1,
    iconSize: Dp = 16.dp,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = contentColor)
        Text(text, style = style, color = contentColor, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}
