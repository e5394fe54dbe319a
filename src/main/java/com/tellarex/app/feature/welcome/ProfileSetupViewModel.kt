package com.tellarex.app.feature.welcome

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.app.platform.account.ProfilePhotoPreparer
import com.tellarex.core.profile.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Screen state for profile setup. The saved profile comes from [AppContainer.profiles]; the name
 * and photo edits live in a local [form] that only reaches the store on [save].
 */
class ProfileSetupViewModel(private val container: AppContainer) : ViewModel() {
    /** The last stored profile, or `null`. */
    val profile: StateFlow<UserProfile?> = container.profiles.profile

    /**
     * Seeded once from the stored name; later store changes don't overwrite what the form holds.
     */
    private val mutableForm = MutableStateFlow(Form(name = profile.value?.name ?: ""))

    /** The screen's in-progress edits. */
    val form: StateFlow<Form> = mutableForm.asStateFlow()

    /** Whether a photo is picked here or the stored profile already has one. */
    val hasPhoto: Boolean
        get() = mutableForm.value.pickedPhoto != null ||
            profile.value?.photo?.takeIf { it != UserProfile.Photo.None } != null

    fun setName(value: String) = mutableForm.update { it.copy(name = value) }

    /** The preparation of the latest pick, if it is still running. */
    private var photoJob: Job? = null

    /**
     * A library image was picked: prepare it on [Dispatchers.Default] with [ProfilePhotoPreparer]
     * and stage its bytes in the form. If preparation yields nothing, the photo is flagged as
     * unusable instead.
     */
    fun photoPicked(uri: Uri) {
        // Clear the flag before preparing so an old failure isn't shown for the new pick; an
        // earlier pickedPhoto stays until this one succeeds.
        mutableForm.update { it.copy(photoUnusable = false) }
        photoJob?.cancel()
        photoJob = viewModelScope.launch {
            val prepared = withContext(Dispatchers.Default) {
                ProfilePhotoPreparer.prepared(container.application, uri)
            }
            // Applied to the current form, so name edits made during preparation are kept; a
            // failed pick keeps the previous photo.
            mutableForm.update {
                if (prepared != null) it.copy(pickedPhoto = prepared) else it.copy(photoUnusable = true)
            }
        }
    }

    /**
     * Saves the trimmed name and the picked photo (as a replace edit, otherwise keep) to the
     * profile store, keeping the stored preferred position. The name is also passed to the auth
     * flow and persisted on the app scope. A name that is empty after trimming refuses the save.
     * Returns whether the save was accepted.
     */
    fun save(): Boolean {
        val form = mutableForm.value
        val trimmed = form.trimmedName
        // A whitespace-only name such as "  " trims to empty, so nothing is saved.
        if (trimmed.isEmpty()) return false
        // Read from the store at save time, not from when the form was seeded.
        val current = container.profiles.profile.value
        val photoEdit = form.pickedPhoto?.let { UserProfile.PhotoEdit.Replace(it) }
            ?: UserProfile.PhotoEdit.Keep
        container.profiles.save(
            UserProfile.updated(current, trimmed, current?.preferredPosition, photoEdit),
        )
        container.authFlow.setName(trimmed)
        // Launched on the app scope so persisting the name isn't cancelled when this ViewModel is
        // cleared.
        container.appScope.launch { container.authFlow.saveName() }
        return true
    }

    /** The profile-setup screen's in-progress edits. */
    data class Form(
        val name: String = "",
        /** The prepared bytes of the picked photo; `null` until a pick succeeds. */
        val pickedPhoto: ByteArray? = null,
        /** Set when the last pick could not be prepared. */
        val photoUnusable: Boolean = false,
    ) {
        val trimmedName: String get() = name.trim()
    }
}
