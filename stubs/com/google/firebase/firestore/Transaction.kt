// Stand-in for com.google.firebase.firestore.Transaction (Cloud Firestore, not served here): reads of the in-process
// store and writes kept until FirebaseFirestore.runTransaction commits them together. Only the members the app calls.
package com.google.firebase.firestore

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    /** Path to the document's fields after this transaction (null: deleted). */
    internal val writes = LinkedHashMap<String, Map<String, Any?>?>()

    /** As in Firestore, every read comes before the first write. */
    fun get(documentRef: DocumentReference): DocumentSnapshot {
        if (writes.isNotEmpty()) {
            throw FirebaseFirestoreException(
                "Firestore transactions require all reads to be executed before all writes.",
                FirebaseFirestoreException.Code.INVALID_ARGUMENT,
            )
        }
        return DocumentSnapshot(documentRef, firestore.read(documentRef.path))
    }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes[documentRef.path] = documentRef.newFields(data, null, current(documentRef)) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes[documentRef.path] = documentRef.updatedFields(data, current(documentRef)) }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction =
        update(documentRef, DocumentReference.fieldPairs(field, value, moreFieldsAndValues))

    fun delete(documentRef: DocumentReference): Transaction = apply { writes[documentRef.path] = null }

    private fun current(documentRef: DocumentReference) =
        if (documentRef.path in writes) writes[documentRef.path] else firestore.read(documentRef.path)
}
