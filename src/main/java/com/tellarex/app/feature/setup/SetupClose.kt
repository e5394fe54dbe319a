package com.tellarex.app.feature.setup

import com.tellarex.core.organizer.MasterPage
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState

/**
 * La fermeture du setup : sans rien demander quand il n'y a rien à garder, sinon en sauvegardant
 * la session pour plus tard.
 */
object SetupClose {

    /**
     * Vrai sur la page d'accueil quand aucun joueur n'est en attente : il n'y a rien à
     * sauvegarder.
     */
    fun closesWithoutAsking(state: OrganizerState): Boolean =
        state.currentMasterPage == MasterPage.Home &&
            state.pendingPlayerInputs.isEmpty() &&
            state.pendingPlayerNames.isEmpty()

    /**
     * Depuis la page d'accueil, repasse d'abord par la liste des joueurs, puis sauvegarde la
     * session active.
     */
    fun saveForLater(organizer: OrganizerSession) {
        // From Home the page switch runs before the save. On other pages only the save runs.
        if (organizer.state.value.currentMasterPage == MasterPage.Home) organizer.backToPlayerList()
        organizer.saveActiveSession()
    }
}
