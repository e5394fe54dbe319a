package com.tellarex.core.series

/** The convocatorias the caller is invited to, fetched for the agenda. */
internal suspend fun ConvocatoriasStore.fetchInvited(): List<InvitedConvocatoria> =
    invitedConvocatorias()
