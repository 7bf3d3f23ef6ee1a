/*
 * Stores an owner's trusted contacts in Room and exposes them as a ContactBook. Reads join the
 * contact rows with the completion flag on the account row. Every write goes through change, which
 * loads the current book, applies a transform and writes all of it back in one transaction.
 */
package com.lorrovo.rutinas.data.account

import android.content.Context
import androidx.room.withTransaction
import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.domain.model.ContactBook
import com.lorrovo.rutinas.domain.model.TrustedContact
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.domain.repository.ContactRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class TrustedContactRepository @Inject constructor(
    private val database: RutinaDatabase,
    private val session: SessionProvider,
    @ApplicationContext private val context: Context
) : ContactRepository {
    /**
     * A signed-in user gets "user:<uid>". Without a session, every signed-out user shares the
     * single key "guest:local".
     */
    fun ownerKey(): String = session.usuarioActual()?.uid?.let { "user:$it" } ?: "guest:local"
    override fun observe(owner: String): Flow<ContactBook> = combine(
        database.trustedContactDao().observe(owner),
        database.accountLocalDao().observe(owner)
    ) { contacts, account ->
        ContactBook(contacts.map(TrustedContactEntity::toDomain), account?.contactsConfigurationComplete == true)
    }
    override suspend fun save(contact: TrustedContact) = change { it.save(contact) }
    override suspend fun delete(id: String) = change { it.delete(id) }
    override suspend fun selectPrimary(id: String) = change { it.selectPrimary(id) }
    /**
     * This uses an identity transform, so the data is written back unchanged. The version still
     * goes up, syncConflict is cleared and the pending change is removed.
     */
    override suspend fun reapplyConflict() = change { it }
    // Rewrites the owner's contact list and bumps the account version in one transaction.
    private suspend fun change(transform: (ContactBook) -> ContactBook) {
        // The owner is read once, before the transaction, so every read and write inside uses the
        // same key.
        val owner = ownerKey()
        database.withTransaction {
            // When there is no account row yet, this starts from a new entity for this owner.
            val account = database.accountLocalDao().get(owner) ?: AccountLocalEntity(owner)
            val old = ContactBook(database.trustedContactDao().list(owner).map(TrustedContactEntity::toDomain), account.contactsConfigurationComplete)
            val changed = transform(old)
            // Clearing and then inserting replaces the whole list. Without the clear, contacts
            // removed by the transform would remain.
            database.trustedContactDao().clear(owner)
            database.trustedContactDao().insert(changed.contacts.map { TrustedContactEntity.from(owner, it) })
            // The version goes up by one on each change, for example from 4 to 5, even if nothing
            // changed.
            database.accountLocalDao().save(account.copy(contactsConfigurationComplete = changed.configurationComplete, updatedAt = System.currentTimeMillis(), version = account.version + 1, syncConflict = false))
            database.cambioPendienteDao().removeContactPending(owner)
            }
    }
}
