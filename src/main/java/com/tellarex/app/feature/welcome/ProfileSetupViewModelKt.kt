@file:JvmName("ProfileSetupViewModelKt")

package com.tellarex.app.feature.welcome

import com.tellarex.core.profile.UserProfile

/**
 * Whether the user still needs to set up their profile: no stored profile, a blank name, or
 * no photo.
 */
fun profileSetupNeeded(profile: UserProfile?): Boolean = when {
    // Checked first; the smart cast lets later branches read name and photo.
    profile == null -> true
    profile.name.isBlank() -> true
    profile.photo == UserProfile.Photo.None -> true
    else -> false
}
