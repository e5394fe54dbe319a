package com.tellarex.core.series

/** The manual convocatorias of the caller, fetched for the agenda. */
internal suspend fun ConvocatoriasStore.fetchManual(): List<ManualConvocatoria> =
    manualConvocatorias()
