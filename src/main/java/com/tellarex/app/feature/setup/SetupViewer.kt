package com.tellarex.app.feature.setup

import com.tellarex.engine.PersonID

/** The account holder the wizard acts for. */
class SetupViewer(val name: String, val personId: PersonID)
