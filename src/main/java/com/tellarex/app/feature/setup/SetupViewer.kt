package com.tellarex.app.feature.setup

import com.tellarex.engine.PersonID

/** The account holder the wizard acts for. */
internal class SetupViewer(val name: String, val personId: PersonID)
