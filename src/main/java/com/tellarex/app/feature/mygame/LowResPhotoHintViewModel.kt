package com.tellarex.app.feature.mygame

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.app.platform.account.ProfilePhotoPreparer
import com.tellarex.app.ui.components.loadOnePadelPhoto
import com.tellarex.core.profile.LowResPhotoHint
import com.tellarex.core.profile.OnePadelPhotoUrl
import com.tellarex.core.profile.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decides whether the My Game tab shows the hint to replace a low-resolution profile photo, persists its
 * dismissal and saves a replacement photo picked by the user.
 */
class LowResPhotoHintViewModel(private val container: AppContainer) : ViewModel() {
    data class State(val isShown: Boolean = false, val isSaving: Boolean = false, val problem: Problem? = null)

    enum class Problem { UNREADABLE }

    private val mutableState = MutableStateFlow(State())
    /** Hint visibility, saving progress and the last problem. */
    val state: StateFlow<State> = mutableState.asStateFlow()

    private val dismissed: Boolean
        get() = container.prefs.getInt("onepadel.lowResPhotoHint.dismissed") == 1

    /**
     * Re-evaluates whether the hint should show for [profile]. The hint stays hidden once dismissed or
     * without a profile; otherwise the longest side of the current photo is measured and checked by
     * `LowResPhotoHint.needsHint`.
     */
    suspend fun refresh(profile: UserProfile?) {
        // Checked first so a dismissed hint never triggers decoding or loading the photo.
        if (dismissed || profile == null) {
            mutableState.update { it.copy(isShown = false) }
            return
        }
        val longestSide = when (val photo = profile.photo) {
            is UserProfile.Photo.Own -> withContext(Dispatchers.Default) { longestSide(photo.data) }
            is UserProfile.Photo.Provider -> if (OnePadelPhotoUrl.isHostedAvatar(photo.url)) {
                loadOnePadelPhoto(container.application, photo.url, 1080)
                    ?.let { maxOf(it.width, it.height) }
            } else null
            UserProfile.Photo.None -> null
        }
        // The dismissed getter reads prefs again here, so a dismissal made while the photo was
        // measured still keeps the hint hidden.
        mutableState.update { it.copy(isShown = LowResPhotoHint.needsHint(longestSide, dismissed)) }
    }

    fun dismiss() {
        container.prefs.putInt("onepadel.lowResPhotoHint.dismissed", 1)
        mutableState.update { it.copy(isShown = false) }
    }

    fun choose(uri: Uri) {
        // Clears the previous attempt's problem before preparing the new photo.
        mutableState.update { it.copy(isSaving = true, problem = null) }
        viewModelScope.launch {
            val preparedJpeg = withContext(Dispatchers.Default) {
                ProfilePhotoPreparer.prepared(container.application, uri)
            }
            val repository = container.profiles
            val current = repository.profile.value
            // A missing profile is reported as UNREADABLE too, and the save is skipped.
            if (preparedJpeg == null || current == null) {
                mutableState.update { it.copy(isSaving = false, problem = Problem.UNREADABLE) }
                return@launch
            }
            repository.save(
                UserProfile.updated(
                    existing = current,
                    name = current.name,
                    preferredPosition = current.preferredPosition,
                    photo = UserProfile.PhotoEdit.Replace(preparedJpeg),
                )
            )
            // Runs only after a successful save and persists the flag, so the hint stays hidden
            // for the replacement.
            dismiss()
            mutableState.update { it.copy(isSaving = false) }
            // Only signed-in accounts publish the new photo; guests keep the local replacement.
            if (container.authStore.isAuthenticated) container.appScope.launch {
                // The app scope keeps publishing running after this ViewModel is cleared.
                container.sync.profile.publishCurrentProfile()
                container.providerPhoto.recordRemoved(false)
            }
        }
    }

    companion object {
        /** Longest side of the encoded image, or null when its bounds can't be decoded. */
        internal fun longestSide(jpeg: ByteArray): Int? {
            // Only the header is read, so no pixels are allocated. When decoding fails the bounds
            // stay non-positive, which yields null.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
            val side = maxOf(options.outWidth, options.outHeight)
            return if (side > 0) side else null
        }
    }
}
