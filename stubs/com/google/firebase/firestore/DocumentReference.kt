// Stand-in for DocumentReference, CollectionReference and Query of Cloud Firestore (not served here), reading and
// writing the in-process store of the FirebaseFirestore stand-in. Only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.lorrovo.stubs.taskOf
import com.lorrovo.stubs.voidTask

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)

    fun get(source: Source): Task<DocumentSnapshot> = taskOf {
        firestore.checkSource(source)
        DocumentSnapshot(this, firestore.read(path))
    }

    fun set(data: Map<String, Any?>): Task<Void> = write { newFields(data, null) }

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = write { newFields(data, options) }

    /**
     * Keys are stored as top-level field names, so a key "a.b" becomes one field literally named
     * "a.b", whereas Firestore reads a dotted key in update() as a path into a nested map and
     * changes only that entry.
     */
    fun update(data: Map<String, Any?>): Task<Void> = write { updatedFields(data) }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        write { updatedFields(fieldPairs(field, value, moreFieldsAndValues)) }

    fun delete(): Task<Void> = write { null }

    private fun write(fields: () -> Map<String, Any?>?): Task<Void> = voidTask {
        firestore.locked { firestore.commit(mapOf(path to fields())) }
    }

    /** The fields after set(data[, merge]) over [current]. */
    internal fun newFields(data: Map<String, Any?>, options: SetOptions?, current: Map<String, Any?>? = firestore.read(path)): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        val stored = FirebaseFirestore.stored(data, Timestamp.now()) as Map<String, Any?>
        return if (options != null && current != null) FirebaseFirestore.merged(current, stored) else stored
    }

    /** The fields after update(data) over [current]; a missing document fails as in Firestore. */
    internal fun updatedFields(data: Map<String, Any?>, current: Map<String, Any?>? = firestore.read(path)): Map<String, Any?> {
        current ?: throw FirebaseFirestoreException(
            "NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND
        )
        @Suppress("UNCHECKED_CAST")
        return current + FirebaseFirestore.stored(data, Timestamp.now()) as Map<String, Any?>
    }

    internal companion object {
        fun fieldPairs(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> {
            require(more.size % 2 == 0) { "Missing value in call to update(). There must be an even number of arguments." }
            return mapOf(field to value) + more.toList().chunked(2).associate { (key, item) -> key as String to item }
        }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
    private val after: DocumentSnapshot? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, orders + (field to direction), limit, after)

    fun limit(limit: Long): Query = Query(firestore, collectionPath, orders, limit, after)

    /** Starts after [snapshot]'s position in this query's order. */
    fun startAfter(snapshot: DocumentSnapshot): Query = Query(firestore, collectionPath, orders, limit, snapshot)

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)

    fun get(source: Source): Task<QuerySnapshot> = taskOf {
        firestore.checkSource(source)
        run()
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = firestore.listen(this, listener)

    /** As Firestore: documents lacking an ordered field are left out; ties go by document id. */
    internal fun run(): QuerySnapshot {
        val order = Comparator<DocumentSnapshot> { a, b ->
            orders.firstNotNullOfOrNull { (field, direction) ->
                compareValues(a.get(field), b.get(field)).let { if (direction == Direction.DESCENDING) -it else it }
                    .takeIf { it != 0 }
            } ?: a.id.compareTo(b.id).let { if (orders.lastOrNull()?.second == Direction.DESCENDING) -it else it }
        }
        var documents = firestore.children(collectionPath)
            .map { (path, fields) -> DocumentSnapshot(DocumentReference(firestore, path), fields) }
            .filter { document -> orders.all { (field, _) -> document.data!!.containsKey(field) } }
            .sortedWith(order)
        after?.let { cursor -> documents = documents.filter { order.compare(it, cursor) > 0 } }
        limit?.let { documents = documents.take(it.toInt()) }
        return QuerySnapshot(documents)
    }

    private fun rank(value: Any?) = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        else -> 5
    }

    /**
     * Arrays, maps and every other type rank 5 and compare equal here, so only the document id
     * orders them, whereas Firestore orders those types and their contents; numbers also go
     * through Double, so two Longs above 2^53 that differ by one (2^53 and 2^53 + 1) tie here but
     * not in Firestore.
     */
    private fun compareValues(a: Any?, b: Any?): Int = when {
        rank(a) != rank(b) -> rank(a).compareTo(rank(b))
        a is Boolean -> a.compareTo(b as Boolean)
        a is Number -> a.toDouble().compareTo((b as Number).toDouble())
        a is Timestamp -> a.compareTo(b as Timestamp)
        a is String -> a.compareTo(b as String)
        else -> 0
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")
}
