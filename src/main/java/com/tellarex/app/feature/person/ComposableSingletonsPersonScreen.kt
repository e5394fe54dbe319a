/*
 * Holds shared composable lambdas for the person screen: an overflow-menu icon with a localized
 * content description, and two stat labels. Each label lambda builds a CircleFigureLabel and hands
 * it another lambda from this object as its icon slot. The icon lambdas are read only when a label
 * is composed, not when the object is initialized.
 */
package com.tellarex.app.feature.person

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.tellarex.app.R
import com.tellarex.app.feature.circle.CircleFigureLabel
import com.tellarex.app.feature.circle.CirclePodiumGlyph
import com.tellarex.app.feature.circle.CircleRetaGlyph
import com.tellarex.app.feature.circle.termFor
import java.util.Locale

internal object `ComposableSingletons$PersonScreenKt` {
    internal val `lambda$-1749020106`: @Composable () -> Unit = {
        Icon(Icons.Rounded.MoreVert, stringResource(R.string.person_more_options))
    }

    internal val `lambda$-1246526851`: @Composable () -> Unit = {
        CircleRetaGlyph()
    }

    /**
     * The label text is termFor(2) with its first character uppercased under Locale.ROOT, so it
     * does not depend on the device locale. For example, a term "abc" would become "Abc".
     */
    internal val `lambda$1477912426`: @Composable () -> Unit = {
        CircleFigureLabel(
            termFor(2).replaceFirstChar { it.uppercase(Locale.ROOT) },
            icon = `lambda$-1246526851`
        )
    }

    internal val `lambda$2100388479`: @Composable () -> Unit = {
        CirclePodiumGlyph()
    }

    internal val `lambda$529860460`: @Composable () -> Unit = {
        CircleFigureLabel(
            stringResource(R.string.person_stat_podiums),
            icon = `lambda$2100388479`
        )
    }
}
