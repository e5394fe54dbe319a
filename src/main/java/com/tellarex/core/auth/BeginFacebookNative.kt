/*
 * Writes the Facebook sign-in start URL into the caller's reference, passing the flow's friends
 * setting.
 */
package com.tellarex.core.auth

import kotlin.jvm.internal.Ref

private suspend fun beginFacebookNative(url: Ref.ObjectRef<String>, flow: AuthFlow) {
    url.element = flow.service.beginFacebookNative(flow.asksFacebookFriends())
}
