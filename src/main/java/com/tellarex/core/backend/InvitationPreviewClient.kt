/*
 * Suspending contract that fetches a preview for a ConvocatoriaInvite, reporting the result as one
 * of three sealed Outcome cases: Preview, Invalid or Unavailable.
 */
package com.tellarex.core.backend

interface InvitationPreviewClient {
    suspend fun fetch(invite: ConvocatoriaInvite): Outcome

    sealed interface Outcome {
        data class Preview(val preview: OnePadelInvitationPreview) : Outcome
        data object Invalid : Outcome
        data object Unavailable : Outcome
    }
}
