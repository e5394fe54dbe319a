/*
 * Wraps a view model's addFriend call as a no-argument callback bound to that view model.
 */
package com.tellarex.app.feature.person

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AddFriendAction(viewModel: PersonViewModel) :
    FunctionReferenceImpl(0, viewModel, PersonViewModel::class.java, "addFriend", "addFriend()V", 0),
    Function0<Unit> {
    /**
     * The receiver is the view model given at construction.
     */
    override fun invoke() = (receiver as PersonViewModel).addFriend()
}
