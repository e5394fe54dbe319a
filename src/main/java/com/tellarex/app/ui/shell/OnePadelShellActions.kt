/*
 * Holds shell navigation plus callbacks that open the flow or a person.
 */
package com.tellarex.app.ui.shell

class OnePadelShellActions(
    val navigation: OnePadelNavigation,
    val openFlow: () -> Unit,
    val openPerson: (String, OnePadelTab) -> Unit,
)
