/*
 * Holds the raw palette as ARGB literals whose alpha byte is FF, so every color is fully opaque;
 * being internal, it stays hidden outside this module.
 */
package com.tellarex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Raw palette values.
internal object Base {

    // -- Backgrounds & surfaces ------------------------------------------------

    val black = Color(0xFF0B0B0B)
    val charcoal = Color(0xFF1C1C1C)
    val raised = Color(0xFF2C2C2C)

    // -- Lines & text ---------------------------------------------------------

    val separator = Color(0xFF383838)
    val lightText = Color(0xFFF5F5F5)
    val darkText = Color(0xFF171717)
    val secondaryDark = Color(0xFFA6A6A6)
    val chartDark = Color(0xFF909090)

    // -- Accents ---------------------------------------------------------------

    val champagne = Color(0xFFD2B477)
    /**
     * goldInk is a separate accent from champagne; OnePadelColors carries an internal field with
     * the same name.
     */
    val goldInk = Color(0xFF80621F)
    val ball = Color(0xFFC8E04A)
    val tieGray = Color(0xFF7A7A7A)

    // -- Status -----------------------------------------------------------------

    val warning = Color(0xFFF2A33A)
    val systemRed = Color(0xFFFF453A)

    // -- Homonym marks ----------------------------------------------------------

    val homonymBlue = Color(0xFF60A5FA) // blue.
    /**
     * HomonymMarksColors cycles through whatever tone list it receives, so a mark past the last
     * tone wraps back to the first.
     */
    val homonymGreen = Color(0xFF4ADE80) // green.
    val homonymOrange = Color(0xFFFB923C) // orange.
    val homonymPurple = Color(0xFFC084FC) // purple.

    // -- Gender identity --------------------------------------------------------

    val genderMale = Color(0xFF7DB3F5) // male.
    /**
     * These two tones line up with the male and female fields of GenderColors.
     */
    val genderFemale = Color(0xFFF29BBF) // female.
}
