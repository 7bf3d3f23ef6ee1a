/*
 * Immutable book of trusted contacts whose init block is the invariant every returned copy must
 * pass. save normalizes and inserts or replaces by id, selectPrimary moves the single primary
 * flag, and delete reassigns it; violations throw IllegalArgumentException.
 */
package com.lorrovo.rutinas.domain.model

data class ContactBook(
    val contacts: List<TrustedContact> = emptyList(),
    val configurationComplete: Boolean = false
) {
    /**
     * Runs on every copy, so no operation can return a book with duplicate ids or phones, more
     * than five contacts, or several primaries.
     */
    init {
        require(contacts.size <= 5) { "Podés guardar hasta cinco contactos." }
        require(!configurationComplete || contacts.size >= 3) { "Conservá al menos tres contactos." }
        require(contacts.map { it.id }.distinct().size == contacts.size)
        require(contacts.map { it.phone }.distinct().size == contacts.size) { "Ese teléfono ya está guardado." }
        require(contacts.isEmpty() || contacts.count { it.isPrimary } == 1)
    }

    fun save(contact: TrustedContact): ContactBook {
        val clean = contact.copy(
            name = contact.name.trim(),
            phone = normalizePhone(contact.phone, contact.countryCode)
        )
        require(clean.name.isNotEmpty()) { "Escribí el nombre del contacto." }
        require(contacts.none { it.id != clean.id && it.phone == clean.phone }) { "Ese teléfono ya está guardado." }
        val old = contacts.firstOrNull { it.id == clean.id }
        require(old != null || contacts.size < 5) { "Podés guardar hasta cinco contactos." }
        // An edited contact keeps its old primary flag and assignedAt; a new contact becomes
        // primary only when the book was empty, as on the first save.
        val value = clean.copy(isPrimary = old?.isPrimary ?: contacts.isEmpty(), assignedAt = old?.assignedAt ?: clean.assignedAt)
        val updated = if (old == null) contacts + value else contacts.map { if (it.id == old.id) value else it }
        // The completion flag is sticky: reaching three contacts sets it and nothing clears it,
        // which is what lets delete refuse to drop below three.
        return copy(contacts = updated, configurationComplete = configurationComplete || updated.size >= 3)
    }

    fun selectPrimary(id: String): ContactBook {
        require(contacts.any { it.id == id }) { "El contacto ya no está disponible." }
        return copy(contacts = contacts.map { it.copy(isPrimary = it.id == id) })
    }

    fun delete(id: String): ContactBook {
        require(contacts.any { it.id == id }) { "El contacto ya no está disponible." }
        // Once configuration is complete, a book holding exactly three contacts refuses any
        // deletion.
        require(!configurationComplete || contacts.size > 3) { "Conservá al menos tres contactos." }
        val remaining = contacts
            .filterNot { it.id == id }
            .sortedWith(compareBy(TrustedContact::assignedAt, TrustedContact::id))
        // Keeps the current primary; if it was removed, the oldest remaining contact becomes primary.
        val nextPrimary = remaining.firstOrNull { it.isPrimary }?.id ?: remaining.firstOrNull()?.id
        return copy(contacts = remaining.map { it.copy(isPrimary = it.id == nextPrimary) })
    }

    companion object {
        // Drops spaces, parentheses and dashes and prefixes the country code when the number has no leading "+".
        fun normalizePhone(value: String, countryCode: String? = null): String {
            val compact = value.filterNot { it.isWhitespace() || it in "()-" }
            val normalized = if (compact.startsWith("+")) {
                compact
            } else {
                // A missing country code fails here; "54" and "+54" give the same "+54" prefix.
                val prefix = countryCode?.trim()?.removePrefix("+")
                    ?: throw IllegalArgumentException("Incluí el código de país, por ejemplo +54.")
                "+$prefix$compact"
            }
            // A plus sign, a non-zero first digit, then 6 to 14 more digits, so 7 to 15 digits in
            // all; "+541112345678" has 12.
            require(Regex("""\+[1-9][0-9]{6,14}""").matches(normalized)) {
                "Ingresá un teléfono con código de país, por ejemplo +541112345678."
            }
            return normalized
        }
    }
}
