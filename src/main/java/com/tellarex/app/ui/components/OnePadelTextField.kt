/*
 * Wraps Compose's BasicTextField in theme colors: the input text takes textColor, the cursor uses
 * the theme's selection color, and a decoration box stacks the placeholder and the input in one
 * Box aligned by placeholderAlignment. The field keeps no text state of its own, so the caller
 * must pass each string from onValueChange back in as value for edits to appear.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation

import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * Themed text field that shows [placeholder] while [value] is empty.
 */
@Composable
fun OnePadelTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    textColor: Color = OnePadelTheme.colors.content.primary,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    /**
     * Content alignment of the decoration box that holds the placeholder and the input.
     * Centered vertically at the start by default.
     */
    placeholderAlignment: Alignment = Alignment.CenterStart,
) {
    // One theme read supplies both the cursor brush and the placeholder color.
    val colors = OnePadelTheme.colors
    // modifier applies to the whole field, while textModifier goes only to the decoration Box.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = textStyle.copy(color = textColor),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        minLines = minLines,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(colors.actions.selection),
        decorationBox = { innerTextField ->
            Box(modifier = textModifier, contentAlignment = placeholderAlignment) {
                // The placeholder shows only for a zero-length value, so even a single space hides
                // it.
                if (value.isEmpty()) {
                    // It keeps textStyle's font and size but not textColor, taking the metadata
                    // color instead.
                    Text(
                        text = placeholder,
                        color = colors.details.metadata,
                        style = textStyle,
                    )
                }
                // Drawn after the placeholder in the same Box, so the input and cursor sit on top
                // of it.
                innerTextField()
            }
        },
    )
}
