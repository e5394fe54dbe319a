/*
 * Models where the viewed person stands relative to the user, and renders the matching add-friend
 * controls. PersonFriendButton maps ADD and ADD_BACK to a label resource and a test tag, then
 * shows a primary button wired to onAdd. In ADD_BACK only, it also shows a link wired to onNotNow,
 * while NONE and FRIEND draw nothing.
 */
package com.tellarex.app.feature.person

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton

/** Where the viewed person stands relative to the signed-in user. */
enum class PersonFriendship { NONE, ADD, ADD_BACK, FRIEND }

/**
 * onAdd serves both add states, but onNotNow can only fire in the ADD_BACK state.
 */
@Composable
fun PersonFriendButton(
    friendship: PersonFriendship,
    onAdd: () -> Unit,
    onNotNow: () -> Unit
) {
    // Both values are declared without initializers because the exhaustive when assigns them in
    // every branch that does not return.
    val labelRes: Int
    val tag: String
    when (friendship) {
        PersonFriendship.ADD -> {
            labelRes = R.string.friends_add_to_friends
            tag = "person.addFriend"
        }

        PersonFriendship.ADD_BACK -> {
            labelRes = R.string.friends_add_back
            tag = "person.addBack"
        }

        // Returning early emits no UI at all, so the caller's slot stays empty rather than showing
        // a disabled button.
        PersonFriendship.NONE,
        PersonFriendship.FRIEND -> return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        OnePadelPrimaryButton(
            text = stringResource(labelRes),
            onClick = onAdd,
            modifier = Modifier.testTag(tag),
            icon = Icons.Rounded.PersonAdd
        )
        // Only add-back offers a dismiss link, so ADD shows the single primary button.
        if (friendship == PersonFriendship.ADD_BACK) {
            OnePadelLinkButton(
                text = stringResource(R.string.friends_not_now),
                onClick = onNotNow,
                modifier = Modifier.testTag("person.notNow")
            )
        }
    }
}
