package com.tellarex.app.feature.person

import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.engine.PersonID

// Faces and names needed to describe a person's relations.
class PersonRelationsPeople(
    val faces: OnePadelFaces,
    val personId: PersonID,
    val personName: String,
    val viewerName: String,
) {
    // The first word of the person's name, or the full name when that is empty.
    val firstName: String
        get() = personName.split(" ").firstOrNull().orEmpty().ifEmpty { personName }
}
