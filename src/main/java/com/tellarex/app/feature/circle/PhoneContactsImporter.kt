/*
 * Reads the phone's email addresses and phone numbers through the content resolver, off the main
 * thread on the IO dispatcher, and returns one imported contact per contact id. A local reader
 * runs one query per data kind and fills two maps keyed by contact id: one for identifier sets and
 * one for display names. The email pass runs first and the phone pass second. Contacts that end
 * with no name or no identifiers are dropped.
 */
package com.tellarex.app.feature.circle

import android.content.ContentResolver
import android.net.Uri
import android.provider.ContactsContract
import com.tellarex.core.friends.OnePadelContactHasher
import com.tellarex.core.friends.OnePadelContactIdentifier
import com.tellarex.core.friends.OnePadelContactsImporting
import com.tellarex.core.friends.OnePadelImportedContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/** Lee los contactos del móvil (emails y teléfonos) a través de [ContentResolver]. */
class PhoneContactsImporter(private val resolver: ContentResolver) : OnePadelContactsImporting {

    override suspend fun importContacts(): List<OnePadelImportedContact> = withContext(Dispatchers.IO) {
        // Null when the default locale has no country. The value is passed only to the phone
        // extraction.
        val defaultRegionIso = Locale.getDefault().country.ifEmpty { null }
        // Agregamos todo por id de contacto: un contacto no debe romperse en varios
        // si trae varios emails o teléfonos.
        val todos = LinkedHashMap<String, MutableSet<OnePadelContactIdentifier>>()
        // Keeps the first non-blank name seen for each id. Because of putIfAbsent and the call
        // order, a name from the email pass wins over one from the phone pass.
        val nombres = LinkedHashMap<String, String>()

        // Acumulador: las dos lecturas (emails y telefonos) usan el mismo shape de query.
        fun leerEn(
            contenido: Uri,
            colDato: String,
            extraer: (valor: String) -> List<OnePadelContactIdentifier>,
        ) {
            // The email query also uses the Phone column names for id and name. The cursor is read
            // by index, so positions 0, 1 and 2 must keep this projection order. A null cursor
            // means nothing is read.
            resolver.query(
                contenido,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    colDato,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val localId = cursor.getString(0) ?: continue
                    cursor.getString(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { nombres.putIfAbsent(localId, it) }
                    // A row with no data can still record a name. It creates no identifier entry,
                    // so that id is later skipped unless another row adds data.
                    val crudo = cursor.getString(2) ?: continue
                    // The set merges identifiers repeated across rows and passes.
                    todos.getOrPut(localId) { mutableSetOf() }.addAll(extraer(crudo))
                }
            }
        }

        leerEn(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
        ) { crudo -> listOfNotNull(OnePadelContactHasher.identifier(crudo)) }

        leerEn(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        ) { OnePadelContactHasher.identifiers(it, defaultRegionIso) }

        // Results keep the order in which ids first got data. An empty set remains when every
        // extraction for that id returned nothing.
        todos.mapNotNull { (id, identificadores) ->
            val nombre = nombres[id] ?: return@mapNotNull null
            if (identificadores.isEmpty()) return@mapNotNull null
            OnePadelImportedContact(id, nombre, identificadores.toList())
        }
    }
}
