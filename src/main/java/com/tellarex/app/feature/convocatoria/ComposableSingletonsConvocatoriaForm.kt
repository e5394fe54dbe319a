/*
 * Holds four composable lambdas with a RowScope receiver, each showing one text label loaded from
 * string resources. Two show the common OK string and two show the common cancel string. Because
 * they are object vals, each is built once and reused wherever it is referenced.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.tellarex.app.R

@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$ConvocatoriaFormKt` {
    internal val `lambda$362308984`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_ok))
    }

    internal val `lambda$646294522`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val `lambda$521087053`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_ok))
    }

    internal val `lambda$256439563`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }
}
