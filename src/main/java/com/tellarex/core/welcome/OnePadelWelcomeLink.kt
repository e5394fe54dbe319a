/*
 * Converts one invitation-preview lookup outcome into what the themed welcome screen shows. from
 * picks Failed, None or Invitation, and Invitation derives its action and spot phrasing from the
 * preview's status and spotsLeft on every read.
 */
package com.tellarex.core.welcome

import com.tellarex.core.backend.InvitationPreviewClient
import com.tellarex.core.backend.OnePadelInvitationPreview

/** What the themed welcome screen has to show, derived from one lookup. */
public sealed interface OnePadelWelcomeLink {
  /** No invitation to show: the preview was unavailable. */
  public data object None : OnePadelWelcomeLink

  /** The invitation is invalid or cancelled. */
  public data object Failed : OnePadelWelcomeLink

  /** A resolved invitation preview. */
  public data class Invitation(val preview: OnePadelInvitationPreview) : OnePadelWelcomeLink {
    public val isPast: Boolean get() = preview.status == OnePadelInvitationPreview.Status.PAST

    /**
     * An OPEN game with zero spots left counts as full, the same as a FULL status.
     */
    public val isFull: Boolean get() = preview.status == OnePadelInvitationPreview.Status.FULL ||
      (preview.status == OnePadelInvitationPreview.Status.OPEN && preview.spotsLeft == 0)

    public val action: OnePadelWelcomeAction
      get() = when {
        // Past is checked first, so a past game that is also full still gets CREATE_ACCOUNT.
        isPast -> OnePadelWelcomeAction.CREATE_ACCOUNT
        isFull -> OnePadelWelcomeAction.REQUEST_SPOT
        else -> OnePadelWelcomeAction.JOIN
      }

    public val spots: OnePadelWelcomeSpots
      get() = when {
        isFull -> OnePadelWelcomeSpots.Full
        // Example: spotsLeft 3 gives Many(3), while an open game with 0 spots is already Full
        // above.
        preview.spotsLeft == 1 -> OnePadelWelcomeSpots.One
        else -> OnePadelWelcomeSpots.Many(preview.spotsLeft)
      }
  }

  public companion object {
    public fun from(outcome: InvitationPreviewClient.Outcome): OnePadelWelcomeLink = when (outcome) {
      InvitationPreviewClient.Outcome.Invalid -> Failed
      InvitationPreviewClient.Outcome.Unavailable -> None
      is InvitationPreviewClient.Outcome.Preview ->
        if (outcome.preview.status == OnePadelInvitationPreview.Status.CANCELLED) {
          // A cancelled preview comes back as Failed rather than as an Invitation.
          Failed
        } else {
          Invitation(outcome.preview)
        }
    }
  }
}
