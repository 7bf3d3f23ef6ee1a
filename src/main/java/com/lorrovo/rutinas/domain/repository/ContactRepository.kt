/*
 * Defines storage for trusted contacts. observe streams an owner's ContactBook, while save, delete
 * and selectPrimary change entries, the last two by contact id.
 */
package com.lorrovo.rutinas.domain.repository

import com.lorrovo.rutinas.domain.model.ContactBook
import com.lorrovo.rutinas.domain.model.TrustedContact
import kotlinx.coroutines.flow.Flow

interface ContactRepository {
    fun observe(owner: String): Flow<ContactBook>
    suspend fun save(contact: TrustedContact)
    suspend fun delete(id: String)
    suspend fun selectPrimary(id: String)
    suspend fun reapplyConflict()
}
