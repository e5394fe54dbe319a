package com.tellarex.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.tellarex.app.R
import com.tellarex.core.backend.UserFacingMessage

/** Renders a [UserFacingMessage] through the Android string resources, falling back to a generic error. */
fun UserFacingMessage.text(
    context: Context,
): String {
    // getIdentifier returns 0 when no string resource has this name.
    val resourceId = context.resources.getIdentifier(
        error.resourceName,
        "string",
        context.packageName,
    )
    return if (resourceId != 0) {
        // The args fill the resource's format placeholders in order.
        context.getString(resourceId, *args.toTypedArray())
    } else {
        context.getString(R.string.error_generic)
    }
}

/** Compose entry point for the same string-resource lookup. */
@Composable
fun UserFacingMessage.text(): String = text(LocalContext.current)
