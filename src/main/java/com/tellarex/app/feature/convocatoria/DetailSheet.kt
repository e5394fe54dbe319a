/*
 * Lists the detail sheets, from None through confirmations, edits, adding a date and inviting.
 */
package com.tellarex.app.feature.convocatoria

enum class DetailSheet {
    None,
    ConfirmLeave,
    EditDate,
    EditSeries,
    AddDate,
    ConfirmCancelDate,
    ConfirmDeleteSeries,
    ConfirmDeleteOnce,
    Invite,
    ConfirmPlayNow,
    ConfirmDecline
}
