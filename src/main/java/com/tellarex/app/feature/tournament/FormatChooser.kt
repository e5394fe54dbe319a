/*
 * Function object that forwards each chosen format to the composer's chooseFormat.
 */
package com.tellarex.app.feature.tournament

private class FormatChooser(
    private val receiver: ResultPhotoComposer,
) : (ResultPhotoFormat) -> Unit {
    override fun invoke(format: ResultPhotoFormat) {
        receiver.chooseFormat(format)
    }
}
