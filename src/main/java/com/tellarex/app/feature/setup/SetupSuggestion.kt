/*
 * Holds a read-only pairing of a person ID with a name.
 */
package com.tellarex.app.feature.setup

import com.tellarex.engine.PersonID

class SetupSuggestion(val personId: PersonID, val name: String)
