package com.tellarex.app.feature.convocatoria

import kotlinx.coroutines.delay

/** Previews the demotions for the given capacity, waiting briefly first when the
 * capacity falls below the seats already taken.
 */
suspend fun ConvocatoriaDetailViewModel.runPreviewDemotions(capacity: Int, taken: Int) {
  // Capacity 4 with 6 taken waits 300 ms; equal counts don't.
  if (capacity < taken) delay(300)
  store.previewDemotions(capacity, taken)
}
