/*
 * Names the four states an invite action for a person can be in.
 */
package com.tellarex.app.feature.person

enum class PersonInviteAction { ADD, INVITE, IN_LIST, SENT }
