/*
 * Holds four shared composable lambdas used as slot content: a friends button label, a search
 * prompt, and a search icon and a close icon.
 */
package com.tellarex.app.feature.circle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.tellarex.app.R

internal final object `ComposableSingletons$CircleScreenKt` {
  /**
   * The icon has no description and the text's semantics are cleared, so accessibility services
   * announce neither; the leading space keeps the label apart from the 18 dp icon.
   */
  internal val `lambda$-621221269`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Rounded.PersonAdd,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Text(
      text = " ${stringResource(R.string.circle_friends_button)}",
      modifier = Modifier.clearAndSetSemantics { },
    )
  }

  internal val `lambda$1988786429`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.circle_search_prompt),
    )
  }

  /**
   * With no content description, accessibility services skip this search icon.
   */
  internal val `lambda$2133196124`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Search,
      contentDescription = null,
    )
  }

  /**
   * Unlike the search icon, the close icon carries the localized close description for screen
   * readers.
   */
  internal val `lambda$650249186`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = stringResource(R.string.common_close),
    )
  }
}
