/*
 * Keeps an editable account form in step with the stored profile and turns the user's edits into a
 * saved profile. The form is exposed as a StateFlow next to pass-through flows for profile, auth
 * and phone sign-in state. Any edit marks the form dirty, and a dirty form ignores later profile
 * emissions. Picked photos are prepared off the main thread and provider photos are fetched
 * asynchronously; both report problems as form flags. save writes locally first and, when signed
 * in, publishes in the app scope so the work can outlive the screen.
 */
package com.tellarex.app.feature.account

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.app.platform.account.ProfilePhotoPreparer
import com.tellarex.core.auth.AuthProvider
import com.tellarex.core.auth.AuthState
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.profile.OnePadelProviderPhotoModel
import com.tellarex.core.profile.PadelPosition
import com.tellarex.core.profile.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class AccountViewModel(
    private val container: AppContainer,
) : ViewModel() {
    data class Form(
        val name: String = "",
        val position: PadelPosition? = null,
        val photo: UserProfile.PhotoEdit = UserProfile.PhotoEdit.Keep,
        val photoUnreadable: Boolean = false,
        val providerPhotoIssue: ProviderPhotoIssue? = null,
        val isDirty: Boolean = false,
    ) {
        /**
         * A name of only spaces counts as blank, which matches the trim check in save.
         */
        val canSave: Boolean get() = isDirty && name.isNotBlank()
    }

    enum class ProviderPhotoIssue { NO_PHOTO, FAILED }

    private val _form = MutableStateFlow(initialForm())
    val form: StateFlow<Form> = _form.asStateFlow()

    val profile: StateFlow<UserProfile?> = container.profiles.profile
    val auth: StateFlow<AuthState> = container.authStore.state
    val phoneEnabled: StateFlow<Boolean> = container.backend.phoneSignIn.isEnabled
    val providerPhotoWorking: StateFlow<Boolean> = container.providerPhoto.isWorking
    /**
     * Signed-out states pass null to offers, so the value stays null until an authenticated state
     * arrives.
     */
    val photoProvider: StateFlow<AuthProvider?> = container.authStore.state.map { state ->
        OnePadelProviderPhotoModel.offers(if (state.isAuthenticated) state.provider else null)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        // Refresh phone sign-in availability, then keep the form in step with the profile,
        // never overwriting an edit in progress.
        container.appScope.launch { container.backend.phoneSignIn.refresh() }
        viewModelScope.launch {
            // Once the form is dirty, emissions are skipped until save clears the flag or signOut
            // resets the form.
            profile.collect { value ->
                if (_form.value.isDirty) return@collect
                // A null profile resets the whole form. Otherwise only name and position are
                // copied, and the photo fields are left as they are.
                _form.value = if (value == null) Form() else _form.value.copy(
                    name = value.name,
                    position = value.preferredPosition,
                )
            }
        }
    }

    fun verifiedPhone(): String? = container.authFlow.verifiedPhone
    val hasPassword: Boolean get() = container.authFlow.hasPassword

    suspend fun changePassword(newPassword: String): UserFacingMessage? =
        container.authFlow.changePassword(newPassword)

    fun setName(value: String) = _form.update { it.copy(name = value, isDirty = true) }
    fun setPosition(value: PadelPosition?) = _form.update { it.copy(position = value, isDirty = true) }
    fun removePhoto() = _form.update {
        it.copy(photo = UserProfile.PhotoEdit.Remove, photoUnreadable = false, providerPhotoIssue = null, isDirty = true)
    }

    fun useProviderPhoto(provider: AuthProvider) {
        // Earlier issue flags are cleared before the fetch so a stale error is not shown while it
        // runs.
        _form.update { it.copy(photoUnreadable = false, providerPhotoIssue = null) }
        viewModelScope.launch {
            val result = container.providerPhoto.use(provider)
            // A null result means success, "no_photo" maps to NO_PHOTO, and any other string maps
            // to FAILED.
            val issue = when (result) {
                null -> null
                "no_photo" -> ProviderPhotoIssue.NO_PHOTO
                else -> ProviderPhotoIssue.FAILED
            }
            _form.update {
                if (issue == null) it.copy(photo = UserProfile.PhotoEdit.Keep)
                else it.copy(providerPhotoIssue = issue)
            }
        }
    }

    /** The preparation of the latest pick, if it is still running. */
    private var photoJob: Job? = null

    fun photoPicked(uri: android.net.Uri) {
        _form.update { it.copy(photoUnreadable = false) }
        // Cancelling the previous job stops an earlier pick's result from being applied. For
        // example, if A is picked and then B before A finishes, only B can set the photo.
        photoJob?.cancel()
        photoJob = viewModelScope.launch {
            // A null result from prepared only sets photoUnreadable. It leaves the current photo
            // and the dirty flag unchanged.
            val encoded = withContext(Dispatchers.Default) {
                ProfilePhotoPreparer.prepared(container.application, uri)
            }
            _form.update {
                if (encoded == null) it.copy(photoUnreadable = true)
                else it.copy(photo = UserProfile.PhotoEdit.Replace(encoded), isDirty = true)
            }
        }
    }

    /**
     * Saves the edit locally right away, then, when signed in, publishes the current profile
     * and records whether the provider photo was removed.
     */
    fun save(): Boolean {
        // The form is read once, so the local save and the removal record below use the same photo
        // edit.
        val current = _form.value
        val trimmed = current.name.trim()
        if (trimmed.isEmpty()) return false
        container.profiles.save(
            UserProfile.updated(container.profiles.profile.value, trimmed, current.position, current.photo),
        )
        if (container.authStore.isAuthenticated) {
            // Remove records true, Replace records false, and Keep records nothing.
            val removed = when (current.photo) {
                UserProfile.PhotoEdit.Remove -> true
                is UserProfile.PhotoEdit.Replace -> false
                UserProfile.PhotoEdit.Keep -> null
            }
            // Because this runs in appScope, publishing continues after the view model is cleared.
            // The removal is recorded only after publishCurrentProfile returns.
            container.appScope.launch {
                container.sync.profile.publishCurrentProfile()
                removed?.let { container.providerPhoto.recordRemoved(it) }
            }
        }
        // Resetting the photo to Keep stops the same edit from being applied on the next save.
        // Clearing isDirty lets profile emissions update the form again.
        _form.update { it.copy(photo = UserProfile.PhotoEdit.Keep, isDirty = false) }
        return true
    }

    fun signOut() {
        container.authFlow.signOut()
        _form.value = Form()
    }

    /**
     * Seeds the form from the current profile, so its first value already shows the stored name
     * and position.
     */
    private fun initialForm(): Form {
        val value = container.profiles.profile.value ?: return Form()
        return Form(name = value.name, position = value.preferredPosition)
    }
}
