package com.tellarex.app.platform.push

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.tellarex.app.OnePadelApplication
import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.backend.OnePadelLog
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Contestar una invitación EN el propio aviso: "Apúntame" / "No puedo". Las acciones NO abren la
 * app: mandan la respuesta al backend por el cliente de series del contenedor, quitan el aviso y
 * avisan de que las convocatorias han cambiado.
 */
object SeriesInviteAction {
    /** Tipo de aviso de invitación (`series_invite`, el `data.link` es el convocatoria). */
    const val KIND = "series_invite"

    /** El convocatoria que lleva un aviso de invitación (kind + link), o null. */
    fun invite(kind: String?, link: String?): ConvocatoriaInvite? = link
        ?.takeIf { kind == KIND }
        ?.let(ConvocatoriaInvite::parse)

    /**
     * Request codes come from the notification id because PendingIntents that differ only in
     * extras count as the same one. Without this, FLAG_UPDATE_CURRENT would overwrite another
     * notification's invite. For id 5, join uses 10 and decline uses 11.
     */
    fun joinIntent(context: Context, invite: ConvocatoriaInvite, notificationId: Int): PendingIntent =
        intent(context, ACTION_JOIN, invite, notificationId, requestCode = notificationId * 2)

    fun declineIntent(context: Context, invite: ConvocatoriaInvite, notificationId: Int): PendingIntent =
        intent(context, ACTION_DECLINE, invite, notificationId, requestCode = notificationId * 2 + 1)

    private fun intent(
        context: Context,
        action: String,
        invite: ConvocatoriaInvite,
        notificationId: Int,
        requestCode: Int,
    ): PendingIntent {
        val broadcast = Intent(context, SeriesInviteReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_OCCURRENCE, invite.occurrenceId)
            .putExtra(EXTRA_TOKEN, invite.shareToken)
            .putExtra(EXTRA_NOTIFICATION, notificationId)
        // FLAG_IMMUTABLE: el broadcast es explícito (lleva el componente), no hay nada que mutar.
        return PendingIntent.getBroadcast(context, requestCode, broadcast, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** El cuerpo del receptor: contesta la invitación según la acción del intent. */
    internal fun handle(receiver: BroadcastReceiver, context: Context, intent: Intent) {
        // Any other action is ignored.
        val join = when (intent.action) {
            ACTION_JOIN -> true
            ACTION_DECLINE -> false
            else -> return
        }
        // Without an occurrence the broadcast is dropped, and a missing token is passed on as
        // null.
        val occurrenceId = intent.getStringExtra(EXTRA_OCCURRENCE) ?: return
        val shareToken = intent.getStringExtra(EXTRA_TOKEN)
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION, 0)
        val container = (context.applicationContext as OnePadelApplication).container

        // goAsync: la llamada corre en el scope de proceso tras el retorno de onReceive, y el
        // pending se cierra a mano al terminar.
        val pending = receiver.goAsync()
        container.appScope.launch {
            try {
                if (join) {
                    container.seriesClient.registerForOccurrence(occurrenceId, shareToken)
                } else {
                    container.seriesClient.declineOccurrenceInvite(occurrenceId)
                }
                // Only a notification posted with this same tag and id is removed.
                NotificationManagerCompat.from(context).cancel("onepadel.push", notificationId)
                container.convocatoriasDidChange()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the notification stays and convocatoriasDidChange is skipped, so the
                // user can answer again.
                OnePadelLog.warning("push", "No se pudo contestar la invitación desde el aviso: ${e::class.simpleName}")
            } finally {
                // Always released, or the broadcast stays pending until the system gives up on it.
                pending.finish()
            }
        }
    }

    private const val EXTRA_OCCURRENCE = "occurrence"
    private const val EXTRA_TOKEN = "token"
    private const val EXTRA_NOTIFICATION = "notification"

    private const val ACTION_JOIN = "com.tellarex.app.action.INVITE_JOIN"
    private const val ACTION_DECLINE = "com.tellarex.app.action.INVITE_DECLINE"
}
