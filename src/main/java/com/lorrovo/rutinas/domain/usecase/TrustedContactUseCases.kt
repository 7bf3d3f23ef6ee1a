/*
 * Groups trusted-contact operations, each passed straight to ContactRepository without checks or
 * changes; reading returns a Flow of one owner's ContactBook, while writes are suspend calls
 * taking a contact or an id.
 */
package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.ContactBook
import com.lorrovo.rutinas.domain.model.TrustedContact
import com.lorrovo.rutinas.domain.repository.ContactRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class TrustedContactUseCases @Inject constructor(
    private val repository: ContactRepository,
) {
    fun observe(owner: String): Flow<ContactBook> = repository.observe(owner)

    suspend fun save(contact: TrustedContact) {
        repository.save(contact)
    }

    suspend fun delete(id: String) {
        repository.delete(id)
    }

    suspend fun selectPrimary(id: String) {
        repository.selectPrimary(id)
    }
}
