/*
 * Room row for a TrustedContact, tagged with an owner key. The same id may repeat across owners,
 * but a phone number is unique within one owner.
 */
package com.lorrovo.rutinas.data.account

import androidx.room.Entity
import androidx.room.Index

import com.lorrovo.rutinas.domain.model.TrustedContact

@Entity(tableName = "trusted_contacts", primaryKeys = ["ownerKey", "id"], indices = [Index(value = ["ownerKey", "phone"], unique = true)])
data class TrustedContactEntity(
    val ownerKey: String, val id: String, val name: String, val phone: String,
    val relation: String?, val countryCode: String?, val isPrimary: Boolean, val assignedAt: Long
) {
    /**
     * The owner key is dropped when converting to the domain type.
     */
    fun toDomain() = TrustedContact(id, name, phone, relation, countryCode, isPrimary, assignedAt)
    companion object {
        // Adds the owner key, which the domain type does not carry.
        fun from(owner: String, c: TrustedContact) =
            TrustedContactEntity(owner, c.id, c.name, c.phone, c.relation, c.countryCode, c.isPrimary, c.assignedAt)
    }
}
