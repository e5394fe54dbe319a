package com.tellarex.app.feature.convocatoria

/** Sets whether only the organiser may invite; [done] receives the store's result.
 */
suspend fun ConvocatoriaDetailViewModel.runSetInvitesOrganizerOnly(
    value: Boolean,
    done: (Boolean) -> Unit,
) {
  // done is called only if setInvitesOrganizerOnly returns without throwing.
  done(store.setInvitesOrganizerOnly(value) == true)
}
